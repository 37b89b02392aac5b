/*
 * Keeps one process-wide login token for the web-service calls. The token is fetched lazily from
 * AuthService using the current session id, and refreshToken replaces it on demand. The token
 * methods are synchronized statics, so they share the class lock.
 */
package it.valnevan.bus.roma.service;

import it.valnevan.bus.roma.f.errors.RouteServiceException;

import java.util.Locale;

/**
 * Gestisce la sessione login per i webservices
 */
public class ApiSession {

    private static String token = null;
    private static String sessionId = "";

    private static final String language = Locale.getDefault().getLanguage(); // i18n

    /**
     * A null token triggers a login. If login itself returns null, the token stays null and the
     * next call logs in again.
     */
    public synchronized static String getToken() throws RouteServiceException {
        if (token == null) {
            String key = AuthService.getInstance().login("YOUR_API_KEY", sessionId);
            ApiSession.setToken(key);
        }
        return token;
    }

    public synchronized static String refreshToken() throws RouteServiceException {
        setToken(null);
        return getToken();
    }

    public synchronized static void setToken(String newToken) {
        token = newToken;
    }

    public static String getLanguage() {
        return language;
    }

    public static void setSessionId(String newSessionId) {
        sessionId = newSessionId;
    }

    public static String getCountry() { return "it"; }
}

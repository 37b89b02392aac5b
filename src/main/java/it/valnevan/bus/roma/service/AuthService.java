package it.valnevan.bus.roma.service;

import de.a.a.i;

import it.valnevan.bus.roma.f.errors.RouteServiceException;

import java.net.URL;

public class AuthService extends BaseWebService {
	
	private static AuthRetryClient service;
	private static AuthService instance;
	
	private AuthService() {
	}
	
	public static AuthService getInstance() {
		if (instance == null) {
			initService();
			instance = new AuthService();
		}
		return instance;
	}
	
	private static void initService() {
		try {
			service = new AuthRetryClient(
					new URL("http://muovi.roma.it/ws/xml/autenticazione/1"),
					16);
		} catch (Exception e) {
			com.google.a.a.a.a.a.a_2.a(e);
		}
	}
	
	public String login(String username, String password) throws RouteServiceException {
		
		String token = null;
		try {
			 token = (String)service.a("autenticazione.Accedi", username, password);
		}
		catch (i soapex) {
			handleError(soapex);
		}
		catch (de.a.a.g_2 soapex) {
			com.google.a.a.a.a.a.a_2.a(soapex);
		}
		
		return token;
	}
}

package it.valnevan.bus.roma.service;

import android.util.Log;

import de.a.a.g_2;
import de.a.a.i;

import it.valnevan.bus.roma.f.errors.RouteServiceException;

import java.net.URL;

/**
 * Effettua automaticamente la riconnessione al servizio utilizzando
 * un nuovo token nel caso in cui il primo tentativo abbia prodotto l'errore 824.
 */
public class AuthRetryClient extends de.a.a.f_2 {

    public AuthRetryClient(URL url, int flags) {
        super(url, flags | 0x20 | 8);
    }

    public Object callWithRetry(String name, Object ... args) throws g_2 {
        try {
            return super.a(name, args);
        } catch (i ex) {
            Log.d("XMLRPCClientProxy", ex.toString());
            if (ex.a() == 824) {
                int retry = 3;
                while (retry > 0) {
                    retry -= 1;
                    try {
                        Log.d("XMLRPCClientProxy", "Retrying authentication, attempt " + retry);
                        ApiSession.refreshToken();
                        return super.a(name, args);
                    } catch (RouteServiceException ex2) {
                        Log.e("XMLRPCClientProxy", "Could not complete authentication", ex2);
                    }
                }
                throw ex;
            } else {
                throw ex;
            }
        } catch (g_2 ex) {
            Log.e("XMLRPCClientProxy", "Unrecoverable error during authentication", ex);
            throw new i(ex.getMessage(), 799);
        }
    }

}

/*
 * Wraps the XML-RPC client so that a server error 824 leads to up to three token refreshes through
 * ApiSession, each followed by a repeat of the same call. Any other non-server client failure is
 * logged and rethrown as a server error numbered 799. The retry writes the fresh token into
 * args[0], so the token has to travel in the first call argument.
 */
package it.valnevan.bus.roma.service;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCException;
import de.timroes.axmlrpc.XMLRPCServerException;

import it.valnevan.bus.roma.f.errors.RouteServiceException;

import java.net.URL;

/**
 * Effettua automaticamente la riconnessione al servizio utilizzando
 * un nuovo token nel caso in cui il primo tentativo abbia prodotto l'errore 824.
 */
public class AuthRetryClient extends de.timroes.axmlrpc.XMLRPCClient {

    public AuthRetryClient(URL url, int flags) {
        super(url, flags | FLAGS_FORWARD | FLAGS_NIL);
    }

    public Object callWithRetry(String name, Object ... args) throws XMLRPCException {
        try {
            return super.call(name, args);
        } catch (XMLRPCServerException ex) {
            Log.d("XMLRPCClientProxy", ex.toString());
            if (ex.getErrorNr() == 824) {
                // Only a failed refreshToken moves on to the next attempt, and the log shows 2, 1,
                // 0 because the counter drops before logging. A server error raised by a repeated
                // call leaves this block straight away.
                int retry = 3;
                while (retry > 0) {
                    retry -= 1;
                    try {
                        Log.d("XMLRPCClientProxy", "Retrying authentication, attempt " + retry);
                        args[0] = ApiSession.refreshToken();
                        return super.call(name, args);
                    } catch (RouteServiceException ex2) {
                        Log.e("XMLRPCClientProxy", "Could not complete authentication", ex2);
                    }
                }
                throw ex;
            } else {
                throw ex;
            }
        } catch (XMLRPCException ex) {
            Log.e("XMLRPCClientProxy", "Unrecoverable error during authentication", ex);
            throw new XMLRPCServerException(ex.getMessage(), 799);
        }
    }

}

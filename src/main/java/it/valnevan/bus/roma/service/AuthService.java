/*
 * Keeps one lazily created AuthService and a static AuthRetryClient for the authentication XML-RPC
 * endpoint; getInstance must run before login, since it builds the client. login sends credentials
 * to "autenticazione.Accedi" and returns the token string. Server faults go through handleError,
 * and any other XML-RPC failure is printed and gives null.
 */
package it.valnevan.bus.roma.service;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCServerException;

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
			// If building the client throws, the error is only printed and service stays null.
			service = new AuthRetryClient(
					new URL("https://muovi.roma.it/ws/xml/autenticazione/1"),
					XMLRPCClient.FLAGS_IGNORE_STATUSCODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String login(String username, String password) throws RouteServiceException {
		
		String token = null;
		try {
			 token = (String)service.call("autenticazione.Accedi", username, password);
		}
		catch (XMLRPCServerException soapex) {
			handleError(soapex);
		}
		catch (de.timroes.axmlrpc.XMLRPCException soapex) {
			soapex.printStackTrace();
		}
		
		return token;
	}
}

package it.valnevan.bus.roma.f.errors;

/**
 * Generic Connection Error
 */
public class ConnectionException extends RouteServiceException {

}

package it.valnevan.bus.roma.f.errors;

/**
 * Parse Error on server response
 */
public class ResponseParseException extends RouteServiceException {

}

package it.valnevan.bus.roma.f.errors;

/**
 * Generic Server Error
 */
public class ServerException extends RouteServiceException {

}

package it.valnevan.bus.roma.f.errors;

/**
 * Connection Timeout
 */
public class TimeoutException extends RouteServiceException {

}

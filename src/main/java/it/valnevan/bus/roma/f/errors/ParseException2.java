package it.valnevan.bus.roma.f.errors;

/**
 * Parse Error on server response
 */
public class ParseException2 extends RouteServiceException {

}

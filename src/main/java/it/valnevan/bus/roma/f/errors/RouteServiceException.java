package it.valnevan.bus.roma.f.errors;

/**
 * Generic RouteServiceException
 */
public class RouteServiceException extends Exception {

}

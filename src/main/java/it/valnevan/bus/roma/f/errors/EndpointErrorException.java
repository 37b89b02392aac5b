/*
 * Checked exception reporting that one route endpoint failed, identified only by its integer code.
 */
package it.valnevan.bus.roma.f.errors;

public class EndpointErrorException extends Exception {
	private final int code;

	public EndpointErrorException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

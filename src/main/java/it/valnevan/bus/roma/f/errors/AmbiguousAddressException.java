/*
 * Checked exception carrying an endpoint code plus candidate address lists for the start and the
 * end of a route; RoutePlanner fills only the list for the failing endpoint and passes null for
 * the other.
 */
package it.valnevan.bus.roma.f.errors;

import java.util.List;

public class AmbiguousAddressException extends Exception {
	private final int code;
	private final List<String> startAddresses;
	private final List<String> endAddresses;

	public AmbiguousAddressException(int code, List<String> startAddresses, List<String> endAddresses) {
		this.code = code;
		this.startAddresses = startAddresses;
		this.endAddresses = endAddresses;
	}

	public int getCode() {
		return this.code;
	}

	public List<String> getStartAddresses() {
		return this.startAddresses;
	}

	public List<String> getEndAddresses() {
		return this.endAddresses;
	}
}

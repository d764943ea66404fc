/*
 * Stand-in for JML's Email (the MSN client library; the MSN network is gone): an MSN address.
 */
package net.sf.jml;

public final class Email {

	private final String address;

	private Email(String address) {
		this.address = address;
	}

	public static Email parseStr(String address) {
		return address == null ? null : new Email(address.trim());
	}

	public String getEmailAddress() {
		return address;
	}

	@Override
	public String toString() {
		return address;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Email && ((Email) o).address.equalsIgnoreCase(address);
	}

	@Override
	public int hashCode() {
		return address.toLowerCase().hashCode();
	}
}

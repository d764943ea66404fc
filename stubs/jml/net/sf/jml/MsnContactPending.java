/*
 * Stand-in for JML's MsnContactPending: someone who added a robot while it was offline, and when.
 */
package net.sf.jml;

import java.util.Date;

public class MsnContactPending {

	private final Email email;

	private final Date joinedDate;

	MsnContactPending(Email email, Date joinedDate) {
		this.email = email;
		this.joinedDate = joinedDate;
	}

	public Email getEmail() {
		return email;
	}

	public Date getJoinedDate() {
		return joinedDate;
	}
}

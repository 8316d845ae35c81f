// Stand-in for the conferencing client's framework: a user joining or leaving; its source is the User.
package com.zenvotro.sharedlet;

import java.util.EventObject;

public class SessionEvent extends EventObject {
	public SessionEvent(Object user) {
		super(user);
	}
}

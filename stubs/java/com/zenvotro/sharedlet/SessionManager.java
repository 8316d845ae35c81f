// Stand-in for the conferencing client's framework: this user (zenvotro.user), and the other users as the conference relay reports them.
package com.zenvotro.sharedlet;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;

import java.util.Enumeration;
import java.util.Vector;

public class SessionManager {
	private final User m_myUser;
	private final Vector m_listeners = new Vector();

	public SessionManager() {
		this(new User(System.getProperty("zenvotro.user", System.getProperty("user.name"))));
	}

	public SessionManager(User myUser) {
		m_myUser = myUser;
	}

	public User getMyUser() {
		return m_myUser;
	}

	public void addSessionListener(SessionListener listener) {
		m_listeners.addElement(listener);
	}

	void userChanged(UserID id, boolean joined) {
		SessionEvent event = new SessionEvent(new User(id.getID()));
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			SessionListener listener = (SessionListener) e.nextElement();
			if (joined)
				listener.userJoined(event);
			else
				listener.userLeft(event);
		}
	}
}

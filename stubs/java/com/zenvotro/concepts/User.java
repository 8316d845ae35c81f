// Stand-in for the conferencing client's user: its id is also its first name.
package com.zenvotro.concepts;

public class User {
	private final UserID m_id;

	public User(String id) {
		m_id = new UserID(id);
	}

	public UserID getUserID() {
		return m_id;
	}

	public String getFirstName() {
		return m_id.getID();
	}
}

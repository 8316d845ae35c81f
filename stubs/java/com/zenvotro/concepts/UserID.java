// Stand-in for the conferencing client's user id: equal ids name the same user, in any process.
package com.zenvotro.concepts;

import java.io.Serializable;

public class UserID implements Serializable {
	private final String m_id;

	public UserID(String id) {
		m_id = id;
	}

	public String getID() {
		return m_id;
	}

	public boolean equals(Object other) {
		return (other instanceof UserID) && m_id.equals(((UserID) other).m_id);
	}

	public int hashCode() {
		return m_id.hashCode();
	}

	public String toString() {
		return m_id;
	}
}

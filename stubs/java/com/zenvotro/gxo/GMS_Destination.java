// Stand-in for the conference messaging library: one user on a stream.
package com.zenvotro.gxo;

import com.zenvotro.concepts.UserID;

public class GMS_Destination {
	final UserID m_user;

	GMS_Destination(UserID user) {
		m_user = user;
	}
}

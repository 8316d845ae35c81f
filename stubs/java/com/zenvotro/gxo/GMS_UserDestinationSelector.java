// Stand-in for the conference messaging library: picks the destination of one user.
package com.zenvotro.gxo;

import com.zenvotro.concepts.UserID;

public class GMS_UserDestinationSelector {
	UserID m_user;

	public void setUserID(UserID user) {
		m_user = user;
	}
}

// Stand-in for the conferencing client's framework: told when other users join or leave.
package com.zenvotro.sharedlet;

public interface SessionListener {
	void userJoined(SessionEvent e);

	void userLeft(SessionEvent e);
}

// Stand-in for the conference messaging library: told of each message that arrives on a stream.
package com.zenvotro.gxo;

public interface GMS_MessageListener {
	void onMessage(GMS_Message message);
}

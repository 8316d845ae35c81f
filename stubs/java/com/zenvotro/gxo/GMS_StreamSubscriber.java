// Stand-in for the conference messaging library: receives what arrives on a stream.
package com.zenvotro.gxo;

public class GMS_StreamSubscriber {
	GMS_MessageListener m_listener;

	public void setMessageListener(GMS_MessageListener listener) {
		m_listener = listener;
	}
}

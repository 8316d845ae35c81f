// Stand-in for the conference messaging library: sends on a stream, to every other member or to one user.
package com.zenvotro.gxo;

public class GMS_StreamPublisher {
	private final GMS_Stream m_stream;

	GMS_StreamPublisher(GMS_Stream stream) {
		m_stream = stream;
	}

	public GMS_Message createMessage(short type, short bodyType) {
		switch (bodyType) {
		case 1:
			return new GMS_TextMessage();
		case 3:
			return new GMS_ObjectMessage();
		case 4:
			return new GMS_BytesMessage();
		default:
			return null;
		}
	}

	public GMS_UserDestinationSelector createDestinationSelector(String name) {
		return "GMS_UserDestinationSelector".equals(name) ? new GMS_UserDestinationSelector() : null;
	}

	public void broadcast(GMS_Message message) throws GXO_Exception {
		m_stream.m_link.send(new Object[] { m_stream.m_name, message });
	}

	public void sendMessage(GMS_Message message, GMS_Destination destination) throws GXO_Exception {
		m_stream.m_link.send(new Object[] { m_stream.m_name, message, destination.m_user });
	}
}

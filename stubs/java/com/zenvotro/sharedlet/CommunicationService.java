// Stand-in for the conferencing client's messaging service: the named streams of this process, joined
// through one connection to the conference relay (ConferenceRelay) when the first stream is made.
package com.zenvotro.sharedlet;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class CommunicationService implements GMS_Stream.Link {
	private final SessionManager m_sessionManager;
	private final Hashtable m_streams = new Hashtable();
	// the other users on the relay
	private final Vector m_users = new Vector();
	private ObjectOutputStream m_out;
	private volatile boolean m_connected;

	public CommunicationService(SessionManager sessionManager) {
		m_sessionManager = sessionManager;
	}

	public GMS_Stream findStream(String name) {
		return (GMS_Stream) m_streams.get(name);
	}

	public synchronized GMS_Stream createStream(String name) throws IOException {
		if (m_out == null)
			join();
		GMS_Stream stream = new GMS_Stream(name, this);
		m_streams.put(name, stream);
		return stream;
	}

	private void join() throws IOException {
		Socket socket = ConferenceRelay.connect();
		m_out = new ObjectOutputStream(socket.getOutputStream());
		write(m_sessionManager.getMyUser().getUserID());
		m_connected = true;
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		ConferenceRelay.daemon(() -> read(in));
	}

	private void read(ObjectInputStream in) {
		try {
			while (true) {
				Object[] frame = (Object[]) in.readObject();
				if (frame[0] instanceof Boolean) {
					// a user joined (true) or left (false)
					UserID user = (UserID) frame[1];
					boolean joined = ((Boolean) frame[0]).booleanValue();
					if (joined)
						m_users.addElement(user);
					else
						m_users.removeElement(user);
					m_sessionManager.userChanged(user, joined);
				} else {
					GMS_Stream stream = findStream((String) frame[0]);
					if (stream != null)
						stream.deliver((GMS_Message) frame[1]);
				}
			}
		} catch (Exception ex) {
			LogManager.log("CommunicationService", "the connection with the relay is closed: " + ex);
		}
		m_connected = false;
	}

	public synchronized void send(Object[] frame) throws GXO_Exception {
		try {
			if (!m_connected)
				throw new IOException("not connected");
			write(frame);
		} catch (IOException ex) {
			m_connected = false;
			throw new GXO_Exception("the conference relay cannot be reached", ex);
		}
	}

	public boolean isPresent(UserID user) {
		return m_users.contains(user);
	}

	private void write(Object frame) throws IOException {
		m_out.writeObject(frame);
		m_out.reset();
		m_out.flush();
	}
}

// Stand-in for the conference server: a relay on the loopback port zenvotro.port, started inside the first
// process that finds none. It hands each message to every other member, or to the one user it names,
// and tells the members when a user joins or leaves.
package com.zenvotro.sharedlet;

import com.zenvotro.concepts.UserID;
import com.zenvotro.util.misc.LogManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

class ConferenceRelay {
	private static final int DEFAULT_PORT = 47300;
	private final Vector m_members = new Vector();

	static Socket connect() throws IOException {
		int port = Integer.getInteger("zenvotro.port", DEFAULT_PORT).intValue();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			return new Socket(loopback, port);
		} catch (ConnectException none) {
			try {
				ServerSocket server = new ServerSocket(port, 50, loopback);
				LogManager.log("ConferenceRelay", "relay started on port " + port);
				ConferenceRelay relay = new ConferenceRelay();
				daemon(() -> relay.accept(server));
			} catch (BindException startedMeanwhile) {
				// another process started the relay first
			}
			return new Socket(loopback, port);
		}
	}

	static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void accept(ServerSocket server) {
		try {
			while (true) {
				Socket socket = server.accept();
				daemon(() -> serve(socket));
			}
		} catch (IOException ex) {
			LogManager.err("ConferenceRelay", "the relay stopped", ex);
		}
	}

	private void serve(Socket socket) {
		Member me = null;
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			me = new Member((UserID) in.readObject(), out);
			synchronized (m_members) {
				for (Object other : m_members) {
					((Member) other).send(new Object[] { Boolean.TRUE, me.m_user });
					me.send(new Object[] { Boolean.TRUE, ((Member) other).m_user });
				}
				m_members.addElement(me);
			}
			while (true) {
				// {stream, message} goes to every other member, {stream, message, user} to that user
				Object[] frame = (Object[]) in.readObject();
				for (Object other : m_members.toArray())
					if (other != me && (frame.length == 2 || ((Member) other).m_user.equals(frame[2])))
						((Member) other).send(frame);
			}
		} catch (Exception closed) {
			// the member left
		}
		if (me != null) {
			synchronized (m_members) {
				m_members.removeElement(me);
				for (Object other : m_members)
					((Member) other).send(new Object[] { Boolean.FALSE, me.m_user });
			}
		}
	}

	private static class Member {
		final UserID m_user;
		private final ObjectOutputStream m_out;

		Member(UserID user, ObjectOutputStream out) {
			m_user = user;
			m_out = out;
		}

		void send(Object[] frame) {
			synchronized (m_out) {
				try {
					m_out.writeObject(frame);
					m_out.reset();
					m_out.flush();
				} catch (IOException gone) {
					// its own reader sees it leave
				}
			}
		}
	}
}

// Stand-in for the conference messaging library: a named stream of this process, joined to the conference relay.
package com.zenvotro.gxo;

import com.zenvotro.concepts.UserID;

import java.util.Enumeration;
import java.util.Vector;

public class GMS_Stream {
	/** what a stream needs of its process's link to the relay */
	public interface Link {
		void send(Object[] frame) throws GXO_Exception;

		boolean isPresent(UserID user);
	}

	final String m_name;
	final Link m_link;
	private final Vector m_subscribers = new Vector();

	public GMS_Stream(String name, Link link) {
		m_name = name;
		m_link = link;
	}

	public GMS_StreamPublisher createPublisher() {
		return new GMS_StreamPublisher(this);
	}

	public GMS_StreamSubscriber createSubscriber() {
		GMS_StreamSubscriber subscriber = new GMS_StreamSubscriber();
		m_subscribers.addElement(subscriber);
		return subscriber;
	}

	public GMS_Destination findDestination(GMS_UserDestinationSelector selector) {
		return m_link.isPresent(selector.m_user) ? new GMS_Destination(selector.m_user) : null;
	}

	/** hands a message that arrived to the subscribers' listeners */
	public void deliver(GMS_Message message) {
		for (Enumeration e = m_subscribers.elements(); e.hasMoreElements();) {
			GMS_MessageListener listener = ((GMS_StreamSubscriber) e.nextElement()).m_listener;
			if (listener != null)
				listener.onMessage(message);
		}
	}
}

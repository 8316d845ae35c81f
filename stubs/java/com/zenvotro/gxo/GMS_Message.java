// Stand-in for the conference messaging library: a message with properties; its body type is 1 text, 3 object, 4 bytes.
package com.zenvotro.gxo;

import java.io.Serializable;
import java.util.Hashtable;

public class GMS_Message implements Serializable {
	private final short m_bodyType;
	private final Hashtable m_properties = new Hashtable();

	GMS_Message(short bodyType) {
		m_bodyType = bodyType;
	}

	public short getBodyType() {
		return m_bodyType;
	}

	public Object getProperty(String name) {
		return m_properties.get(name);
	}

	public void setProperty(String name, Object value) {
		m_properties.put(name, value);
	}
}

// Stand-in for the conference messaging library: a message that carries one serializable object.
package com.zenvotro.gxo;

import java.io.Serializable;

public class GMS_ObjectMessage extends GMS_Message {
	private Serializable m_object;

	GMS_ObjectMessage() {
		super((short) 3);
	}

	public void setObject(Serializable object) {
		m_object = object;
	}

	public Serializable getObject() throws GXO_Exception {
		return m_object;
	}
}

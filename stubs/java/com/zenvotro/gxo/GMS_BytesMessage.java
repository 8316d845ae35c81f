// Stand-in for the conference messaging library: a message that carries bytes.
package com.zenvotro.gxo;

import java.util.Arrays;

public class GMS_BytesMessage extends GMS_Message {
	private byte[] m_bytes = new byte[0];

	GMS_BytesMessage() {
		super((short) 4);
	}

	public void writeBytes(byte[] bytes, int start, int len) {
		m_bytes = Arrays.copyOfRange(bytes, start, start + len);
	}

	public byte[] getBytes() throws GXO_Exception {
		return m_bytes;
	}
}

// Stand-in for the conference messaging library: a failed send or read.
package com.zenvotro.gxo;

public class GXO_Exception extends Exception {
	public GXO_Exception(String msg, Throwable cause) {
		super(msg, cause);
	}
}

// Stand-in for the conferencing client's stream helper.
package com.zenvotro.util.io;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
	public static byte[] inputStreamToBytes(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}
}

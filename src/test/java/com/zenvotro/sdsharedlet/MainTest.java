/*
 * Writes two Internet shortcut files into the folder named in the class comment and runs
 * SDSharedlet.main with no arguments. It then checks that the control view's shared windows are,
 * by name, exactly those two files.
 */
package com.zenvotro.sdsharedlet;

import static com.zenvotro.sdsharedlet.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** SDSharedlet.main, the try-out: C:/jdoe/tmp is a folder of the working directory on this OS. */
public class MainTest {
	@Test
	public void mainLoadsAndSharesBothTryOutDocuments() throws Exception {
		File dir = new File("C:/jdoe/tmp");
		dir.mkdirs();
		for (String name : new String[] { "a.url", "b.url" })
			try (FileWriter writer = new FileWriter(new File(dir, name))) {
				writer.write("[InternetShortcut]\nURL=http://localhost/" + name + "\n");
			}
		SDSharedlet.main(new String[0]);

		Hashtable apps = new NativeUtilsWrapper().getCurApps();
		// Maps each shared window id to its desktop entry's name and sorts the names, so the
		// comparison does not depend on the order in which the two were shared.
		String[] shared = Arrays.stream(controlView().getSharedWnds())
				.mapToObj(id -> ((NativeUtilsWrapper.SharedAppInfo) apps.get(id)).getName()).sorted().toArray(String[]::new);
		assertEquals(Arrays.asList("a.url", "b.url"), Arrays.asList(shared));
	}
}

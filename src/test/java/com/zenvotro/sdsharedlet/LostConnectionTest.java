/*
 * Starts a participant process, which hosts the relay, and loads a document as presenter. It then
 * ends that process. After that, the first load must show the lost-connection dialog, and a later
 * load must only log the added application, leaving no dialog showing.
 */
package com.zenvotro.sdsharedlet;

import static com.zenvotro.sdsharedlet.TestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;

import org.junit.Test;

/** The relay lives in the participant's process; when that process ends, the presenter loses it. */
public class LostConnectionTest {
	@Test
	public void aLostConnectionShowsItsDialogOnce() throws Exception {
		File participantLog = File.createTempFile("participant", ".log");
		participantLog.deleteOnExit();
		Process participant = participant(participantLog);
		SDSharedlet presenter;
		try {
			// The presenter is created only after this line, so it joins a relay that is already
			// up.
			assertTrue(logged(participantLog, "relay started"));
			presenter = new SDSharedlet();
			presenter.loadDocument(file("before.txt").toURI().toURL());
			assertTrue(logged(0, "New user joined [bob]"));
		} finally {
			participant.destroy();
			// Waiting for the process to end makes sure the relay is gone before the check for the
			// closed connection.
			participant.waitFor();
		}
		assertTrue(logged(0, "the connection with the relay is closed"));

		presenter.loadDocument(file("after.txt").toURI().toURL());
		JDialog lost = dialog("The connection with the Server is lost");
		assertNotNull(lost);
		lost.dispose();

		int mark = logMark();
		presenter.loadDocument(file("again.txt").toURI().toURL());
		assertTrue(logged(mark, "Adding application : " + file("again.txt").getName()));
		// Gives any second dialog time to appear before every window is checked.
		Thread.sleep(2000);
		for (Window w : Window.getWindows())
			assertTrue(!(w instanceof JDialog) || !w.isShowing());
	}
}

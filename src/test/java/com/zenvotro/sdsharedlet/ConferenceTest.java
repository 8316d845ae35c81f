package com.zenvotro.sdsharedlet;

import static com.zenvotro.sdsharedlet.TestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** A presenter in this process, a participant in another, through the relay that this process starts. */
public class ConferenceTest {
	@Test
	public void theParticipantSeesWhatThePresenterShares() throws Exception {
		// Made before the presenter, so the bystander sees every message on the stream from the
		// start.
		Peer bystander = new Peer("bystander");
		SDSharedlet presenter = new SDSharedlet();
		File agenda = file("agenda.txt");
		presenter.loadDocument(agenda.toURI().toURL());

		int mark = logMark();
		File participantLog = File.createTempFile("participant", ".log");
		participantLog.deleteOnExit();
		Process participant = participant(participantLog);
		try {
			assertTrue(logged(mark, "New user joined [bob]"));
			assertTrue(logged(participantLog, "connect: viewer on token 3"));
			assertTrue(logged(participantLog, "display: " + agenda.getName()));

			File minutes = file("minutes.txt");
			presenter.loadDocument(minutes.toURI().toURL());
			assertTrue(logged(participantLog, "display: " + minutes.getName()));

			// the full update that bob asked for went to bob; the bystander got only the recorder's copy
			assertTrue(bystander.receives(fullUpdate(0x66, agenda.getName())));
			// direct = true skips messages carrying the "diff" property, so only a full update
			// sent to the bystander alone counts.
			assertFalse(bystander.holds(fullUpdate(0x66, ""), true));
		} finally {
			// The participant process is ended even when an assertion fails; the presenter must
			// then log that the user left.
			participant.destroy();
		}
		assertTrue(logged(mark, "User left [bob]"));
	}
}

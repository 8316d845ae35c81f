/*
 * Drives one presenter through capability and role changes made on the capabilities manager. Each
 * change is checked in the log, in the control view's buttons and in the wrapper's answers. The
 * static setup loads one document once for the whole class, so the peer, the control view and the
 * capability state carry over between the two tests. The first test turns each of its three
 * capabilities back on before it ends, so the later test still finds them on.
 */
package com.zenvotro.sdsharedlet;

import static com.zenvotro.sdsharedlet.TestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvotro.sharedlet.framework.DefaultCapabilitiesManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** The client's moderator changes this presenter's capabilities and role. */
public class CapabilitiesTest {
	/**
	 * Created before the document loads, so its subscriber is already on the stream when the
	 * presenter starts.
	 */
	private static Peer s_peer;
	private static SDControlView s_control;

	@BeforeClass
	public static void startPresenter() throws Exception {
		s_peer = new Peer("peer");
		new SDSharedlet().loadDocument(file("talk.txt").toURI().toURL());
		s_control = controlView();
	}

	@Test
	public void capabilityChangesReachTheViewsAndNativeCode() throws Exception {
		DefaultCapabilitiesManager capabilities = capabilities();
		// Each check below searches the log only from this index, so text printed during setup or
		// by an earlier test cannot satisfy it.
		int mark = logMark();
		capabilities.setCapable(MIME, "1:input_control", false);
		assertTrue(logged(mark, "EnableInputControl: 0 on token 1"));
		// The same three-byte input event is sent while the capability is off and again once it is
		// back on; the log must show it ignored first and applied second.
		s_peer.send(new byte[] { 0x03, 10, 20 });
		assertTrue(logged(mark, "input event 0x3 ignored"));
		capabilities.setCapable(MIME, "1:input_control", true);
		s_peer.send(new byte[] { 0x03, 10, 20 });
		assertTrue(logged(mark, "input event 0x3 applied"));

		capabilities.setCapable(MIME, "annotation", false);
		// With annotation off, none of the three annotation buttons may be enabled, and the
		// wrapper's hilight call must also return false.
		assertFalse(button(s_control, "Highlight").isEnabled() || button(s_control, "Marker").isEnabled()
				|| button(s_control, "Clear All").isEnabled());
		assertFalse(s_control.getSDWrapper().hilight());
		capabilities.setCapable(MIME, "annotation", true);
		assertTrue(button(s_control, "Highlight").isEnabled() && s_control.getSDWrapper().hilight());

		capabilities.setCapable(MIME, "1:presentation", false);
		assertTrue(logged(mark, "connect: viewer on token 3"));
		assertFalse(button(s_control, "Show All Applications").isEnabled() || button(s_control, "Pause").isEnabled());
		// no longer the presenter: a request for a full update is not answered
		s_peer.askFullUpdate();
		assertTrue(logged(mark, "processParticipantMessage: got invalid message"));

		capabilities.setCapable(MIME, "1:presentation", true);
		assertTrue(logged(mark, "listen: presenter on token 3"));
		assertTrue(button(s_control, "Show All Applications").isEnabled() && button(s_control, "Pause").isEnabled());
		// Counts occurrences plus one: splitting on the line with limit -1 keeps trailing empty
		// pieces, so a log with two occurrences gives three pieces even when it ends with that
		// text. The wait below needs a new occurrence after the peer's request.
		int requests = log().split("Host got the object message", -1).length;
		s_peer.askFullUpdate();
		assertTrue(eventually(() -> log().split("Host got the object message", -1).length > requests));
	}

	@Test
	public void aRoleChangeReachesTheControlView() {
		int mark = logMark();
		// Not set back afterwards, so anything running later in this JVM sees the Participant
		// role.
		capabilities().setRole(MIME, "Participant");
		assertTrue(logged(mark, "My Role changed to [Participant]"));
	}
}

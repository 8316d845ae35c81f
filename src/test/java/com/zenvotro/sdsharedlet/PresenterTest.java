/*
 * Exercises one presenter that the class setup creates and loads with a first document, all
 * through the shared static peer, sharedlet and control view. Windows launched by one test stay on
 * the desktop for the next, so tests compare window counts before and after an action, never
 * absolute numbers. The tests take a newly launched window's id to be the previous count plus one.
 * Work on Swing components goes through invokeAndWait, so each assertion sees its effects.
 */
package com.zenvotro.sdsharedlet;

import static com.zenvotro.sdsharedlet.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class PresenterTest {
	private static Peer s_peer;
	private static SDSharedlet s_sharedlet;
	private static SDControlView s_control;
	/**
	 * Loaded during setup; the last test expects its name in the full update after the views come
	 * back.
	 */
	private static File s_first;

	@BeforeClass
	public static void startPresenter() throws Exception {
		s_peer = new Peer("peer");
		s_sharedlet = new SDSharedlet();
		s_first = file("first.txt");
		load(s_first);
		s_control = controlView();
	}

	private static void load(File file) throws Exception {
		s_sharedlet.loadDocument(file.toURI().toURL());
	}

	/**
	 * Counts every application window the native wrapper knows, shared or not; a count of 4 before
	 * a load means the tests look for the new window under id 5.
	 */
	private static int desktopWindows() {
		return new NativeUtilsWrapper().getCurApps().size();
	}

	/**
	 * Linear search of the control view's current shared window ids.
	 */
	private static boolean shared(int hwnd) {
		return Arrays.stream(s_control.getSharedWnds()).anyMatch(id -> id == hwnd);
	}

	private static void click(AbstractButton button) throws Exception {
		// doClick runs on the event dispatch thread, and invokeAndWait returns only after the
		// click's listeners have run.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	@Test
	public void sharesADocumentInTheMainWindowAndReactivatesItWhenLoadedAgain() throws Exception {
		JFrame frame = SDNativeRenderer.getMainFrame(s_control);
		assertTrue(frame.isShowing() && frame.getTitle().contains("presenter"));
		assertTrue(SwingUtilities.isDescendingFrom(presentationView().m_renderer, frame));

		File doc = file("doc.txt");
		int windows = desktopWindows();
		load(doc);
		// Loading a new document adds exactly one desktop window, which must be shared, and the
		// peer must get a message whose first byte is 1 followed by the file name.
		assertEquals(windows + 1, desktopWindows());
		assertTrue(shared(windows + 1));
		assertTrue(s_peer.receives(b -> b[0] == 1 && text(b, 1).equals(doc.getName())));

		int mark = logMark();
		// A second load of the same document must not launch another window; the log instead shows
		// the existing window, id count plus one, being handled again.
		load(doc);
		assertEquals(windows + 1, desktopWindows());
		assertTrue(logged(mark, "ClickToShare: command 3 on window " + (windows + 1)));
	}

	@Test
	public void aUrlFileIsLaunchedAndShared() throws Exception {
		File link = file("link.url");
		int windows = desktopWindows();
		load(link);
		assertEquals(link.getName(), ((NativeUtilsWrapper.SharedAppInfo) new NativeUtilsWrapper().getCurApps().get(windows + 1)).getName());
		assertTrue(shared(windows + 1));
	}

	@Test
	public void documentsThatCannotBeSharedShowTheirErrorDialogs() throws Exception {
		int windows = desktopWindows();
		// Each failing load runs on its own thread through errorDialogOf, which reads and closes
		// the modal dialog. A web URL, a missing file and a picture file each give their own first
		// line, and none leaves a new window behind.
		assertEquals("Cannot open the URL :", errorDialogOf(() -> s_sharedlet.loadDocument(url("http://localhost/notes.txt"))));
		assertEquals("File doesn't exist ...", errorDialogOf(() -> s_sharedlet.loadDocument(url("file:/no/such/notes.txt"))));
		File picture = file("picture.png");
		assertEquals("Cannot launch the file ...", errorDialogOf(() -> s_sharedlet.loadDocument(url(picture.toURI().toString()))));
		assertEquals(windows, desktopWindows());
	}

	private static URL url(String spec) {
		try {
			return new URL(spec);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Test
	public void showAllApplicationsSharesTheChosenWindow() throws Exception {
		NativeUtilsWrapper desktop = new NativeUtilsWrapper();
		// Both windows are launched around the sharedlet, so the dialog lists them before they are
		// shared.
		int byButton = desktop.launch(file("chosen.txt").getPath());
		int byDoubleClick = desktop.launch(file("clicked.txt").getPath());
		click(button(s_control, "Show All Applications"));
		SDCurAppsDialog dialog = (SDCurAppsDialog) dialog("Share Application");
		assertEquals(desktopWindows(), dialog.m_listCurApps.getModel().getSize());

		// Share with nothing selected must share neither window.
		SwingUtilities.invokeAndWait(dialog.m_listCurApps::clearSelection);
		click(button(dialog, "Share"));
		assertFalse(shared(byButton) || shared(byDoubleClick));

		select(dialog, byButton);
		click(button(dialog, "Share"));
		assertTrue(shared(byButton));

		select(dialog, byDoubleClick);
		SwingUtilities.invokeAndWait(() -> dialog.m_listCurApps.dispatchEvent(
				new MouseEvent(dialog.m_listCurApps, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
		assertTrue(shared(byDoubleClick));
		dialog.setVisible(false);
	}

	/**
	 * Runs on the event dispatch thread; when no entry has the id, the selection is left as it
	 * was.
	 */
	private static void select(SDCurAppsDialog dialog, int hwnd) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < dialog.m_listCurApps.getModel().getSize(); i++)
				if (((NativeUtilsWrapper.SharedAppInfo) dialog.m_listCurApps.getModel().getElementAt(i)).getId() == hwnd)
					dialog.m_listCurApps.setSelectedIndex(i);
		});
	}

	@Test
	public void pauseStopsDisplayUpdatesUntilResume() throws Exception {
		AbstractButton pause = button(s_control, "Pause");
		File doc = file("paused.txt");
		// While paused, the tooltip reads Resume and the share and highlight buttons are disabled.
		click(pause);
		assertEquals("Resume", pause.getToolTipText());
		assertFalse(button(s_control, "Show All Applications").isEnabled() || button(s_control, "Highlight").isEnabled());
		load(doc);
		s_control.getSDWrapper().clearAnnotations();
		// events reach the peer in order: once the clear arrives, a display update would have too
		assertTrue(s_peer.receives(b -> b[0] == 6 && b[1] == 'C'));
		// holds with false also accepts the recorder's copy, so no copy of the display update may
		// have arrived.
		assertFalse(s_peer.holds(b -> b[0] == 1 && text(b, 1).equals(doc.getName()), false));

		click(pause);
		assertEquals("Pause", pause.getToolTipText());
		assertTrue(button(s_control, "Show All Applications").isEnabled() && button(s_control, "Highlight").isEnabled());
		// The same document loaded after resume must now reach the peer.
		load(doc);
		assertTrue(s_peer.receives(b -> b[0] == 1 && text(b, 1).equals(doc.getName())));
	}

	@Test
	public void annotationToolsSendTheirStrokeAndAreReleasedAtItsEnd() throws Exception {
		// Parallel arrays: each tool must send a message whose second byte is its letter, then
		// unselect itself.
		char[] kinds = { 'H', 'M', 'C' };
		String[] tools = { "Highlight", "Marker", "Clear All" };
		for (int i = 0; i < tools.length; i++) {
			AbstractButton tool = button(s_control, tools[i]);
			char kind = kinds[i];
			click(tool);
			assertTrue(s_peer.receives(b -> b[0] == 6 && b[1] == kind));
			assertTrue(eventually(() -> !tool.isSelected()));
		}
	}

	@Test
	public void presenterStartListensAndBroadcastsAFullUpdate() {
		// Uses the whole log, not a mark, since this line was printed during class setup.
		assertTrue(log().contains("[sd<native>] listen: presenter on token 3"));
		assertTrue(s_peer.receives(fullUpdate(0, "")));
	}

	@Test
	public void theRendererFollowsItsWindow() throws Exception {
		SDNativeRenderer renderer = presentationView().m_renderer;
		JFrame frame = SDNativeRenderer.getMainFrame(s_control);
		// After the frame moves, the renderer must sit at its parent's screen position. After a
		// resize 60 pixels wider, both the parent and the renderer must be 60 wider, so a parent
		// 500 wide becomes 560.
		SwingUtilities.invokeAndWait(() -> frame.setLocation(120, 80));
		assertTrue(eventually(() -> renderer.getLocation().equals(renderer.m_parent.getLocationOnScreen())));

		int width = renderer.m_parent.getWidth();
		SwingUtilities.invokeAndWait(() -> frame.setSize(frame.getWidth() + 60, frame.getHeight() + 40));
		assertTrue(eventually(() -> renderer.m_parent.getWidth() == width + 60 && renderer.getDimension().width == width + 60));

		int mark = logMark();
		// The window events are dispatched straight to the frame, so the renderer's window
		// listener is tested without the OS minimizing anything.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_ICONIFIED)));
		assertTrue(logged(mark, "display window hidden"));
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_DEICONIFIED)));
		assertTrue(logged(mark, "display window shown"));
	}

	@Test
	public void sharedWindowsAreSharedAgainAfterADeactivation() throws Exception {
		// Remembered before deactivation; each of these ids must be shared again on reactivation.
		int[] before = s_control.getSharedWnds();
		JFrame frame = SDNativeRenderer.getMainFrame(s_control);
		int mark = logMark();
		layout().deactivateViews(MIME);
		assertTrue(logged(mark, "release: display stopped"));
		// the removed renderer no longer follows the frame or any container in it
		assertFalse(Stream.concat(Stream.of(frame), inside(frame)).flatMap(c -> Arrays.stream(c.getComponentListeners()))
				.anyMatch(l -> l.getClass().getEnclosingClass() == SDNativeRenderer.class));
		// the stopped listener thread ends within its two-second wait
		Thread.sleep(2500);
		layout().activateViews(MIME);
		// The trailing space keeps the line for window 12 from matching window 1.
		for (int hwnd : before)
			assertTrue(logged(mark, "ClickToShare: command 1 on window " + hwnd + " "));
		assertTrue(logged(mark, "sending it to recorder"));

		// the native display shares them again: the full update that the peer asks for lists them
		s_peer.askFullUpdate();
		// true requires the copy sent to the peer alone, not the recorder's.
		assertTrue(eventually(() -> s_peer.holds(fullUpdate(0x66, s_first.getName()), true)));
	}
}

/*
 * Lets the tests watch the sharedlet from outside. It keeps a copy of everything printed to
 * System.out and offers polling helpers that wait up to WAIT. It also looks up framework services
 * and views, and searches Swing component trees. Peer acts as a second user on the same stream,
 * and participant starts the program in a separate JVM. The log copy is installed in a static
 * initializer, so it holds only output printed after this class is first initialized.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.concepts.User;
import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.framework.DefaultCapabilitiesManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/** What the tests share: the log, a second user on the conference stream, windows and buttons. */
class TestSupport {
	static final String MIME = SDSharedletInfo.g_sharedletMIME;
	/**
	 * Milliseconds: the limit on each eventually poll and on how long errorDialogOf waits for its
	 * thread.
	 */
	static final long WAIT = 10000;
	private static final ByteArrayOutputStream s_log = new ByteArrayOutputStream();

	static {
		PrintStream console = System.out;
		// Each byte goes to the real console and to s_log; s_log is locked per byte so log() never
		// reads it halfway through a write, and the PrintStream flushes automatically.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				console.write(b);
				synchronized (s_log) {
					s_log.write(b);
				}
			}
		}, true));
	}

	/**
	 * Decodes the whole buffer with the platform charset on each call.
	 */
	static String log() {
		synchronized (s_log) {
			return s_log.toString();
		}
	}

	/**
	 * A mark is the log's character count so far; logged searches from that index, so only text
	 * printed afterwards counts.
	 */
	static int logMark() {
		return log().length();
	}

	/** true once the log, from mark on, holds the text */
	static boolean logged(int mark, String text) {
		return eventually(() -> log().indexOf(text, mark) >= 0);
	}

	/**
	 * Polls every 50 ms until the condition holds or WAIT passes. It returns false on timeout
	 * instead of failing, so callers assert on the result. An exception thrown by the condition is
	 * rethrown unchecked.
	 */
	static boolean eventually(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + WAIT;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					return false;
				Thread.sleep(50);
			}
			return true;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static File file(String name) throws Exception {
		// The process id in the name keeps runs in different JVMs on one machine apart. Only the
		// extension decides the content: a .url name gets an Internet shortcut, and any other
		// name, picture.png too, gets one line of text. Each call rewrites the file.
		File file = new File(System.getProperty("java.io.tmpdir"), "sd-" + ProcessHandle.current().pid() + "-" + name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(name.endsWith(".url") ? "[InternetShortcut]\nURL=http://localhost/\n" : "text\n");
		}
		file.deleteOnExit();
		return file;
	}

	static Object service(String name) {
		// Every service is looked up under services/ in the framework's initial naming context.
		return ContextManager.getInitialContext().lookup("services/" + name);
	}

	static LayoutService layout() {
		return (LayoutService) service("LayoutService");
	}

	static DefaultCapabilitiesManager capabilities() {
		return (DefaultCapabilitiesManager) service("CapabilitiesManager");
	}

	static SDControlView controlView() throws Exception {
		SharedletManager manager = (SharedletManager) service("SharedletManager");
		return (SDControlView) manager.getViewManager().getView(new SDControlViewInfo());
	}

	static SDPresentationView presentationView() throws Exception {
		return (SDPresentationView) controlView().getPresentationView();
	}

	/** the components inside root, depth first */
	static Stream<Component> inside(Container root) {
		// Depth first: each child comes right before its own descendants and after its elder
		// siblings' subtrees.
		return Arrays.stream(root.getComponents()).flatMap(c -> Stream.concat(Stream.of(c), (c instanceof Container) ? inside((Container) c) : Stream.empty()));
	}

	static AbstractButton button(Container root, String tooltipOrText) {
		// Matches on either the tooltip or the text and returns the first match in depth-first
		// order, or null when none matches.
		return (AbstractButton) inside(root).filter(c -> c instanceof AbstractButton
				&& (tooltipOrText.equals(((AbstractButton) c).getToolTipText()) || tooltipOrText.equals(((AbstractButton) c).getText())))
				.findFirst().orElse(null);
	}

	private static Stream<String> labels(Container root) {
		return inside(root).filter(c -> c instanceof JLabel).map(c -> ((JLabel) c).getText());
	}

	/** the showing dialog with this title, or whose labels hold this text */
	static JDialog dialog(String text) {
		// A one-element array lets the lambda hand back what it found. When several windows match,
		// the last one in Window.getWindows order wins. Null comes back when none shows within
		// WAIT.
		JDialog[] found = new JDialog[1];
		eventually(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && (text.equals(((JDialog) w).getTitle()) || labels((Container) w).anyMatch(text::equals)))
					found[0] = (JDialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	/** runs a call that shows a modal error dialog; returns that dialog's first line, and closes it */
	static String errorDialogOf(Runnable call) throws Exception {
		// The call gets its own thread because a modal dialog blocks its caller until closed. This
		// thread finds the dialog titled Error, reads its first label and disposes it to release
		// the call, then joins for up to WAIT. Null comes back when no Error dialog appears.
		Thread thread = new Thread(call);
		thread.start();
		JDialog shown = dialog("Error");
		String line = (shown == null) ? null : labels(shown).findFirst().orElse(null);
		if (shown != null)
			shown.dispose();
		thread.join(WAIT);
		return line;
	}

	/** another user on the sharedlet's stream, keeping what arrives */
	static class Peer {
		final User m_user;
		/**
		 * A Vector, because messages are added by whichever thread delivers them while tests read;
		 * holds copies it with toArray before looping.
		 */
		final List<GMS_Message> m_received = new Vector<>();
		final GMS_StreamPublisher m_publisher;

		Peer(String name) throws Exception {
			m_user = new User(name);
			GMS_Stream stream = new CommunicationService(new SessionManager(m_user)).createStream(MIME);
			stream.createSubscriber().setMessageListener(m_received::add);
			m_publisher = stream.createPublisher();
		}

		/** true once a bytes message arrives whose bytes (type first) meet the test */
		boolean receives(Predicate<byte[]> test) {
			return eventually(() -> holds(test, false));
		}

		/** whether a bytes message meeting the test came to this user alone, not as the recorder's copy */
		boolean holds(Predicate<byte[]> test, boolean direct) throws Exception {
			// false accepts any matching bytes message; true also requires the diff property to be
			// absent, which the tests read as a message sent to this user alone.
			for (Object m : m_received.toArray())
				if (m instanceof GMS_BytesMessage && test.test(((GMS_BytesMessage) m).getBytes())
						&& (!direct || ((GMS_Message) m).getProperty("diff") == null))
					return true;
			return false;
		}

		/** what a participant sends on joining */
		void askFullUpdate() throws Exception {
			// Body type 3 makes an object message, which carries this peer's user id and the req1
			// property.
			GMS_ObjectMessage msg = (GMS_ObjectMessage) m_publisher.createMessage((short) 1, (short) 3);
			msg.setObject(m_user.getUserID());
			msg.setProperty("req1", "<RUF>");
			m_publisher.broadcast(msg);
		}

		void send(byte[] event) throws Exception {
			// Body type 4 makes a bytes message; the whole event array is written into it.
			GMS_BytesMessage msg = (GMS_BytesMessage) m_publisher.createMessage((short) 1, (short) 4);
			msg.writeBytes(event, 0, event.length);
			m_publisher.broadcast(msg);
		}
	}

	/** a full update (type 2) for the given screen, listing the title */
	static Predicate<byte[]> fullUpdate(int screen, String title) {
		// Bytes 1 to 4 are read as an int for the screen, and the text from byte 5 on must contain
		// the title.
		return b -> b[0] == 2 && SDNativeRenderer.byteArrToInt(b, 1) == screen && text(b, 5).contains(title);
	}

	/** the program started as a participant in another process, its log in the file */
	static Process participant(File log) throws Exception {
		// The child JVM gets this JVM's native library path and relay port and runs as user bob in
		// the Participant role. Its stdout and stderr go together into the log file. Its class
		// path is the classes folder under the working directory.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dzenvotro.port=" + System.getProperty("zenvotro.port"), "-Dzenvotro.user=bob", "-Dzenvotro.role=Participant", "-cp",
				new File("classes").getAbsolutePath(), "com.zenvotro.client.ConferenceClient").redirectErrorStream(true).redirectOutput(log).start();
	}

	static boolean logged(File log, String text) {
		// Rereads the whole file with the platform charset on each poll.
		return eventually(() -> new String(Files.readAllBytes(log.toPath())).contains(text));
	}

	static String text(byte[] bytes, int from) {
		// Decodes from index from to the end with the platform charset.
		return new String(bytes, from, bytes.length - from);
	}
}

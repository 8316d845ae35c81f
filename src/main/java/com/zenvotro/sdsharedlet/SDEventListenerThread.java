/*
 * Runs a listener loop that drains native screen-sharing events from SDWrapper and routes each one
 * by its type byte. Window and component events go to the native renderer as AWT events,
 * full-update events are published to queued users or to everyone, end-annotation events go to the
 * control view, and anything else is broadcast as a bytes message. A volatile state field drives
 * the loop: suspendThread, resumeThread and stopThread change it, and they notify on the object's
 * own monitor. An inner RFU thread periodically calls requestFullUpdate, and a flag keeps only one
 * full update pending until processFullUpdateEvent publishes it. Sharedlet and view lookups go
 * through the naming context and are cached on first use.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Must be started with beginThread. The same monitor serves the suspend wait, requestFullUpdate
 * and processFullUpdateEvent.
 */
class SDEventListenerThread implements Runnable {
	private Thread thread;
	/**
	 * Volatile because control methods write it from other threads while the loop reads it on
	 * every pass without a lock.
	 */
	private volatile int m_threadState;
	private SDWrapper m_sdWrapper = null;
	private SDPresentationView m_presentationView = null;
	private SDControlView m_controlView = null;

	private GMS_Stream m_stream;
	private GMS_StreamPublisher m_publisher;

	private RFUThread m_RFUThread;

	// Thread status ....
	private static final int THREAD_STATE_NOT_STARTED = 0,
			THREAD_STATE_RUNNING = 1, THREAD_STATE_SUSPENDED = 2,
			THREAD_STATE_STOPPED = 3;

	// Callbacks ...
	private static final int WINDOW_EVENTS_BASE = 0,
			WE_ACTIVATED = WINDOW_EVENTS_BASE, WE_CLOSED = 1, WE_CLOSING = 2,
			WE_DEACTIVATED = 3, WE_DEICONIFIED = 4, WE_ICONIFIED = 5,
			WE_OPENED = 6, WE_HIDDEN = 7, WE_MOVED = 8, WE_RESIZED = 9,
			WE_SHOWN = 10, WE_ENABLE_ANNOTATION = 11;

	// event flags ...
	static final int RFU_USER_REQUEST = 0x66;

	/**
	 * These values are compared with byte 1 of each queued event. Only WINDOW_EVENT,
	 * FULL_UPDATE_EVENT and END_ANNOTATION_EVENT have their own branches, so DISPLAYUPDATE,
	 * MOUSEUPDATE and ANNOTATION events fall to the broadcast default. RFU_BROADCAST is compared
	 * with the screen value of a full update.
	 */
	private static final int DISPLAYUPDATE_EVENT = 0x01, // 1
			FULL_UPDATE_EVENT = 0x02, // 2
			MOUSEUPDATE_EVENT = 0x03, // 3
			ANNOTATION_EVENT = 0x06,
			END_ANNOTATION_EVENT = 0x07,
			WINDOW_EVENT = 0x09,
			RFU_THREAD_REQUEST = 0x65, // 01100101
			RFU_BROADCAST = 0x00;

	// time to wait for events ...
	private static final int MAX_WAIT_TIME = 2000; // 2 s ...
	/**
	 * 1000 * 60 * 3 = 180000 ms, the RFU thread's pause between requests.
	 */
	private static final int RFU_FREQ = 1000 * 60 * 3; // in milli second ...

	// recorder property for FULL Update request (can be Major event)
	private static final String RFU_MAJOR_EVENT_PROPERTY = "diff";
	private static final String RFU_MAJOR_EVENT_VAL = "diff_val";

	/**
	 * Set in requestFullUpdate and cleared at the end of processFullUpdateEvent's publishing, both
	 * under the object monitor.
	 */
	private boolean m_bRFURequested = false;
	private SDNativeRenderer m_nativeRenderer;

	private static int m_count;

	private EventLog m_eventLog;

	// View information ...
	private SharedletInfo m_sharedletInfo;
	private SharedletViewManager m_viewManager;

	private class RFUThread implements Runnable {
		private volatile Thread m_thread;
		/**
		 * Starts true so the stop state holds until beginThread clears it.
		 */
		private volatile boolean bStopThread = true;

		RFUThread() {
		}

		public void run() {
			log("RFU thread started ...");
			// A stop, or a newer beginThread, ends this loop when it next wakes; after a stop the
			// thread can still sleep up to three minutes before it exits.
			while (!bStopThread && m_thread == Thread.currentThread()) {
				// Exceptions, including an interrupt of the sleep, are swallowed, so only the flag
				// or a newer thread ends the loop.
				try {
					// request a full update every 3 minutes
					requestFullUpdate(RFU_THREAD_REQUEST);
					Thread.sleep(RFU_FREQ);
				} catch (Exception ex) {
				}
			}
		}

		public void beginThread() {
			// Each call starts a new thread; only the newest one keeps requesting.
			this.m_thread = new Thread(this);
			this.bStopThread = false;
			this.m_thread.start();
		}

		public void stopThread() {
			log("Stopping RFU thread ...");
			this.bStopThread = true;
		}
	}

	public SDEventListenerThread(GMS_StreamPublisher publisher,
			GMS_Stream stream, SDWrapper sdWrapper,
			SDPresentationView presentationView, SDControlView controlView) {
		m_stream = stream;
		m_publisher = publisher;
		m_threadState = THREAD_STATE_NOT_STARTED;
		m_sdWrapper = sdWrapper;
		m_presentationView = presentationView;
		m_controlView = controlView;
		// The renderer registered for JAVA_RENDERER_MIME must be an SDNativeRenderer, or this cast
		// throws and construction fails.
		m_nativeRenderer = (SDNativeRenderer) presentationView.getRenderer(
				SDPresentationView.JAVA_RENDERER_MIME);

		m_RFUThread = new RFUThread();
	}

	public void run() {
		log("thread started ...");

		while (true) {

			switch (m_threadState) {
			// Covers RUNNING and NOT_STARTED. Waiting at most MAX_WAIT_TIME lets a stop made while
			// running be seen within about 2 s, plus the time to drain the queue.
			default: {
				boolean bReceivedEvent = m_sdWrapper.waitForEvents(
						MAX_WAIT_TIME);

				if (bReceivedEvent) {
					getAllEvents();
				}

				break;

			}
			case THREAD_STATE_SUSPENDED: {
				synchronized (this) {
					try {
						// The state is read again under the lock, so a resume or stop made after the
						// switch read SUSPENDED is not missed; the switch checks it again after a
						// wake-up, which also handles a spurious wake-up.
						if (m_threadState == THREAD_STATE_SUSPENDED)
							this.wait();
					} catch (InterruptedException intException) {
						log("interrupted while waiting ...");
					}
				}
				break;
			}
			case THREAD_STATE_STOPPED: {
				// stop this thread ...
				cleanUpThread();

				return;
			}
			}
		}
	}

	/**
	 * Drains the queue until an event whose byte 0 is zero. Byte 1 holds the type, and an int read
	 * from offset 2 holds the window code or screen.
	 */
	private void getAllEvents() {
		byte[] bytesEvent = null;

		while (true) {
			bytesEvent = m_sdWrapper.getQueuedEvent();

			if (bytesEvent[0] == 0) // reached end of all events ...
			{
				break;
			}
			switch (bytesEvent[1]) {
			case WINDOW_EVENT: {
				processWindowEvents(bytesEvent);
				break;
			}

			case FULL_UPDATE_EVENT: {
				processFullUpdateEvent(bytesEvent);

				break;
			}

			case END_ANNOTATION_EVENT:
				// confirms the annotation event to the control view
				m_controlView.endAnnotation();
				break;

			default: {

				// Drops byte 0; for example, a 10-byte event sends bytes 1 to 9, which is 9 bytes.
				broadcastBytesMessage(bytesEvent, 1, bytesEvent.length - 1);
			}

			}

		}
	}

	/**
	 * The fresh Button and Frame serve only as event sources; the renderer also gets the raw
	 * bytes. Codes 0 to 6 become WindowEvents and 7 to 10 become ComponentEvents, while
	 * WE_ENABLE_ANNOTATION and any other code are only logged.
	 */
	private void processWindowEvents(byte[] bytesEvent) {
		Component cSource = new Button();
		Window WSource = new Frame();

		int eventCode = SDNativeRenderer.byteArrToInt(bytesEvent, 2);
		switch (eventCode) {
		case WE_ACTIVATED: {
			WindowEvent we = new WindowEvent(WSource, WindowEvent.WINDOW_ACTIVATED);
			m_nativeRenderer.setWindowEvent(we, bytesEvent);
			break;
		}
		case WE_CLOSED: {
			// presentation view is closed.
			deactivateControlView();
			WindowEvent we = new WindowEvent(WSource, WindowEvent.WINDOW_CLOSED);
			m_nativeRenderer.setWindowEvent(we, bytesEvent);
			break;
		}
		case WE_CLOSING: {
			WindowEvent we = new WindowEvent(WSource,
					WindowEvent.WINDOW_CLOSING);
			m_nativeRenderer.setWindowEvent(we, bytesEvent);
			break;
		}
		case WE_DEACTIVATED: {
			WindowEvent we = new WindowEvent(WSource,
					WindowEvent.WINDOW_DEACTIVATED);
			m_nativeRenderer.setWindowEvent(we, bytesEvent);
			break;
		}

		case WE_DEICONIFIED: {
			WindowEvent we = new WindowEvent(WSource,
					WindowEvent.WINDOW_DEICONIFIED);
			m_nativeRenderer.setWindowEvent(we, bytesEvent);
			break;
		}
		case WE_ICONIFIED: {
			WindowEvent we = new WindowEvent(WSource,
					WindowEvent.WINDOW_ICONIFIED);
			m_nativeRenderer.setWindowEvent(we, bytesEvent);
			break;
		}
		case WE_OPENED: {
			WindowEvent we = new WindowEvent(WSource, WindowEvent.WINDOW_OPENED);
			m_nativeRenderer.setWindowEvent(we, bytesEvent);
			break;
		}
		case WE_HIDDEN: {
			ComponentEvent ce = new ComponentEvent(cSource,
					ComponentEvent.COMPONENT_HIDDEN);
			m_nativeRenderer.setComponentEvent(ce, bytesEvent);
			break;
		}
		case WE_MOVED: {
			ComponentEvent ce = new ComponentEvent(cSource,
					ComponentEvent.COMPONENT_MOVED);
			m_nativeRenderer.setComponentEvent(ce, bytesEvent);
			break;
		}
		case WE_RESIZED: {
			ComponentEvent ce = new ComponentEvent(cSource,
					ComponentEvent.COMPONENT_RESIZED);
			m_nativeRenderer.setComponentEvent(ce, bytesEvent);
			break;
		}
		case WE_SHOWN: {
			ComponentEvent ce = new ComponentEvent(cSource,
					ComponentEvent.COMPONENT_SHOWN);
			m_nativeRenderer.setComponentEvent(ce, bytesEvent);
			break;
		}
		default: {
			log("processWindowEvents: got unknown Window Event from native DLL ["
					+ eventCode + "]");
		}
		}

	}

	// ignored while a full update is still pending
	synchronized void requestFullUpdate( int requestType ) {
        if ( m_bRFURequested ) {
            return;
        }
        // The check and the set happen under the same monitor as processFullUpdateEvent, so they
        // cannot interleave with the flag being cleared.
        m_bRFURequested = true;

		m_sdWrapper.RequestFullUpdate(requestType);

	}

	/**
	 * The message is created with arguments 2 and 4, whereas broadcastBytesMessage uses 1 and 4. A
	 * null message or any exception is treated as a disconnect.
	 */
	private synchronized void processFullUpdateEvent(byte[] bytesEvent) {
		log("<<<<<<<<< processFullUpdateEvent: called >>>>>>>>>>>");
		try {
			GMS_BytesMessage msg = (GMS_BytesMessage) m_publisher
					.createMessage((short) 2, (short) 4);

			if (msg == null) {
				log("processFullUpdateEvent: null message ...");
				SDSharedlet.handleDisconnected();
				return;
			}
			// Byte 0 is dropped, as in broadcastBytesMessage.
			msg.writeBytes(bytesEvent, 1, bytesEvent.length - 1);

			// a non-broadcast request goes to each user waiting in the RFU queue
			int screen = SDNativeRenderer.byteArrToInt(bytesEvent, 2);
			if (screen != RFU_BROADCAST) {// screen not broadcast
				UserID user = null;

				// The queue is emptied, and each user is sent the same message object.
				while ((user = m_presentationView.getNextInRFUQue()) != null) {
					log("sending Full Update to [" + user.getID() + "]");
					GMS_UserDestinationSelector destQuery = (GMS_UserDestinationSelector) m_publisher
							.createDestinationSelector(
							"GMS_UserDestinationSelector");
					if (destQuery == null) {
						log("cannot get the selector ...");
						// This user goes back in the queue with the remaining users; they get the
						// next non-broadcast full update.
						m_presentationView.addToRFUQue(user);
						break;
					}
					destQuery.setUserID(user);

					GMS_Destination destn = m_stream
							.findDestination(destQuery);
					// A user with no destination is logged and skipped; that user is not requeued.
					if (destn != null) {
						m_publisher.sendMessage(msg, destn);
					} else {
						log("processFullUpdateEvent: destination null ...");
					}
				}
			} else {
				// publish to all
				m_publisher.broadcast(msg);
			}

			// send to the recorder as well
			msg.setProperty(RFU_MAJOR_EVENT_PROPERTY, RFU_MAJOR_EVENT_VAL);
			log("sending it to recorder ...");
			// The property is set only after the per-user sends, so only this second broadcast
			// carries it.
			m_publisher.broadcast(msg);
			// Clearing the flag lets the next requestFullUpdate reach the native layer.
			m_bRFURequested = false;

		} catch (Exception ex) {
			SDSharedlet.handleDisconnected();
			err("processFullUpdateEvent: Error", ex);
		}
	}

	/**
	 * Each call creates and starts a new loop thread. The state is set to RUNNING before start,
	 * and the RFU thread is optional.
	 */
	public void beginThread(boolean bStartRFUThread) {
		thread = new Thread(this);
		m_threadState = THREAD_STATE_RUNNING;
		thread.start();
		if (bStartRFUThread) {
			m_RFUThread.beginThread();
		}
	}

	public void suspendThread() {
		// This takes effect only when the loop next reads the state, after its current wait and
		// drain finish.
		m_threadState = THREAD_STATE_SUSPENDED;
	}

	public void resumeThread() {
		// The state is set before notify, so the woken loop sees RUNNING.
		m_threadState = THREAD_STATE_RUNNING;
		synchronized (this) {
			this.notify();
		}
	}

	public void stopThread() {
		log("stopping the thread ...");
		// Notifying wakes a loop parked in wait so it can see STOPPED and return; a running loop
		// exits after its current wait.
		if (m_threadState == THREAD_STATE_SUSPENDED) {
			m_threadState = THREAD_STATE_STOPPED;
			synchronized (this) {
				this.notify();
			}
		}
		m_threadState = THREAD_STATE_STOPPED;
		// The RFU thread only sees the flag when it wakes, which can be up to RFU_FREQ later.
		m_RFUThread.stopThread();
	}

	public int getState() {
		return m_threadState;
	}

	void startRFUThread(boolean start) {
		if (start) {
			this.m_RFUThread.beginThread();
		} else {
			this.m_RFUThread.stopThread();
		}
	}

	private void cleanUpThread() {
	}

	/**
	 * The LayoutService is looked up by name; if the lookup fails, the error is logged and no view
	 * is deactivated.
	 */
	private void deactivateControlView() {
		log("deactivateing the Control View");
		LayoutService layoutService = null;
		try {
			Context ctx = ContextManager.getInitialContext();
			layoutService = (LayoutService) ctx.lookup("services/LayoutService");
		} catch (Exception ex) {
			err("deactivateControlView: Error ", ex);
		}
		if (layoutService != null)
			layoutService.deactivateViews(SDSharedletInfo.g_sharedletMIME);
	}

	private void broadcastBytesMessage(byte[] bytesEvent, int start, int len) {
		try {
			GMS_BytesMessage msg = (GMS_BytesMessage) m_publisher
					.createMessage((short) 1, (short) 4);
			if (msg == null) {
				log("broadcastBytesMessage: null message ...");

				SDSharedlet.handleDisconnected();

				return;
			}
			msg.writeBytes(bytesEvent, start, len);
			m_publisher.broadcast(msg);
		} catch (Exception ex) {
			// The exception is not logged here; it only triggers the disconnect handling.
			SDSharedlet.handleDisconnected();
		}
	}

	/**
	 * Fills both cached fields. It throws if no sharedlet info exists and returns false if no view
	 * manager exists.
	 */
	private boolean getMyViewInfo() throws Exception {
		Context ctx = ContextManager.getInitialContext();
		SharedletManager sharedletManager = (SharedletManager) ctx.lookup(
				"services/SharedletManager");
		m_sharedletInfo = sharedletManager.getInfo(
				SDSharedletInfo.g_sharedletMIME);
		if (m_sharedletInfo == null) {
			throw new Exception("### getMyViewInfo: cannot get sharedlet info for [" + SDSharedletInfo.g_sharedletMIME + "]");
		} else {
			m_viewManager = sharedletManager.getViewManager();
			if (m_viewManager == null) {
				return false;
			}
			return true;
		}
	}

	SharedletView getMyView(String viewName) throws Exception {
		SharedletViewInfo targetViewInfo = null;

		// Lookup happens only while either cached field is null, so later calls reuse the cache.
		if (m_sharedletInfo == null || m_viewManager == null) {
			if (!getMyViewInfo()) {
				log("==========>> 1 : " + m_sharedletInfo + ", " + m_viewManager
						+ "<<======");
				return null;
			}
		}

		// iterate through the sharedletInfo to find the view info by ID
		Vector views = m_sharedletInfo.getViewInfos();
		if (views == null) {
			throw new Exception("### getMyView: cannot get views for [" + SDSharedletInfo.g_sharedletMIME + "]");
		}

		SharedletViewInfo svi = null;
		// Takes the first view whose ID equals viewName exactly; the method throws if none
		// matches.
		for (Enumeration enumeration = views.elements(); enumeration.hasMoreElements();) {
			svi = (SharedletViewInfo) enumeration.nextElement();
			if (svi.getID().equals(viewName)) {
				targetViewInfo = svi; // found me
				break;
			}
		}
		if (targetViewInfo == null) {
			throw new Exception("### getMyView: cannot get view named ["
					+ viewName + "]");
		}

		return m_viewManager.getView(targetViewInfo);

	}

	// ************************************************************//
	//
	// Log fnctions and Error Functions
	//
	// ************************************************************//

	private void err(String str, Exception ex) {
		LogManager.err("SDSharedlet::SDEventListenerThread", str, ex);
	}

	void log(String logStr) {
		LogManager.log("SDSharedlet::SDEventListenerThread", logStr);
	}

	void elog(String log) {
	}

	/*
	 * Appends debug output to a local file.
	 */
	class EventLog {
		private static final String DEFAULT_LOG_FILE = "C:\\Documents and Settings\\sampleuser\\Desktop\\SDEventLog.txt";

		private String m_filename;
		private File m_file;
		private PrintWriter m_pw;

		EventLog() {
			this(DEFAULT_LOG_FILE);
		}

		/**
		 * Opens the file in append mode and writes a header line; if opening fails, the error is
		 * only logged.
		 */
		EventLog(String filename) {
			m_filename = filename;
			m_file = new File(m_filename);

			// open the file ...
			try {
				// let writing to file always be appended to the existing
				// content ...
				// do not overwrite
				this.m_pw = new PrintWriter(new BufferedWriter(new FileWriter(
						this.m_filename, true)));
				this.m_pw.write("------------------- Log -----------------\r\n");
			} catch (Exception ex) {
				SDEventListenerThread.this.err(
						"cannot open file for writting [" + this.m_file + "]",
						ex);
			}
		}

		/**
		 * Each entry ends in CRLF. The writer is buffered, so text may not reach the file until
		 * closeLog.
		 */
		void log(String log) {
			this.m_pw.write(log + "\r\n");
		}

		void closeLog() {
			try {
				// Closing flushes the buffer; any exception from the close is ignored.
				this.m_pw.close();
			} catch (Exception ex) {
			}
		}
	}
}

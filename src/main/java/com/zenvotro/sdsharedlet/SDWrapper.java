/*
 * Binds the shared display native library to Java: the library is loaded once when the class is
 * initialised, and most methods are native calls into it. ClickToShare takes a window handle and
 * one of the CTS_ codes. updateApplication passes an id, title and command on to the control view
 * given to the one-argument constructor.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.util.misc.LogManager;

/*
 * SDWrapper : Wrapper class for the native
 *			  shared display library
 */
class SDWrapper
{
	static final int CTS_DEFAULT 		= 0;
	static final int CTS_SHARE 		= 1;
	static final int CTS_UNSHARE 		= 2;
	static final int CTS_ACTIVATE 	= 3;

	static final int COMMAND_APP_SHARED          = 0;
	static final int COMMAND_APP_ACTIVATED       = 1;
	static final int COMMAND_APP_UNSHARED        = 2;
	static final int COMMAND_APP_CLOSED          = 4;
	static final int COMMAND_APP_SHARECANCELED   = 5;

	private SDControlView 	m_controlView;

	/**
	 * Runs on first use of the class, so if the library cannot be found, class initialisation
	 * fails with UnsatisfiedLinkError before any native method can be called.
	 */
	static
	{
		loadSharedDisplayDll();
	}

	private static void loadSharedDisplayDll()
	{
		System.loadLibrary("sd");
	}

	/**
	 * Needs a wrapper built with the SDControlView constructor; the no-argument constructor leaves
	 * m_controlView null, and this call then throws NullPointerException.
	 */
	public void updateApplication(int id, String strTitle, int command)
	{
		m_controlView.updateApplication(id, strTitle, command);
	}

	///////////////////////////////////////////////////
	//			Native Methods				 				//
	///////////////////////////////////////////////////
	public native boolean init();
	public native boolean release();
	public native boolean listen(long id);
	public native boolean setRole(int role);
	public native boolean connect(long id);
	public native boolean SetPosition(int xPos, int yPos, int width, 
												 int maxHeight, boolean bStretchRatio);
	public native boolean waitForEvents(int timeout);
	public native byte[]  getQueuedEvent();
	public native boolean PostEvent(byte[] Event);
	public native boolean RequestFullUpdate(int type);
	public native boolean EnableInputControl(boolean bEnable, long lSDID);
	public native boolean ClickToShare(int hwnd, int command);
	public native boolean pauseCapture(boolean bPause);
	public native boolean hilight();
	public native boolean mark();
	public native boolean clearAnnotations();
	public native boolean enableAnnotation(boolean bEnable);
	public native boolean setParent(String sSubHostID);
	public native boolean dummy();

	/////////////////////////////////////////////////
	//			Methods							 				//
	/////////////////////////////////////////////////
	// Constructor
	public SDWrapper()
	{
	}

	public SDWrapper(SDControlView parent)
	{
		m_controlView = parent;
	}

	/**
	 * Logs under the tag "sd<native>", which keeps these messages apart from the wrapper's own log
	 * and err entries.
	 */
	void logC(String msg)
	{
		LogManager.log("sd<native>", msg);
	}

	private void err(String ErrMsg, Exception ex)
	{
		LogManager.err("SDSharedlet::SDWrapper", ErrMsg, ex);
	}

	private void log(String msg)
	{
		LogManager.log("SDSharedlet::SDWrapper", msg);
	}
}

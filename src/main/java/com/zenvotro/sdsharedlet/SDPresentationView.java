package com.zenvotro.sdsharedlet;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.sharedlet.SharedletViewRenderer;
import com.zenvotro.util.misc.LogManager;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * This View class is responsible for creating and controlling the native 
 * Shared Display Java container that will display the shared applications and will 
 * handle any interaction.
 *
 * It provides methods for controlling the renderer , receiving the input events and posting the input events .
 * It also provides methods which act as listeners for the native side events (Shared Display events)
 */
public class SDPresentationView implements SharedletView, GMS_MessageListener
{

	SDNativeRenderer			   m_renderer;

	private SDControlView		   m_controlView;
	private SDWrapper			   m_sdWrapper;

	private SDEventListenerThread  m_eventListenerThread;

	private boolean				   m_host = false;
	private boolean				   m_participant = false;
	private String				   m_role;
	private int[]				   m_appsToRestore =  new int[0];
	private boolean				   m_startPosting = false;
	private boolean				   m_bIsPresenter = false;
	private boolean				   m_bHasServices = false;

	// we hold on to all these results of lookups so that
	// we dont have to lookup twice
	private SharedletManager	   m_sharedletManager;
	private SDSharedlet			   m_sdsharedlet;
	private SharedletInfo		   m_sharedletInfo;
	private SharedletViewManager   m_viewManager;
	private CapabilitiesManager	   m_capabilitiesManager;
	private SessionManager		   m_sessionManager;

	private CommunicationService	m_commService;
	private GMS_Stream			  m_stream;
	private GMS_StreamPublisher	  m_publisher;
	private GMS_StreamSubscriber	m_subscriber;
	private User					m_thisUser;
	private static final String PROP_REQ_TYPE = "req1";

	private Vector m_RFUQueue = new Vector();

	/**
	 * constructor , gets the Control view and its wrapper and gets the renderer 
	 */
	public SDPresentationView( )
	{
		// since  my native viewer renderer needs a vital
		// piece of info from the control view , namely the SDWrapper,
		// try to create a control view here
		log("Creating Presentation View ...") ;
		try
		{
			// The control view must be obtained first because the renderer is built around its
			// SDWrapper; any failure here is only logged, leaving m_controlView null.
			m_controlView = (SDControlView) getMyView("Shared Display") ;
		}
		catch( Exception ex)
		{
			err("SDPresentationView: Err:",ex);
		}

		// Without a control view the renderer still exists with a null wrapper, so getRenderer can
		// always hand out a non-null renderer; activate then returns early.
		if (m_controlView == null)
		{
			log("### SDPresentationView: could not get the SDControl view ");
			// as long as we can display a blank page its not a fatal error to use a null wrapper
			m_renderer = new SDNativeRenderer(null);
		}
		else
		{
			m_sdWrapper = m_controlView.getSDWrapper() ;
			m_renderer = new SDNativeRenderer(m_sdWrapper);
		}

		// Runs after the renderer exists. It registers this view as the stream listener, so
		// onMessage can be called before activate has set the presenter flag.
		m_bHasServices = getServices();
	}


	/**
	 * called by the sharedfactory when this view is to be made active and displayed to the user.
	 * the method initializes the SD wrapper, makes the appropriate
	 * SD API calls and starts the SD event listener thread
	 */
	public void activate()
	{
		log("activate: called ");
		// Without a control view or services nothing native is started. The event listener thread
		// then stays null, which is what makes deactivate a no-op.
		if (m_controlView == null || !m_bHasServices)
		{
			log("### activate: no control view or services, the page stays blank");
			return;
		}

		// create the listener thread and gets its token and sets it up accordingly
		// get all this going the first thing after window is launched
		m_sdWrapper.init();
		// The wrapper is initialised before the thread is created because the thread is handed
		// that same wrapper.
		m_eventListenerThread = new SDEventListenerThread(m_publisher, m_stream, m_sdWrapper,this,m_controlView);

		testWndListener();

		boolean canControlInput = canControlInput();
		long presentationToken = m_controlView.getToken(SDSharedletInfo.CAP_PRESENTATION);
		long icToken = m_controlView.getToken(SDSharedletInfo.CAP_INPUTCONTROL);

		log("Got Presentation Token ==========["+presentationToken+"]===========");
		log("Got input control Token ==========["+icToken+"]===========");

		m_bIsPresenter =  canPresent();

		if ( m_bIsPresenter)
		{

			log("==========> Presenter >> activated with Input control set to ["+canControlInput+"]");
			// The presenter listens on the presentation token and enables input control before its
			// thread starts. Saved apps are re-shared only after the thread is running.
			m_sdWrapper.listen( presentationToken );
			m_sdWrapper.EnableInputControl(canControlInput,icToken);
			m_eventListenerThread.beginThread(true);
			restoreApps();
			m_controlView.enableRemoveURL(true);
		}
		else
		{
			log("==========> Participant >> activated with Input control set to ["+canControlInput+"]");
			// The participant connects and starts its thread before enabling input control, and
			// only then asks the host for a full update.
			m_sdWrapper.connect( presentationToken );
			m_eventListenerThread.beginThread(false);
			m_sdWrapper.EnableInputControl(canControlInput,icToken);

			// now hit the peer listener saying i am here and give me data
			// initiating the request to get the full update
			UserID id = m_thisUser.getUserID();
			log("<<<<<<< Participant broadcasting the Request Full Update >>>>>");
			log("User id = " + id);
			// Sends this user's UserID as an object message, tagged with PROP_REQ_TYPE. The host
			// reads the same property to recognise the request.
			broadcastObjectMessage(id, PROP_REQ_TYPE, SDSharedletInfo.REQUEST_FULL_UPDATE);
		}

	}


	/**
	 * called by the sharedfactory when this view is to be made inactive and removed from display.
	 * sets the appropriate flags and releases the acquired resources.
	 */
	public void deactivate()
	{
		log("deactivate: called ...");
		// A non-null thread means activate got past its early return, so the control view and
		// wrapper are usable here.
		if (m_eventListenerThread != null)
		{
			m_controlView.enableRemoveURL(false);

			// before going into background take the last app list of what was shared
			m_appsToRestore = m_controlView.getSharedWnds() ;
			m_sdWrapper.release();
			m_eventListenerThread.stopThread() ;
		}
	}

	private boolean canPresent()
	{
		return m_capabilitiesManager.isCapable(
			SDSharedletInfo.g_sharedletMIME, SDSharedletInfo.CAP_PRESENTATION);
	}

	private boolean canControlInput()
	{
		return m_capabilitiesManager.isCapable(
			SDSharedletInfo.g_sharedletMIME, SDSharedletInfo.CAP_INPUTCONTROL);
	}

	/**
	 * Any app that can no longer be shared is dropped from the sharedlet's URL list. Zero from
	 * getLastActivatedWnd means there is no window to re-activate.
	 */
	private void restoreApps()
	{
		// restore old apps.
		log("######### restoring apps ["  + m_appsToRestore.length +"] ");
		for (int iCount = 0; iCount < m_appsToRestore.length; iCount++ )
		{
			log("######### restoring app ["  + m_appsToRestore[iCount] +"] ");
			if (!m_sdWrapper.ClickToShare(m_appsToRestore[iCount], SDWrapper.CTS_SHARE))
			{
				m_sdsharedlet.removeURL( new Integer(m_appsToRestore[iCount])) ;
			}
			else
			{
				log("####### app restored successfully #####");
			}
		}
		// re-activate the last activated window
		int lastActivatedWnd = m_controlView.getLastActivatedWnd();
		if ( lastActivatedWnd != 0)
		{
			m_sdWrapper.ClickToShare(lastActivatedWnd, SDWrapper.CTS_ACTIVATE);
		}
	}

	/**
	 * returns the renderer that the shared factory wants to display.
	 */
	public SharedletViewRenderer getRenderer( String MIMEType)
	{
		log("getRenderer: called with MIME type [" +MIMEType +"]");
		// Only "application/java" yields the renderer; any other type gets null. A null MIMEType
		// throws here.
		if ( MIMEType.equals(JAVA_RENDERER_MIME))
		{
			return m_renderer;
		}

		return null;
	}

	static final String JAVA_RENDERER_MIME = "application/java";

	public void onMessage(GMS_Message m) {
		int MsgBodyType = m.getBodyType();

		// the presenter and the participants handle messages differently
		if (m_bIsPresenter ) {
			processHostMessage(m, MsgBodyType);
		}
		else {
			processParticipantMessage(m, MsgBodyType);
		}
	}

	public void onRequest(GMS_Message m, GMS_MessageReplyer r){}


	/**
	 * Both methods synchronize on this view, so the message callback can enqueue while the
	 * listener thread dequeues.
	 */
	synchronized void addToRFUQue(UserID newUserID) {
		m_RFUQueue.addElement( newUserID);
	}

	/**
	 * FIFO order: the head is taken first. On an empty queue elementAt(0) throws and null is
	 * returned.
	 */
	synchronized UserID getNextInRFUQue() {
		UserID toReturn = null;

		try {
			toReturn = (UserID)m_RFUQueue.elementAt(0);
			m_RFUQueue.removeElement(toReturn);
		}
		catch (ArrayIndexOutOfBoundsException exc) {
			// empty queue, return null
		}
		return toReturn;
	}

	private void processHostMessage(GMS_Message m, int MsgBodyType) {
		switch(MsgBodyType) {
			// Body type 3 is an object message. Its type matches the one broadcastObjectMessage
			// creates, which participants use for the full-update request.
			case 3: // object message
				try {

					GMS_ObjectMessage msg = (GMS_ObjectMessage)m;
					log("!!!!!!!!!!!!! Host got the object message !!!!!!!!!!!!!!");
					String strVal = (String)msg.getProperty(PROP_REQ_TYPE);

					// getting UID and initiating the thread to send RFU
					if (strVal.equals(SDSharedletInfo.REQUEST_FULL_UPDATE) ) {
						UserID newUserID = (UserID)msg.getObject();
						log("!!!!!!!!! Host sending RFU for user ["+newUserID.getID() +"] !!!!!!!!!!!");

						// i'll use an enqueing mechanism to make sure that if i encounter a new
						// request i have it in a que
						addToRFUQue(newUserID);

						// now start the full update thread.
						m_eventListenerThread.requestFullUpdate(SDEventListenerThread.RFU_USER_REQUEST);
					}
				}
				catch (GXO_Exception ex) {
					err("processHostMessage: Error",ex);
				}
				break;

			// Byte messages carry native input events and are passed to the wrapper unchanged.
			case 4: // bytes message
				try {
					GMS_BytesMessage msg = (GMS_BytesMessage)m;
					byte[] eventBuf = msg.getBytes();
					m_sdWrapper.PostEvent(eventBuf);
				}
				catch (GXO_Exception ex) {
					err("processHostMessage: Error", ex);
				}
				break;

			default:
				break;
		}
	}

	private void processParticipantMessage(GMS_Message m, int MsgBodyType) {
		// Participants act only on event bytes. Object messages, including other participants'
		// full-update requests, fall to the default branch.
		switch(MsgBodyType) {
			case 4: // bytes message
				try {
					GMS_BytesMessage msg = (GMS_BytesMessage)m;
					byte[] eventBuf = msg.getBytes();
					m_sdWrapper.PostEvent(eventBuf);
				}
				catch (GXO_Exception ex) {
					err("processParticipantMessage: Error",ex);
				}
				break;

			default:
				log("processParticipantMessage: got invalid message ...");
				break;
		}
	}

	private boolean getServices ()
	{
		try
		{
			Context ctx =  ContextManager.getInitialContext() ;

			m_commService = (CommunicationService) ctx.lookup("services/CommunicationService") ;
			// Reuses an existing stream for the sharedlet MIME type and creates one only if none
			// exists, so every view shares one stream.
			m_stream  = m_commService.findStream(SDSharedletInfo.g_sharedletMIME) ;
			if(m_stream == null) 	{
				m_stream = m_commService.createStream(SDSharedletInfo.g_sharedletMIME);
			}

			m_publisher = m_stream.createPublisher();
			m_subscriber = m_stream.createSubscriber();
			// we are going to register as a message listener - get the
			// messages in asynch manner.
			m_subscriber.setMessageListener(this);

			m_capabilitiesManager = (CapabilitiesManager)ctx.lookup("services/CapabilitiesManager");
			m_role =m_capabilitiesManager.getRole(SDSharedletInfo.g_sharedletMIME);
			// An unknown or null role leaves both m_host and m_participant false.
			if(m_role == null)	{
				log("Could not get role from the Capabilities manager ...");
			}
			else if ( m_role.equals(SDSharedletInfo.ROLE_HOST)) {
				m_host = true;
			}
			else if ( m_role.equals(SDSharedletInfo.ROLE_PARTICIPANT)) {
				m_participant = true;
			}

			m_sharedletManager = (SharedletManager)ctx.lookup("services/SharedletManager");
			m_sdsharedlet = (SDSharedlet)m_sharedletManager.getSharedlet(m_sharedletManager.getInfo(SDSharedletInfo.g_sharedletMIME));

			m_sessionManager = (SessionManager) ctx.lookup("services/SessionManager");
			m_thisUser = m_sessionManager.getMyUser();
		}
		catch (Exception ex)
		{
			err("getServices: Error", ex);
			return false;
		}
		return true;
	}

	private void broadcastTextMessage(String strMsg, String propName, Object val) {
		try {
			GMS_TextMessage msg = (GMS_TextMessage) m_publisher.createMessage( (short) 1, (short) 1);
			// A null message or any exception while broadcasting is treated as a lost connection
			// and reported through SDSharedlet.handleDisconnected.
			if (msg == null) {
				log("broadcastTextMessage: null message ...");
				SDSharedlet.handleDisconnected();
				return;
			}
			msg.setText( strMsg );
			if (propName != null)
				msg.setProperty(propName, val);
			m_publisher.broadcast(msg);
		}
		catch (Exception ex)	{
			SDSharedlet.handleDisconnected();
			err("broadcastTextMessage: Error", ex);
		}
	}

	private void broadcastObjectMessage(Object objMsg, String propName, String propVall) {
		try {
			GMS_ObjectMessage msg = (GMS_ObjectMessage) m_publisher.createMessage( (short) 1, (short) 3);
			if (msg == null) {
				log("broadcastObjectMessage: null message ...");
				SDSharedlet.handleDisconnected();
				return;
			}
			msg.setObject( (Serializable)objMsg );
			if (propName != null)
				msg.setProperty(propName, propVall);
			m_publisher.broadcast(msg);
		}
		catch (Exception ex)	{
			SDSharedlet.handleDisconnected();
			err("broadcastObjectMessage: Error", ex);
		}
	}


	private void testWndListener()
	{
		// should this be auto triggered
		m_renderer.addComponentListener(
			new ComponentAdapter()
			{
				public void componentResized(ComponentEvent e)
				{
					SDPresentationView.this.refresh();
				}
			}
		);

		// triggered by user
		m_renderer.addWindowListener(
			new WindowAdapter()
			{
				public void windowActivated(WindowEvent e)
				{
					SDPresentationView.this.refresh();
				}
			}
		);

	}

	void initJMS()
	{
	}

	// trivial
	void refresh()
	{
		m_renderer.refresh();
	}

	/**
	 * sets whether this view acts as the presenter.
	 */
	void setAsPresenter(boolean bPresenter) {
		m_bIsPresenter = bPresenter;
	}

	////////////////////////////////////////////////////////////////////////
	private boolean getMyViewInfo() throws Exception
	{
		Context ctx = ContextManager.getInitialContext() ;
		SharedletManager sharedletManager = (SharedletManager )ctx.lookup("services/SharedletManager") ;

		// we are already dealing with the SD Sharedlet
		m_sharedletInfo = sharedletManager.getInfo(SDSharedletInfo.g_sharedletMIME);

		// A missing sharedlet info is an error, while a missing view manager only makes this
		// return false. m_sharedletInfo is set in either case.
		if (m_sharedletInfo == null)
		{
			throw new Exception("### getMyViewInfo: cannot get sharedlet info for ["
								+ SDSharedletInfo.g_sharedletMIME +"]");
		}
		// come with a good view manager as well.
		m_viewManager = sharedletManager.getViewManager();

		return (m_viewManager != null);
	}

	// trivial method to split out the getting of views
	SharedletView getMyView(String viewName) throws Exception
	{
		// Cached info is reused, and the lookup is done only when either cached value is still
		// null.
		if ((m_sharedletInfo != null && m_viewManager != null) ||  getMyViewInfo())
		{
			SharedletViewInfo viewInfo = null ;

			Vector views = m_sharedletInfo.getViewInfos();
			if(views == null)
			{
				throw new Exception("### getMyView: cannot get views for ["
									+ SDSharedletInfo.g_sharedletMIME +"]");
			}

			// cannot get directly, get everything and then match
			// inefficient for a collection , handy for a single item
			for(Enumeration e = views.elements(); e.hasMoreElements() ; )
			{
				SharedletViewInfo item = (SharedletViewInfo)e.nextElement();
				// View IDs are matched exactly, and the first match wins.
				if(item.getID().equals(viewName))
				{
					viewInfo = item;
					break;
				}
			}

			if(viewInfo == null)
			{
				throw new Exception("### getMyView: cannot get view named ["
									+ viewName +"]");
			}
			else return m_viewManager.getView(viewInfo) ;

		}
		else
		{
			log("==========>> 1 : "+ m_sharedletInfo +", "
				+ m_viewManager+"<<======");
		}

		// Reached only when no view manager could be obtained. Every other failure throws.
		return null;
	}

	SDEventListenerThread getEventListenerThread()
	{
		return m_eventListenerThread ;
	}

	private void err(String ErrMsg, Exception ex)
	{
		LogManager.err("SDSharedlet::SDPresentationView", ErrMsg, ex) ;
	}

	final void log(String msg)
	{
		LogManager.log("SDSharedlet::SDPresentationView", msg) ;
	}

}

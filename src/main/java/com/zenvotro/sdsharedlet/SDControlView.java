/*
 * Builds a small Swing control panel for this sharedlet and turns its button presses into calls on
 * the native wrapper SDWrapper. actionPerformed dispatches each press by its action command to a
 * handler, which changes the look or enabled state of the buttons and then calls the wrapper. The
 * constructor looks up the capabilities, sharedlet and session services from the naming context
 * before building the GUI, because the GUI's initial enabled state depends on the annotation and
 * presentation capabilities. Later capability callbacks enable or disable the same controls and
 * reach the presentation view through the sharedlet's view manager. Native code reports shared,
 * activated and unshared windows through updateApplication, which keeps a window-id table and the
 * combo box in step. activate must run before the all-apps list is opened, because it creates that
 * dialog and finds the frame the dialog is centred on.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.JavaViewRenderer;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SessionEvent;
import com.zenvotro.sharedlet.SessionListener;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.sharedlet.SharedletViewRenderer;
import com.zenvotro.sharedlet.framework.DefaultCapabilitiesManager;
import com.zenvotro.util.io.StreamUtil;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class SDControlView extends JPanel implements SharedletView, CapabilityListener, ActionListener, SessionListener {

	// control view properties ...
	private final static int VIEW_WIDTH = 150;
	/**
	 * jbInit uses this size as the panel's preferred size, so the control view asks for 150 by 35
	 * pixels.
	 */
	private final static int VIEW_HEIGHT = 35;

	private final static int COMBO_WIDTH = VIEW_WIDTH - 2;
	private final static int COMBO_HEIGHT = 22;

	/**
	 * Each button's action command is one of these strings, and actionPerformed compares the
	 * incoming command against them with equals. The pause/resume button switches between the
	 * PAUSE and RESUME commands, so one button reaches both handlers.
	 */
	private final static String ACTION_COMMAND_PAUSE = "a";
	private final static String ACTION_COMMAND_CLICK_TO_SHARE = "b";
	private final static String ACTION_COMMAND_SD_APP_LIST = "c";
	private final static String ACTION_COMMAND_RESUME = "d";
	private final static String ACTION_COMMAND_SD_CUR_APP_LIST = "e";
	private final static String ACTION_COMMAND_LIST_ALL_APPS = "f";
	private final static String ACTION_COMMAND_HILIGHT = "g";
	private final static String ACTION_COMMAND_MARKER = "h";
	private final static String ACTION_COMMAND_CLEAR = "i";

	/**
	 * Image resources, loaded in addImageButtons and jbInit through getResourceAsStream on this
	 * class, so they are found relative to this class's package.
	 */
	private final static String PAUSE_IMAGE = "Pause.gif";
	private final static String CLICK_TO_SHARE_IMAGE = "ClickToShare.gif";
	private final static String SHOW_ALL_APPS_IMAGE = "share.gif";
	private final static String HIGHLIGHT_IMAGE = "Highlight.gif";
	private final static String MARKER_IMAGE = "Marker.gif";
	private final static String CLEAR_ANNOTATION_IMAGE = "ClearAll.gif";
	private final static String PAUSEPRESSED_IMAGE = "PausePressed.gif";

	private final static String PAUSE_TOOLTIP = "Pause";
	private final static String CLICK_TO_SHARE_TOOLTIP = "Click to Share";
	private final static String SHOW_ALL_APPS_TOOLTIP = "Show All Applications";
	private final static String HIGHLIGHT_TOOLTIP = "Highlight";
	private final static String MARKER_TOOLTIP = "Marker";
	private final static String CLEAR_ANNOTATION_TOOLTIP = "Clear All";
	private final static String RESUME_TOOLTIP = "Resume";

	/**
	 * setButtonPressed bevels buttons in this grey. EMPTY_BORDER is the 2-pixel border clearBorder
	 * uses to remove that look.
	 */
	private final static Color SELECTED_BUTTON_COLOR = new Color(170, 170, 170);
	private final static Border EMPTY_BORDER = new EmptyBorder(2, 2, 2, 2);

	/**
	 * Window id of the last application that native code reported as activated and that was found
	 * in m_ht_sdAppList. It stays 0 until such an activation arrives.
	 */
	private int m_lastActivatedWnd = 0;
	/**
	 * getServices sets m_bHost or m_bParticipant from the role string. If the role is null or
	 * matches neither role, both stay false.
	 */
	private boolean m_bHost = false;
	private boolean m_bParticipant = false;
	/**
	 * True while the highlight or marker tool is selected. The press handlers set it and
	 * endAnnotation clears it.
	 */
	private boolean m_bAnnotating = false;
	/**
	 * Set through enableRemoveURL. When it is true, unsharing a window also removes that window's
	 * URL from the sharedlet.
	 */
	private boolean m_bRemoveURL = false;
	private String m_role;

	// Hashtable of shared apps indexed by window IDs
	private Hashtable m_ht_sdAppList = new Hashtable();
	/**
	 * Replaced wholesale by listAllAppsPressed with whatever the native utilities report at that
	 * moment.
	 */
	private Hashtable m_ht_curAppList = new Hashtable();

	/**
	 * m_sharedletInfo and m_viewManager are filled lazily by getMyViewInfo the first time
	 * getMyView needs them.
	 */
	private SharedletInfo m_sharedletInfo;
	private SharedletViewManager m_viewManager;
	private SharedletManager m_sharedletManager;
	private SDSharedlet m_sdsharedlet;
	private User m_thisUser;

	private JavaViewRenderer m_renderer;
	private CapabilitiesManager m_capabilitiesManager;
	private SessionManager m_sessionManager;
	private LayoutService m_layoutService;
	// object used to talk to native code
	private SDWrapper m_sdWrapper;
	private NativeUtilsWrapper m_nativeUtils;
	private SDEventListenerThread m_eventListenerThread;

	// the presentation view
	private SDPresentationView m_presentationView;

	/**
	 * The SharedAppInfo the combo box last selected. appSelected compares against it by identity
	 * so that selecting the same entry again does nothing.
	 */
	private NativeUtilsWrapper.SharedAppInfo m_curAppInfo;

	/**
	 * Two icons for the pause/resume button. pressPauseResumeButton picks the resume icon while
	 * capture is paused and the pause icon while it runs.
	 */
	private ImageIcon m_pauseIcon, m_resumeIcon;

	// SD App Control UI Elements ...
	private JLabel m_sdAppListLabel = new JLabel("Shared Applications");
	private JComboBox m_cb_sdAppList = new JComboBox();
	private JButton m_pauseResumeButton = new JButton();
	private JButton m_clickToShareButton = new JButton();
	private JButton m_AllAppsButton = new JButton();
	private JButton m_HilightButton = new JButton();
	private JButton m_MarkerButton = new JButton();
	private JButton m_ClearAnnotButton = new JButton();

	private JPanel MainPanel;

	private JButton m_pressedButton;
	private SDCurAppsDialog m_curAppsDialog;

	// frame that contains the control view.
	private JFrame m_mainFrame;

	/**
	 * The order here matters: getServices must run before jbInit, because jbInit calls canAnnotate
	 * and canPresent, and both read m_capabilitiesManager.
	 */
	public SDControlView() {
		// Get the object used to talk to native code portion of this sharedlet
		log("Creating ControlView ...");

		m_sdWrapper = new SDWrapper(this);
		m_nativeUtils = new NativeUtilsWrapper();
		m_renderer = new JavaViewRenderer(this, this);

		getServices();
		jbInit();
	}

	// ----------------------	
	// Methods from SharedletView
	// ----------------------
	/**
	 * This method gets called right after the Control View is added to the GUI. The SharedletView could do its operations like
	 * getting a reference to the Host view etc. here to activate the View.
	 */
	public void activate() {
		// Reads the annotation capability once, so the native wrapper and the buttons below are
		// given the same value.
		boolean canAnnotate = canAnnotate();

		m_mainFrame = SDNativeRenderer.getMainFrame(this);
		log("activate: called  with Annotation set to [" + canAnnotate + "]");

		// A new dialog is created on every activation and disposed in deactivate.
		// listAllAppsPressed depends on it existing.
		m_curAppsDialog = new SDCurAppsDialog(m_sdWrapper, m_mainFrame);

		// The layout service may have failed to load earlier. Another lookup is tried here, and a
		// failure is only reflected in the field staying null.
		if (m_layoutService == null)
			getLayoutService();

		m_sdWrapper.enableAnnotation(canAnnotate);
		enableAnnotationButtons(canAnnotate);
	}

	/**
	 * this method gets called right before the Control View is removed from the GUI. The SharedletView could do its operations like
	 * setting a reference to the Host view etc. to null here to deactivate the View.
	 */
	public void deactivate() {
		log("deactivate: called ");

		// The null check covers deactivate being called before any activate.
		if (m_curAppsDialog != null)
			m_curAppsDialog.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Commands matching none of the constants fall through and are ignored.
		if (e.getActionCommand().equals(ACTION_COMMAND_RESUME)) {
			resumePressed();
		} else if (e.getActionCommand().equals(ACTION_COMMAND_PAUSE)) {
			pausePressed();
		} else if (e.getActionCommand().equals(ACTION_COMMAND_CLICK_TO_SHARE)) {
			clickToSharePressed();
		} else if (e.getActionCommand().equals(ACTION_COMMAND_SD_APP_LIST)) {
			appSelected();
		} else if (e.getActionCommand().equals(ACTION_COMMAND_LIST_ALL_APPS)) {
			listAllAppsPressed();
		} else if (e.getActionCommand().equals(ACTION_COMMAND_HILIGHT)) {
			hilightPressed();
		} else if (e.getActionCommand().equals(ACTION_COMMAND_MARKER)) {
			markerPressed();
		} else if (e.getActionCommand().equals(ACTION_COMMAND_CLEAR)) {
			clearPressed();
		}
	}

	/**
	 * Called when "Clear" button is clicked
	 */
	private void clearPressed() {
		log("Clear pressed ...");
		// Any highlight or marker tool is released before the wrapper clears the annotations, so
		// no annotation button is left looking pressed.
		endAnnotation();
		m_sdWrapper.clearAnnotations();
	}

	/**
	 * Called when "Resume" button is clicked
	 */
	private void resumePressed() {
		log("Resume pressed ...");
		// Re-enables the list label, the all-apps button and the pause button. Annotation is
		// re-enabled only if the capability still allows it, since pausePressed switched it off.
		enableSDButtons(true);
		enableAnnotationButtons(canAnnotate());
		m_pauseResumeButton.setToolTipText(PAUSE_TOOLTIP);
		pressPauseResumeButton(false);
		// The button's command is switched back so that the next press pauses again.
		m_pauseResumeButton.setActionCommand(ACTION_COMMAND_PAUSE);
		m_sdWrapper.pauseCapture(false);
	}

	/**
	 * Called when "Pause" button is clicked
	 */
	private void pausePressed() {
		log("Pause pressed ...");
		// The pause button itself stays enabled so the user can resume. Only the all-apps and
		// annotation buttons are switched off.
		pressPauseResumeButton(true);
		m_AllAppsButton.setEnabled(false);
		enableAnnotationButtons(false);
		m_pauseResumeButton.setToolTipText(RESUME_TOOLTIP);
		m_pauseResumeButton.setActionCommand(ACTION_COMMAND_RESUME);
		m_sdWrapper.pauseCapture(true);
	}

	private void pressPauseResumeButton(boolean press) {
		// Example: press=true shows the PausePressed image, meaning capture is paused and the
		// button now resumes; press=false shows the normal pause image.
		ImageIcon icon = press ? m_resumeIcon : m_pauseIcon;
		m_pauseResumeButton.setIcon(icon);
	}

	private void enableSDButtons(boolean enable) {
		m_sdAppListLabel.setEnabled(enable);
		m_AllAppsButton.setEnabled(enable);
		m_pauseResumeButton.setEnabled(enable);
	}

	/**
	 * shadow the button
	 * @param component
	 */
	private void setButtonPressed(JComponent component) {
		// getBackground on the next line returns the grey just set, so the bevel is derived from
		// it. With Color's 0.7 factor, brighter twice gives 170/0.7=242, then 345 capped to 255,
		// which is white. darker twice gives 170*0.7=119, then 83. The result is a lowered bevel
		// with a white highlight and a shadow of 83,83,83.
		component.setBackground(SELECTED_BUTTON_COLOR);
		Color background = component.getBackground();
		Color highlight = background.brighter().brighter();
		Color shadow = background.darker().darker();
		Border b = new BevelBorder(BevelBorder.LOWERED, highlight, background, shadow, background);

		component.setBorder(b);
	}

	/**
	 * Called when "Click to Share" button is clicked
	 */
	private void clickToSharePressed() {
		log("Click to Share pressed ...");
		// The selected flag stops repeated clicks from issuing another request. updateApplication
		// clears it when native code next reports a window event.
		if (m_clickToShareButton.isSelected() == false) {
			setButtonPressed(m_clickToShareButton);
			m_clickToShareButton.setSelected(true);
			m_sdWrapper.ClickToShare(0, SDWrapper.CTS_DEFAULT);
		}
	}

	/**
	 * Called when "List All Apps" button is clicked
	 */
	private void listAllAppsPressed() {
		log("List All Apps Pressed");

		// The table is replaced, not merged, so windows that have closed since the last press
		// disappear from the list.
		m_ht_curAppList = m_nativeUtils.getCurApps();
		Enumeration enumeration;
		int iCount = 0;

		enumeration = m_ht_curAppList.elements();
		// The values are counted first so the array below has exactly that length. An empty table
		// gives a zero-length array, and the dialog is shown with no entries.
		while (enumeration.hasMoreElements()) {
			enumeration.nextElement();
			++iCount;
		}
		log("Total #of current apps [" + iCount + "]");

		Object curApps[] = new Object[iCount];

		enumeration = m_ht_curAppList.elements();
		int i = 0;
		while (enumeration.hasMoreElements()) {
			// The array order is the Hashtable's enumeration order, which is not sorted or tied to
			// when the windows were added.
			curApps[i++] = enumeration.nextElement();
		}

		// m_curAppsDialog is created in activate, so this handler needs activate to have run.
		m_curAppsDialog.setLocation(calculateDialogPos());

		m_curAppsDialog.show(curApps);
	}

	private Point calculateDialogPos() {
		// The layout service is looked up here only as a gate. If it cannot be found, the dialog
		// goes to the screen origin.
		if (m_layoutService == null) {
			if ((getLayoutService() == false) || (m_mainFrame == null)) {
				log("######### calculateDialogPos: cannot get Layout Service ###########");
				return new Point(0, 0);
			}
		}

		Point pt1 = m_mainFrame.getLocationOnScreen();
		Point pt2 = new Point(0, 0);
		Point CentrePt = new Point(0, 0);

		log("######### calculateDialogPos: Got main frame Position [" + pt1 + "] ########");

		Dimension d = m_mainFrame.getSize();

		log("######### calculateDialogPos: Got main frame size [" + d + "] ########");

		// The centre works out to the frame's origin plus half its size. Example: a frame at
		// 100,50 of size 800x600 has its centre at 500,350, and a 300x200 dialog is then placed at
		// 350,250.
		pt2.x = pt1.x + d.width;
		pt2.y = pt1.y + d.height;

		CentrePt.x = pt1.x + (pt2.x - pt1.x) / 2;
		CentrePt.y = pt1.y + (pt2.y - pt1.y) / 2;

		Dimension dim = m_curAppsDialog.getDimension();

		return (new Point(CentrePt.x - (dim.width / 2), CentrePt.y - (dim.height / 2)));
	}

	private void appSelected() {

		NativeUtilsWrapper.SharedAppInfo appInfo = (NativeUtilsWrapper.SharedAppInfo) m_cb_sdAppList.getSelectedItem();

		// An identity check is used, not equals. The combo box holds the same objects stored in
		// m_ht_sdAppList, so choosing the already active entry sends nothing to native code.
		if ((appInfo == null) || (m_curAppInfo == appInfo))
			return;
		else {
			m_curAppInfo = appInfo;
			// Asks native code to activate the chosen window by its id. Native code is then
			// expected to report COMMAND_APP_ACTIVATED back through updateApplication.
			m_sdWrapper.ClickToShare(appInfo.getId(), SDWrapper.CTS_ACTIVATE);
		}
	}

	/**
	 * called when "Hilight" button is clicked
	 */
	private void hilightPressed() {
		log("Hilight pressed ...");
		if (m_HilightButton.isSelected() == false) {
			// Releases the marker, if it is pressed, before highlighting starts. Highlight and
			// marker are therefore never selected at the same time, and endAnnotation has at most
			// one button to release.
			endAnnotation();
			// The flag is set after endAnnotation, because endAnnotation clears it.
			m_bAnnotating = true;
			setButtonPressed(m_HilightButton);
			m_HilightButton.setSelected(true);

			log("Calling Hilight on SDWrapper ...");
			m_sdWrapper.hilight();
		}
	}

	/**
	 * Called when "Marker" button is clicked
	 */
	private void markerPressed() {
		log("Marker pressed ...");
		if (m_MarkerButton.isSelected() == false) {
			endAnnotation();
			m_bAnnotating = true;
			setButtonPressed(m_MarkerButton);
			m_MarkerButton.setSelected(true);
			m_sdWrapper.mark();
		}
	}

	void endAnnotation() {
		JButton pressedBut = null;

		// Highlight is checked first. Since the press handlers keep at most one of the two
		// selected, the order does not change the outcome.
		if (m_HilightButton.isSelected() == true)
			pressedBut = m_HilightButton;
		else if (m_MarkerButton.isSelected() == true)
			pressedBut = m_MarkerButton;

		if (pressedBut != null) {
			depressButton(pressedBut);
			pressedBut.setSelected(false);
			m_bAnnotating = false;
		}
	}

	private void depressButton(JComponent component) {
		// Restores the panel's own background, which undoes the grey set by setButtonPressed.
		component.setBackground(getBackground());
		clearBorder(component);
	}

	/**
	 * removes the pressed look of the component
	 * @param component
	 */
	final void clearBorder(JComponent component) {
		component.setBorder(EMPTY_BORDER);
	}

	public SharedletViewRenderer getRenderer(String MIMEType) {
		// Returns the Java renderer only for the presentation view's MIME type. For any other type
		// the caller gets null.
		if (MIMEType.equals(SDPresentationView.JAVA_RENDERER_MIME))
			return m_renderer;
		return null;
	}

	// ----------------------	
	// Methods from SessionListener
	// ----------------------

	public void userJoined(SessionEvent e) {
		User user = (User) e.getSource();

		log("New user joined [" + user.getFirstName() + "]");
	}

	public void userLeft(SessionEvent e) {
		User user = (User) e.getSource();

		log("User left [" + user.getFirstName() + "]");
	}

	// ----------------------
	// Other Public API  
	// ----------------------

	/**
	 * returns the MIME type of the sharedlet
	 */
	public String getSharedletMIME() {
		return SDSharedletInfo.g_sharedletMIME;
	}

	/**
	 * called when a capability of a remote user changes
	 */
	public void remoteCapabilityChanged(String capability, boolean enabled, UserID user) {
		log("Remote capability [" + capability + "] of user [" + user.getID() + "] is [" + enabled + "]");
	}

	/**
	 * called when one of this user's capabilities changes
	 */
	public void capabilityChanged(String capability, boolean enabled) {
		log("My '" + capability + "' is now " + enabled);

		// Each known capability is sent to its handler. The enabled flag is passed through
		// unchanged.
		if (capability.equals(SDSharedletInfo.CAP_INPUTCONTROL)) {
			enableInputControl(enabled);
		} else if (capability.equals(SDSharedletInfo.CAP_ANNOTATION)) {
			enableAnnotationCapability(enabled);
		} else if (capability.equals(SDSharedletInfo.CAP_PRESENTATION)) {
			enablePresentationCapability(enabled);
		} else {
			log("Capability changed to : Unknown : " + capability);
		}
	}

	/**
	 * called when role gets changed
	 */
	public void roleChanged(String newRole) {
		log("roleChanged: ==========> My Role changed to [" + newRole + "]");
		// If the field is still null, getPresentationView is called to fill it. The refresh
		// therefore runs on the view either way, and is skipped only when no view can be found.
		if ((m_presentationView != null) || (getPresentationView() != null))
			m_presentationView.refresh();
	}

	/**
	 * enables/disables the annotation buttons
	 * 
	 * @param enable
	 */
	void enableAnnotationButtons(boolean enable) {
		m_HilightButton.setEnabled(enable);
		m_MarkerButton.setEnabled(enable);
		m_ClearAnnotButton.setEnabled(enable);
	}

	/**
	 * enables annotation capability
	 */
	void enableAnnotationCapability(boolean enable) {
		boolean ret;

		log("calling enable Annotation on SDWrapper with [" + enable + "]");
		// The wrapper's result is only logged. The buttons below follow the requested state
		// whatever the native call returned.
		ret = m_sdWrapper.enableAnnotation(enable);
		log("enableAnnotation: returned : [" + ret + "]");

		enableAnnotationButtons(enable);
	}

	/**
	 * called from capabilityChanged to enable/disable Input Control Capability
	 */
	private void enableInputControl(boolean enable) {
		// The token is the atomic capability number from getToken, which ties this call to the
		// input-control capability.
		m_sdWrapper.EnableInputControl(enable, getToken(SDSharedletInfo.CAP_INPUTCONTROL));
	}

	/**
	 * called from capabilityChanged to enable/disable presentation capability
	 */
	private void enablePresentationCapability(boolean enable) {
		// Note: we first need to call listen/connect the new event thread and start this new thread
		// the State machine thread will then automatically enable/disable the event thread
		// start listening on the new thread ...

		if (enable == true) {
			// Gaining presentation makes the native side listen, and losing it makes the native
			// side connect. Both calls carry the presentation token.
			m_sdWrapper.listen(getToken(SDSharedletInfo.CAP_PRESENTATION));
		} else {
			m_sdWrapper.connect(getToken(SDSharedletInfo.CAP_PRESENTATION));
		}

		// getEventListenerThread fills m_eventListenerThread with the presentation view's current
		// thread, which each activation replaces, and returns true only when there is one.
		if (getEventListenerThread() == true) {
			m_eventListenerThread.startRFUThread(enable);
		}
		// Same lazy fill of m_presentationView as in roleChanged.
		if ((m_presentationView != null) || (getPresentationView() != null)) {
			log("!!!!!!!!!!!!!!!!!!!! seting presenter as [" + enable + "] !!!!!!!!!!!!!!!!!!!!!!!!");
			m_presentationView.setAsPresenter(enable);
		}
		// enable sd buttons
		enableSDButtons(enable);
	}

	/**
	 * setup GUI
	 */
	private void jbInit() {
		Dimension d = new Dimension(VIEW_WIDTH, VIEW_HEIGHT);
		setPreferredSize(d);

		// The control view holds one inner panel, which lays out the image buttons in its own
		// grid.
		this.setLayout(new GridBagLayout());

		MainPanel = new JPanel();
		MainPanel.setLayout(new GridBagLayout());
		addImageButtons(MainPanel);
		m_cb_sdAppList.setActionCommand(ACTION_COMMAND_SD_APP_LIST);

		// Insets are all zero, so constrain leaves the default insets.
		constrain(this, MainPanel, 1, 1, 5, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1.0d, 0.0d, 0, 0, 0, 0);

		// The starting enabled state comes from the current capabilities. Later capabilityChanged
		// calls adjust it.
		enableAnnotationButtons(canAnnotate());
		enableSDButtons(canPresent());
		// Loaded separately from the button setup so pressPauseResumeButton can swap between the
		// two icons. A load failure is logged and leaves the icon null.
		try {
			// Images load relative to this package.
			m_pauseIcon = new ImageIcon(StreamUtil.inputStreamToBytes(SDControlView.class.getResourceAsStream(PAUSE_IMAGE)));
			m_resumeIcon = new ImageIcon(StreamUtil.inputStreamToBytes(SDControlView.class.getResourceAsStream(PAUSEPRESSED_IMAGE)));
		} catch (Exception ex) {
			err("Error: loading button image icons: ", ex);
		}
	}

	private void addImageButtons(Container panel) {
		Dimension ButtonSize = new Dimension(24, 24);
		ImageIcon icon = null;
		// The five arrays line up by index: element i of each belongs to button i, and the loop
		// gives that button grid column i in row 1. Adding a button means adding an entry at the
		// same index in all five arrays.
		JButton[] buttons = { m_AllAppsButton, m_pauseResumeButton, m_HilightButton, m_MarkerButton, m_ClearAnnotButton };
		String[] defaultIcons = { SHOW_ALL_APPS_IMAGE, PAUSE_IMAGE, HIGHLIGHT_IMAGE, MARKER_IMAGE, CLEAR_ANNOTATION_IMAGE };
		String[] tooltips = { SHOW_ALL_APPS_TOOLTIP, PAUSE_TOOLTIP, HIGHLIGHT_TOOLTIP, MARKER_TOOLTIP, CLEAR_ANNOTATION_TOOLTIP };
		String[] actionCommands = { ACTION_COMMAND_LIST_ALL_APPS, ACTION_COMMAND_PAUSE, ACTION_COMMAND_HILIGHT, ACTION_COMMAND_MARKER,
				ACTION_COMMAND_CLEAR };

		try {
			// handles mouse rollover on the buttons
			MouseListener mouseListener = new MouseAdapter() {

				public void mouseEntered(MouseEvent e) {
					setButtonPressed((JButton) e.getSource());
				}

				public void mouseExited(MouseEvent e) {
					depressButton((JButton) e.getSource());
				}
			};
			// An IOException while reading any image ends the loop. The remaining buttons are then
			// neither configured nor added to the panel.
			for (int ButtonCount = 0; ButtonCount < buttons.length; ButtonCount++) {

				icon = new ImageIcon(StreamUtil.inputStreamToBytes(SDControlView.class.getResourceAsStream(defaultIcons[ButtonCount])));
				buttons[ButtonCount].setIcon(icon);
				clearBorder(buttons[ButtonCount]);
				buttons[ButtonCount].setFocusPainted(false);
				buttons[ButtonCount].setToolTipText(tooltips[ButtonCount]);
				buttons[ButtonCount].setActionCommand(actionCommands[ButtonCount]);
				buttons[ButtonCount].addActionListener(this);
				buttons[ButtonCount].addMouseListener(mouseListener);

				// Setting the maximum, minimum and preferred sizes all to 24 by 24 keeps each
				// button at that size under the grid layout.
				buttons[ButtonCount].setMaximumSize(ButtonSize);
				buttons[ButtonCount].setMinimumSize(ButtonSize);
				buttons[ButtonCount].setPreferredSize(ButtonSize);

				// Each button gets a 2-pixel top inset and is anchored south in its cell.
				constrain(panel, buttons[ButtonCount], ButtonCount, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.SOUTH, 0.0d, 1.0d, 2, 0, 0, 0);
			}
		} catch (IOException ex) {
			err("setButtonImages: Error", ex);
		}
	}

	/**
	 * returns if annotation capability is enabled
	 */
	boolean canAnnotate() {
		return m_capabilitiesManager.isCapable(SDSharedletInfo.g_sharedletMIME, SDSharedletInfo.CAP_ANNOTATION);
	}

	/**
	 * returns if presentation capability is enabled
	 */
	boolean canPresent() {
		return m_capabilitiesManager.isCapable(SDSharedletInfo.g_sharedletMIME, SDSharedletInfo.CAP_PRESENTATION);
	}

	/**
	 * utility routine to add components to panel using GridBagConstraints
	 */
	private void constrain(Container container, Component component, int grid_x, int grid_y, int grid_width, int grid_height, int fill, int anchor,
			double weight_x, double weight_y, int top, int left, int bottom, int right) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = grid_x;
		c.gridy = grid_y;
		c.gridwidth = grid_width;
		c.gridheight = grid_height;
		c.fill = fill;
		c.anchor = anchor;
		c.weightx = weight_x;
		c.weighty = weight_y;

		// Insets are replaced only when at least one value is non-zero. Otherwise
		// GridBagConstraints keeps its default zero insets.
		if ((top + bottom + left + right) > 0) {
			c.insets = new Insets(top, left, bottom, right);
		}
		((GridBagLayout) container.getLayout()).setConstraints(component, c);
		container.add(component);
	}

	/**
	 * called to get reference to the layout service
	 */
	private boolean getLayoutService() {
		try {
			Context ctx = ContextManager.getInitialContext();

			// Any lookup failure or class cast failure returns false and leaves m_layoutService
			// unchanged.
			m_layoutService = (LayoutService) ctx.lookup("services/LayoutService");

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	void enableRemoveURL(boolean enable) {
		m_bRemoveURL = enable;
	}

	int[] getSharedWnds() {
		Enumeration enumeration;
		// The array is sized from the table and filled from its keys, which are the Integer window
		// ids stored by updateApplication. The order follows the Hashtable's enumeration.
		int apps = m_ht_sdAppList.size();
		int[] ids = new int[apps];

		int iCount = 0;

		enumeration = m_ht_sdAppList.keys();
		while (enumeration.hasMoreElements()) {
			ids[iCount++] = ((Integer) enumeration.nextElement()).intValue();
		}

		return ids;
	}

	/**
	 * Called from native code hooks to add/remove applications A command of value 0 from native code indicates adding of app 1
	 * indicates app activation, 2 indicates app removal
	 */
	void updateApplication(int id, String strTitle, int command) {
		// Any window event from native code ends a pending click-to-share, so the button is
		// released before the command is handled.
		if (m_clickToShareButton.isSelected() == true) {
			log("depressing Click-To-Share button ...");
			depressButton(m_clickToShareButton);
			m_clickToShareButton.setSelected(false);
		}

		NativeUtilsWrapper.SharedAppInfo appInfo = null;
		Integer key = null;

		switch (command) {
		case SDWrapper.COMMAND_APP_SHARED:
			log("updateApplication: Adding application : " + strTitle);
			appInfo = new NativeUtilsWrapper.SharedAppInfo(id, strTitle);
			// A repeated id replaces the table entry, but a second item is still added to the
			// combo box.
			m_ht_sdAppList.put(new Integer(id), appInfo);
			// The listener is removed while the combo box is changed from code, because adding or
			// selecting an item fires an action event. Without this, appSelected would send an
			// activate request back to native code for a window native code has just reported.
			// Setting m_curAppInfo keeps appSelected's identity check in step.
			m_cb_sdAppList.removeActionListener(this);
			m_cb_sdAppList.addItem(appInfo);
			m_cb_sdAppList.setSelectedItem(appInfo);
			m_curAppInfo = appInfo;
			m_cb_sdAppList.addActionListener(this);
			break;
		case SDWrapper.COMMAND_APP_ACTIVATED:
			log("updateApplication: Activating application : " + strTitle);
			key = new Integer(id);
			appInfo = (NativeUtilsWrapper.SharedAppInfo) m_ht_sdAppList.get(key);
			// An unknown id is only logged. The selection and m_lastActivatedWnd stay as they
			// were.
			if (appInfo != null) {
				m_lastActivatedWnd = id;
				m_cb_sdAppList.removeActionListener(this);
				m_cb_sdAppList.setSelectedItem(appInfo);
				m_curAppInfo = appInfo;
				m_cb_sdAppList.addActionListener(this);
			} else
				log("updateApplication: Got invalid id from natie code while activating app [" + strTitle + "]");
			break;
		case SDWrapper.COMMAND_APP_UNSHARED:
			log("updateApplication: Removing application : " + strTitle);
			key = new Integer(id);
			// The URL is removed before the table lookup, so it happens even when the id is
			// unknown here.
			if (m_bRemoveURL == true) {
				m_sdsharedlet.removeURL(key);
			}
			appInfo = (NativeUtilsWrapper.SharedAppInfo) m_ht_sdAppList.get(key);
			if (appInfo != null) {
				m_ht_sdAppList.remove(key);
				m_cb_sdAppList.removeItem(appInfo);
			} else
				log("updateApplication: Got invalid id from natie code while removing app [" + strTitle + "]");
			break;
		// Closed and cancelled windows are only logged. The table and combo box are left
		// unchanged.
		case SDWrapper.COMMAND_APP_CLOSED:
			log("updateApplication: application closed: " + strTitle);
			break;
		case SDWrapper.COMMAND_APP_SHARECANCELED:
			log("updateApplication: application share cancelled: " + strTitle);
			break;
		default:
			log("updateApplication: updating application [" + strTitle + "]");
			log("Unknow command [" + command + "] while updating application ...");
		}
	}

	/** this method gets reference to service objects provided by the Framework Sharedlet */
	private boolean getServices() {
		try {
			Context ctx = ContextManager.getInitialContext();

			// The capability listener is registered before the remaining lookups. It therefore
			// stays registered even if a later step throws.
			m_capabilitiesManager = (CapabilitiesManager) ctx.lookup("services/CapabilitiesManager");
			m_capabilitiesManager.addCapabilityListener(this);
			m_role = m_capabilitiesManager.getRole(SDSharedletInfo.g_sharedletMIME);

			// A null role leaves both role flags false.
			if (m_role == null) {
				log("Could not get role from the Capabilities manager ...");
			} else {
				log("My role is [" + m_role + "]");
				if (m_role.equals(SDSharedletInfo.ROLE_HOST))
					m_bHost = true;
				else if (m_role.equals(SDSharedletInfo.ROLE_PARTICIPANT))
					m_bParticipant = true;
			}

			m_sharedletManager = (SharedletManager) ctx.lookup("services/SharedletManager");
			// The sharedlet is found by asking the manager for its info by MIME type, then for the
			// sharedlet built from that info. The result is cast to SDSharedlet.
			m_sdsharedlet = (SDSharedlet) m_sharedletManager.getSharedlet(m_sharedletManager.getInfo(SDSharedletInfo.g_sharedletMIME));
			m_sessionManager = (SessionManager) ctx.lookup("services/SessionManager");
			m_sessionManager.addSessionListener(this);
			m_thisUser = m_sessionManager.getMyUser();
			log("The current user is [" + m_thisUser.getFirstName() + "]");
			return true;
		} catch (Exception ex) {
			// Any exception stops the remaining lookups. Fields after the failing step stay null,
			// and false is returned.
			err("getServices: Error", ex);
		}
		return false;
	}

	SDWrapper getSDWrapper() {
		return m_sdWrapper;
	}

	Object getPresentationView() {
		try {
			// On failure the field keeps its previous value, which is what gets returned.
			m_presentationView = (SDPresentationView) getMyView("sd_presentation_view");
		} catch (Exception ex) {
			err("getPresentationView: Error: ", ex);
		}
		return m_presentationView;
	}

	int getLastActivatedWnd() {
		return m_lastActivatedWnd;
	}

	boolean getEventListenerThread() {
		// When no presentation view can be found, m_eventListenerThread keeps its earlier value,
		// and that value alone decides the result.
		if ((m_presentationView != null) || (getPresentationView() != null)) {
			m_eventListenerThread = m_presentationView.getEventListenerThread();
		}
		return (m_eventListenerThread != null);
	}

	/**
	 * called from various methods to get 1:presentation/1:input_control tokens
	 * 
	 * @param capability
	 * @return the atomic capability number
	 */
	long getToken(String capability) {
		// The cast needs the framework's default capabilities manager. Any other implementation
		// throws ClassCastException here.
		DefaultCapabilitiesManager defCapabilitiesManager = (DefaultCapabilitiesManager) m_capabilitiesManager;

		return defCapabilitiesManager.getAtomicCapabilityNumber(SDSharedletInfo.g_sharedletMIME, capability);
	}

	private boolean getMyViewInfo() throws Exception {
		Context ctx = ContextManager.getInitialContext();
		SharedletManager sharedletManager = (SharedletManager) ctx.lookup("services/SharedletManager");

		m_sharedletInfo = sharedletManager.getInfo(SDSharedletInfo.g_sharedletMIME);
		// A missing sharedlet info is reported as an exception. A missing view manager is reported
		// through the false return.
		if (m_sharedletInfo == null)
			throw new Exception("### getMyViewInfo: cannot get sharedlet info for [" + SDSharedletInfo.g_sharedletMIME + "]");

		m_viewManager = sharedletManager.getViewManager();

		return (m_viewManager != null);

	}

	SharedletView getMyView(String viewName) throws Exception {
		// Info and view manager are fetched once and reused by later calls.
		if ((m_sharedletInfo == null) || (m_viewManager == null)) {
			if (getMyViewInfo() == false) {
				log("==========>> 1 : " + m_sharedletInfo + ", " + m_viewManager + "<<======");
				return null;
			}
		}

		Vector views = m_sharedletInfo.getViewInfos();

		if (views == null)
			throw new Exception("### getMyView: cannot get views for [" + SDSharedletInfo.g_sharedletMIME + "]");

		SharedletViewInfo viewInfo = null;
		Enumeration enumeration;

		enumeration = views.elements();
		while (enumeration.hasMoreElements()) {
			SharedletViewInfo item = (SharedletViewInfo) enumeration.nextElement();
			// The first view info whose id equals viewName is used. A name with no match throws an
			// exception instead of returning null.
			if (item.getID().equals(viewName)) {
				viewInfo = item;
				break;
			}
		}

		if (viewInfo == null)
			throw new Exception("### getMyView: cannot get view named [" + viewName + "]");

		return m_viewManager.getView(viewInfo);
	}

	private void err(String ErrMsg, Exception ex) {
		// Both helpers tag every message with the same source name so this class's entries can be
		// filtered in the log.
		LogManager.err("SDSharedlet::SDControlView", ErrMsg, ex);
	}

	private void log(String msg) {
		LogManager.log("SDSharedlet::SDControlView", msg);
	}
}

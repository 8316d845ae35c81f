// Stand-in for the conferencing client's framework: the main window, which shows the views of this
// user's role one above the other; closing it ends the program.
package com.zenvotro.sharedlet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;

public class LayoutService {
	private final SharedletManager m_sharedletManager;
	private final CapabilitiesManager m_capabilitiesManager;
	private final SessionManager m_sessionManager;
	private final Vector m_activeViews = new Vector();
	private JFrame m_frame;

	public LayoutService(SharedletManager sharedletManager, CapabilitiesManager capabilitiesManager, SessionManager sessionManager) {
		m_sharedletManager = sharedletManager;
		m_capabilitiesManager = capabilitiesManager;
		m_sessionManager = sessionManager;
	}

	public void activateViews(String mime) throws Exception {
		if (m_frame == null) {
			m_frame = new JFrame("Conference - " + m_sessionManager.getMyUser().getFirstName());
			m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			m_frame.setSize(640, 480);
			// shown before the views go in: a native renderer follows its parent's place on the screen
			m_frame.setVisible(true);
		}
		SharedletInfo info = m_sharedletManager.getInfo(mime);
		Vector viewIDs = ((SharedletRCUtil) info).getRoleViews(m_capabilitiesManager.getRole(mime));
		Vector newViews = new Vector();
		for (int i = 0; i < viewIDs.size(); i++) {
			SharedletView view = m_sharedletManager.getViewManager().getView(findViewInfo(info, (String) viewIDs.elementAt(i)));
			if (!m_activeViews.contains(view)) {
				Component rendering = (Component) view.getRenderer("application/java").getRendering();
				m_frame.getContentPane().add(rendering, (i == 0) ? BorderLayout.NORTH : BorderLayout.CENTER);
				newViews.addElement(view);
			}
		}
		m_frame.validate();
		m_frame.setVisible(true);
		for (Enumeration e = newViews.elements(); e.hasMoreElements();) {
			SharedletView view = (SharedletView) e.nextElement();
			view.activate();
			m_activeViews.addElement(view);
		}
	}

	public void deactivateViews(String mime) {
		for (Enumeration e = m_activeViews.elements(); e.hasMoreElements();) {
			SharedletView view = (SharedletView) e.nextElement();
			view.deactivate();
			m_frame.getContentPane().remove((Component) view.getRenderer("application/java").getRendering());
		}
		m_activeViews.removeAllElements();
		m_frame.validate();
		m_frame.repaint();
	}

	private static SharedletViewInfo findViewInfo(SharedletInfo info, String id) {
		for (Enumeration e = info.getViewInfos().elements(); e.hasMoreElements();) {
			SharedletViewInfo viewInfo = (SharedletViewInfo) e.nextElement();
			if (viewInfo.getID().equals(id))
				return viewInfo;
		}
		throw new IllegalArgumentException("no view [" + id + "]");
	}
}

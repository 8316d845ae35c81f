// Stand-in for the conferencing client's framework: this user's role (zenvotro.role, Host by default) and
// the capabilities it holds, which the client's moderator changes through setCapable and setRole.
package com.zenvotro.sharedlet.framework;

import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletRCUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DefaultCapabilitiesManager implements CapabilitiesManager {
	private final SharedletManager m_sharedletManager;
	private final Vector m_listeners = new Vector();
	private final Hashtable m_roles = new Hashtable();
	private final Hashtable m_capabilities = new Hashtable();

	public DefaultCapabilitiesManager(SharedletManager sharedletManager) {
		m_sharedletManager = sharedletManager;
	}

	public void addCapabilityListener(CapabilityListener listener) {
		m_listeners.addElement(listener);
	}

	public synchronized String getRole(String mime) {
		String role = (String) m_roles.get(mime);
		if (role == null) {
			role = System.getProperty("zenvotro.role", "Host");
			takeRole(mime, role);
		}
		return role;
	}

	public synchronized boolean isCapable(String mime, String capability) {
		getRole(mime);
		return ((Vector) m_capabilities.get(mime)).contains(capability);
	}

	/** the 1-based position of the capability in the sharedlet's list, the same in every process */
	public int getAtomicCapabilityNumber(String mime, String capability) {
		return info(mime).getCapabilities().indexOf(capability) + 1;
	}

	public void setCapable(String mime, String capability, boolean enabled) {
		synchronized (this) {
			getRole(mime);
			Vector held = (Vector) m_capabilities.get(mime);
			held.remove(capability);
			if (enabled)
				held.addElement(capability);
		}
		for (Enumeration e = ((Vector) m_listeners.clone()).elements(); e.hasMoreElements();)
			((CapabilityListener) e.nextElement()).capabilityChanged(capability, enabled);
	}

	public void setRole(String mime, String role) {
		synchronized (this) {
			takeRole(mime, role);
		}
		for (Enumeration e = ((Vector) m_listeners.clone()).elements(); e.hasMoreElements();)
			((CapabilityListener) e.nextElement()).roleChanged(role);
	}

	private void takeRole(String mime, String role) {
		m_roles.put(mime, role);
		m_capabilities.put(mime, new Vector(info(mime).getRoleCapabilities(role)));
	}

	private SharedletRCUtil info(String mime) {
		return (SharedletRCUtil) m_sharedletManager.getInfo(mime);
	}
}

// Stand-in for the conferencing client's framework: the sharedlets of this process and their infos, loaded by class name (the sharedlet's + "Info").
package com.zenvotro.sharedlet;

import java.util.Hashtable;

public class SharedletManager {
	private final Hashtable m_infos = new Hashtable();
	private final Hashtable m_sharedlets = new Hashtable();
	private final SharedletViewManager m_viewManager = new SharedletViewManager();

	void register(String mime, DefaultSharedletImpl sharedlet) throws Exception {
		SharedletInfo info = (SharedletInfo) Class.forName(sharedlet.getClass().getName() + "Info").getDeclaredConstructor().newInstance();
		m_infos.put(mime, info);
		m_sharedlets.put(info, sharedlet);
	}

	public SharedletInfo getInfo(String mime) {
		return (SharedletInfo) m_infos.get(mime);
	}

	public DefaultSharedletImpl getSharedlet(SharedletInfo info) {
		return (DefaultSharedletImpl) m_sharedlets.get(info);
	}

	public SharedletViewManager getViewManager() {
		return m_viewManager;
	}
}

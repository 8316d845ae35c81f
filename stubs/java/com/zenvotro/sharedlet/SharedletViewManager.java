// Stand-in for the conferencing client's framework: makes each view on its first request and hands out the same one afterwards.
package com.zenvotro.sharedlet;

import java.util.Hashtable;

public class SharedletViewManager {
	private final Hashtable m_views = new Hashtable();

	public synchronized SharedletView getView(SharedletViewInfo info) throws Exception {
		SharedletView view = (SharedletView) m_views.get(info.getID());
		if (view == null) {
			// a view's constructor may ask for another view, so no map operation stays open around it
			view = (SharedletView) Class.forName(info.getClassName()).getDeclaredConstructor().newInstance();
			m_views.put(info.getID(), view);
		}
		return view;
	}
}

// Stand-in for the conferencing client's framework: keeps what a sharedlet info declares (its capabilities, moderatable
// elements, each role's capabilities and views) for the capabilities manager and the layout service.
package com.zenvotro.sharedlet;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SharedletRCUtil {
	private final Vector m_capabilities = new Vector();
	private final Hashtable m_moderatables = new Hashtable();
	private final Hashtable m_roleCapabilities = new Hashtable();
	private final Hashtable m_roleViews = new Hashtable();

	protected void setCapabilities(String capabilities) {
		m_capabilities.addAll(split(capabilities));
	}

	protected void setModeratable(String element, String capability) {
		m_moderatables.put(element, capability);
	}

	// the moderatable elements a role may moderate are the moderator's business, not kept here
	protected void setRole(String role, String capabilities, String views, String moderatables) {
		m_roleCapabilities.put(role, split(capabilities));
		m_roleViews.put(role, split(views));
	}

	public Vector getCapabilities() {
		return m_capabilities;
	}

	/** moderatable element (as the moderator shows it) to its capability */
	public Hashtable getModeratables() {
		return m_moderatables;
	}

	public Vector getRoleCapabilities(String role) {
		Vector capabilities = (Vector) m_roleCapabilities.get(role);
		return (capabilities == null) ? new Vector() : capabilities;
	}

	public Vector getRoleViews(String role) {
		Vector views = (Vector) m_roleViews.get(role);
		return (views == null) ? new Vector() : views;
	}

	private static Vector split(String list) {
		Vector items = new Vector();
		for (StringTokenizer tok = new StringTokenizer(list, ","); tok.hasMoreTokens();)
			items.addElement(tok.nextToken());
		return items;
	}
}

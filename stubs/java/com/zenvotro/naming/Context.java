// Stand-in for the conferencing client's naming service: the services of this process by name.
package com.zenvotro.naming;

import java.util.Hashtable;

public class Context {
	private final Hashtable m_bindings = new Hashtable();

	void bind(String name, Object service) {
		m_bindings.put(name, service);
	}

	public Object lookup(String name) {
		Object service = m_bindings.get(name);
		if (service == null)
			throw new IllegalArgumentException("nothing is bound under [" + name + "]");
		return service;
	}
}

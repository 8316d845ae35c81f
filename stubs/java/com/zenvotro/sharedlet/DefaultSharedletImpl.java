// Stand-in for the conferencing client's framework: a new sharedlet registers itself with the SharedletManager.
package com.zenvotro.sharedlet;

import com.zenvotro.naming.ContextManager;
import com.zenvotro.util.misc.LogManager;

public class DefaultSharedletImpl {
	public DefaultSharedletImpl(String mime) {
		try {
			((SharedletManager) ContextManager.getInitialContext().lookup("services/SharedletManager")).register(mime, this);
		} catch (Exception ex) {
			LogManager.err("DefaultSharedletImpl", "cannot register the sharedlet for [" + mime + "]", ex);
		}
	}
}

// Stand-in for the conferencing client's naming service: one Context a process, holding the client's services.
package com.zenvotro.naming;

import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.framework.DefaultCapabilitiesManager;

public class ContextManager {
	private static Context s_context;

	public static synchronized Context getInitialContext() {
		if (s_context == null) {
			SharedletManager sharedletManager = new SharedletManager();
			DefaultCapabilitiesManager capabilitiesManager = new DefaultCapabilitiesManager(sharedletManager);
			SessionManager sessionManager = new SessionManager();

			s_context = new Context();
			s_context.bind("services/SharedletManager", sharedletManager);
			s_context.bind("services/CapabilitiesManager", capabilitiesManager);
			s_context.bind("services/SessionManager", sessionManager);
			s_context.bind("services/LayoutService", new LayoutService(sharedletManager, capabilitiesManager, sessionManager));
			s_context.bind("services/CommunicationService", new CommunicationService(sessionManager));
		}
		return s_context;
	}
}

// Stand-in for the conferencing client's start: it does the client's part for this sharedlet. With files
// on the command line it loads each as a document (a presenter sharing them); with none it shows the
// sharedlet's views (a participant joining).
package com.zenvotro.client;

import com.zenvotro.naming.ContextManager;
import com.zenvotro.sdsharedlet.SDSharedlet;
import com.zenvotro.sdsharedlet.SDSharedletInfo;
import com.zenvotro.sharedlet.LayoutService;

import java.io.File;

public class ConferenceClient {
	public static void main(String[] args) throws Exception {
		SDSharedlet sharedlet = new SDSharedlet();
		if (args.length == 0)
			((LayoutService) ContextManager.getInitialContext().lookup("services/LayoutService")).activateViews(SDSharedletInfo.g_sharedletMIME);
		for (String path : args)
			sharedlet.loadDocument(new File(path).toURI().toURL());
	}
}

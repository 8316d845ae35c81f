// Stand-in for the conferencing client's framework: a view that the layout service shows.
package com.zenvotro.sharedlet;

public interface SharedletView {
	void activate();

	void deactivate();

	SharedletViewRenderer getRenderer(String MIMEType);
}

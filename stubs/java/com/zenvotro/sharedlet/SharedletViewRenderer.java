// Stand-in for the conferencing client's framework: what a view puts on the screen.
package com.zenvotro.sharedlet;

public interface SharedletViewRenderer {
	Object getRendering();
}

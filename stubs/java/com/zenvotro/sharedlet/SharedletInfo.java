// Stand-in for the conferencing client's framework: what a sharedlet declares.
package com.zenvotro.sharedlet;

import java.util.Vector;

public interface SharedletInfo {
	Vector getViewInfos();
}

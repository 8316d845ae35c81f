// Stand-in for the conferencing client's framework: the ID and the class of a view.
package com.zenvotro.sharedlet;

public interface SharedletViewInfo {
	String getID();

	String getClassName();
}

// Stand-in for the conferencing client's framework: this user's role and capabilities a sharedlet.
package com.zenvotro.sharedlet;

public interface CapabilitiesManager {
	void addCapabilityListener(CapabilityListener listener);

	String getRole(String mime);

	boolean isCapable(String mime, String capability);
}

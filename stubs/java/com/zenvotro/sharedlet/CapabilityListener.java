// Stand-in for the conferencing client's framework: told when the moderator changes this user's capabilities or role.
package com.zenvotro.sharedlet;

public interface CapabilityListener {
	void capabilityChanged(String capability, boolean enabled);

	void roleChanged(String newRole);
}

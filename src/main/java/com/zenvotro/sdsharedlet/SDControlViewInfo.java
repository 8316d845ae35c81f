package com.zenvotro.sdsharedlet;

import com.zenvotro.sharedlet.SharedletViewInfo;

/**
 * Describes the control view; SDSharedlet.getMyView and the role's views find it by the ID
 * "Shared Display".
 */
public class SDControlViewInfo implements SharedletViewInfo
{
	public String getID()
	{
		return "Shared Display";
	}

	/**
	 * The test compares this string with SDControlView.class.getName(), so a rename must change it
	 * too.
	 */
	public String getClassName()
	{
		return "com.zenvotro.sdsharedlet.SDControlView";
	}
}

package com.zenvotro.sdsharedlet;

import com.zenvotro.sharedlet.SharedletViewInfo;

/**
 * Describes the presentation view; the control view and the role's views find it by the ID
 * "sd_presentation_view".
 */
public class SDPresentationViewInfo implements SharedletViewInfo
{
	/**
	 * Matched by string; getRoleViews lists it for both roles, second after the control view.
	 */
	public String getID()
	{
		return "sd_presentation_view";
	}

	public String getClassName()
	{
		return "com.zenvotro.sdsharedlet.SDPresentationView";
	}
}

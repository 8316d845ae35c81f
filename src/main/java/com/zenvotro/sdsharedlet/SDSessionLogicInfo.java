package com.zenvotro.sdsharedlet;

/**
 * The session logic entry that SDSharedletInfo.getLogicInfos lists; the sharedlet's session work is
 * done by SDPresentationView, so nothing more is declared here.
 */
public class SDSessionLogicInfo
{
}

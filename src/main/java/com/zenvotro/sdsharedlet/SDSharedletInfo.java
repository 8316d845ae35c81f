package com.zenvotro.sdsharedlet;

import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletRCUtil;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Contains the specific Information for this Sharedlet
 * Shared Display Sharedlet
 *
 */
public class SDSharedletInfo extends SharedletRCUtil implements SharedletInfo
{
    public final static String g_sharedletMIME = "application/x-sharedlet-sd";
    /**
     * The "1:" prefix marks these capabilities differently from CAP_ANNOTATION; the strings are
     * passed unchanged to setCapabilities, setModeratable and setRole.
     */
    public final static String CAP_INPUTCONTROL         = "1:input_control";
    public final static String CAP_ANNOTATION           = "annotation";
    public final static String CAP_PRESENTATION         = "1:presentation";
    public final static String ME_INPUTCONTROL          = "Input Control";
    public final static String ME_ANNOTATION            = "Annotation";
    public final static String ME_PRESENTATION          = "Presentation";
    public final static String ROLE_HOST                = "Host";
    public final static String ROLE_PARTICIPANT         = "Participant";

    /**
     * Marker string sent to ask for a full screen update.
     */
    public final static String REQUEST_FULL_UPDATE      = "<RUF>";

    private Vector myViewInfo;
    private Vector m_logicInfos;
    private Vector myCapabilities;
    private NativeUtilsWrapper m_nativeUtilsWrapper;
    private static String[] supportedDataTypes = {g_sharedletMIME};


    public SDSharedletInfo()
    {
        myViewInfo = new Vector();
    	// The views are listed in a fixed order; SDSharedlet.getMyView finds the control view by
    	// the ID "Shared Display".
    	myViewInfo.addElement(new SDControlViewInfo());
        myViewInfo.addElement(new SDPresentationViewInfo());

        m_logicInfos = new Vector();
        m_logicInfos.addElement(new SDSessionLogicInfo());

        m_nativeUtilsWrapper = new NativeUtilsWrapper();

        myCapabilities = new Vector();

        // Set the Role for Host and Participants
        String strRole = CAP_INPUTCONTROL + "," + CAP_ANNOTATION + "," + CAP_PRESENTATION;
        setCapabilities(strRole);

        // Set the Moderatable for InputControl and Annotation
        setModeratable(ME_INPUTCONTROL, CAP_INPUTCONTROL);
        setModeratable(ME_ANNOTATION, CAP_ANNOTATION);

        // Set the Role for Host and Participants
        strRole = ME_INPUTCONTROL + "," + ME_ANNOTATION;
        // These names must match the view IDs so that both roles receive both views.
        String strMyViews = "Shared Display" + "," + "sd_presentation_view";

        setRole(ROLE_HOST, CAP_INPUTCONTROL + "," + CAP_ANNOTATION + "," + CAP_PRESENTATION, strMyViews, strRole);
        // Participants get the same views and moderatable elements as the host but no
        // capabilities.
        setRole(ROLE_PARTICIPANT, "", strMyViews, strRole);
	}

    public String getDescription()      // should be something meaningful
    {
        return "Shared Display Sharedlet";
    }

    public String getMIMEType()
    {
        return g_sharedletMIME;
    }

    public String[] getSupportedDataTypes()
    {
        return supportedDataTypes;
    }

    public double getVersion()
    {
        return 1.0;
    }

    public Vector getLogicInfos()      // May be we should return an array instead of Vector.
    {
        // return the SessionLogicInfo
        return m_logicInfos;
    }

    public Vector getViewInfos()       // May be we should return an array instead of Vector.
    {
        // return my views
        return myViewInfo;
    }

	public String[] getSupportedDocumentTypes()
   {
      String strTypes = m_nativeUtilsWrapper.getAllSupportedFileTypes();

      String strAllTypes[] = getTypesArray(strTypes);

      return strAllTypes;
   }

   /**
    * Splits on '.', so ".doc.txt" gives {"doc", "txt"}; consecutive or leading dots produce no
    * empty entries, and an empty string gives an empty array.
    */
   private String[] getTypesArray(String strTypes)
   {
      // step 1 : create a string tokenizer
      StringTokenizer strtok = new StringTokenizer(strTypes, ".");

      // step 2 : find out how many tokens are there
      int iCountTypes = strtok.countTokens();

      // step 3 : create an array of those many strings
      String[] strTypesArray = new String[iCountTypes];

      // step 4 : store the types in the array
      for(int iCount = 0 ; iCount < iCountTypes ; iCount ++)
      {
         strTypesArray[iCount] = strtok.nextToken();
      }

      return strTypesArray;
   }

   private void err(String ErrMsg, Exception ex)
   {
      LogManager.err("SDSharedlet::SDSharedletInfo", ErrMsg, ex);
   }

   private void log(String msg)
   {
      LogManager.log("SDSharedlet::SDSharedletInfo", msg);
   }

}

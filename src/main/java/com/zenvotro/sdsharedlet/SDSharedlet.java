package com.zenvotro.sdsharedlet;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

/* Class SDSharedlet
 * This is the centre stage of the 'Distributed
 * Shared Display' Show.
 */
public class SDSharedlet extends DefaultSharedletImpl
{
	////////////////////////////////////////////////////////////////
	//     					DATA MEMBERS							  //
	///////////////////////////////////////////////////////////////
	private SharedletInfo 		m_sharedletInfo;
	private SharedletViewManager 	m_viewManager;
	private LayoutService 		m_layoutService;

	// stores all the currently shared app URLs with their respective HWNDs
	private Hashtable 			m_ht_curURLs;

	private SDWrapper				m_sdWrapper;
	private SDControlView 			m_controlView;
	private NativeUtilsWrapper m_nativeUtilsWrapper;

	/**
	 * Shared by all instances so the lost-connection dialog is shown at most once until another
	 * SDSharedlet is constructed.
	 */
	private static boolean 		m_bAlreadyDisplayed;

	////////////////////////////////////////////////////////////////
	//     					CONSTRUCTOR							  //
	///////////////////////////////////////////////////////////////
	public SDSharedlet()
	{
		// step 1 : super of super
		super(SDSharedletInfo.g_sharedletMIME);

		// step 2 : init data members
		m_ht_curURLs = new Hashtable();

		log("Creating SDSharedlet ...");

		    // step 2.1 : initialize the native utils obj
        m_nativeUtilsWrapper = new NativeUtilsWrapper();

		// step 3 : create sdWrapper
		m_sdWrapper = new SDWrapper(); 
		// The flag is static, so every new instance resets it and lets the lost-connection dialog
		// in handleDisconnected appear again.
		m_bAlreadyDisplayed = false;
	}

	/**
	 * Opens a local file and shares its window. A file already in m_ht_curURLs is reactivated, not
	 * launched again. A non-file URL or a missing file shows an error dialog and returns.
	 */
	public void loadDocument(URL url)
	{
		int hwnd = 0;
		String strUrl = null;
		boolean bIsURL = false;

		log("loadDocument: called with [" + url + "]");

		// step 1 : load the correct version of the views
		try
		{
			// A failure here is only logged, so the document is still launched even when the views
			// could not be activated.
			loadSDSharedletViews();

			// step 1.1 : get the controlview the first time ..
			getControlView();
		}
		catch(Exception ex)
		{
			err("Error while loading SDSharedlet views", ex);
		}

		// step 2 : extract the file name
		String strFile = getActualFile(url);
		if(strFile == null)
		{
			return;
		}

		File file = new File(strFile);
		if(!file.exists())
		{
			err("loadDocument: file doesn't exists [" + strFile + "]", 
				new Exception());
			errMsg("File doesn't exist ...");
			return;
		}

		// step 3.1 : get the url from the file
		if(strFile.endsWith(".url"))
		{
			// For a ".url" file strUrl becomes the link inside the file, or "" if none is found,
			// but the ".url" file itself is what gets launched.
			strUrl = getActualURL(file);
			bIsURL = true;
		}
		else
		{
			strUrl = url.toString();
		}

		log("loadDocument: loading [" + strUrl + "]");

		// step 3.2 : see if the url is already currently loaded
		//	if so, then do nothing and return
		if(!bIsURL)
		{
			Integer key;
			String val;

			// Linear scan by value, since the table is keyed by window handle, not by URL.
			for(Enumeration e = m_ht_curURLs.keys(); e.hasMoreElements() ; ) 
        {
				key = (Integer)e.nextElement();
				val = (String)m_ht_curURLs.get(key);

				log("Key [" + key + "] Val [" + val + "]");

				// see if the url is same ..
				if(val.equals(strUrl))
				{
					// URL already loaded ... don't load again ..
					log("loadDocument: document already loaded : [" + strUrl + "]");

					// reactivate the app ..
					m_sdWrapper.ClickToShare(key.intValue(), 
						SDWrapper.CTS_ACTIVATE);

					return;
				}
			}
		}

		log("loadDocument: calling launch with : " + strFile);

		// step 3.3 : load the file and start sharing ...
		hwnd = m_nativeUtilsWrapper.launch(strFile);
		// Zero means the launch gave no window handle; nothing is shared or recorded, and no error
		// dialog is shown.
		if(hwnd == 0)
		{
			log("##########################################");
			log("loadDocument: Could not get new window handle ...");
			log("##########################################");
		}
		else if(hwnd < 0)
		{
			// error ...
			err("loadDocument: cannot launch the file", new Exception());

			String ErrMsgs[] = {"Cannot launch the file ...",
									  "No supported application for this file found ..."
									 };
			errMsg(ErrMsgs);

			return;
		}
		else
		{
			// step 3.3.1 : store the file and hwnd in the hashtable ...
			log("loadDocument: launch successful : window handle [" + hwnd + "]");

			// The document is recorded only after sharing succeeds, so a failed share is launched
			// again on the next call.
			if(m_sdWrapper.ClickToShare(hwnd, SDWrapper.CTS_SHARE) == true)
			{
				if(!bIsURL)
				{
					m_ht_curURLs.put(new Integer(hwnd), strUrl);
				}
			}
			else
			{
				// cannot share ...
				log("loadDocument: could not share the new doc ...");
			}
		}
	}

	// step : get actual URL from a ".url" file
	String getActualURL(File file)
	{
		// Returns the value of the first property whose name matches "URL" in any case; returns ""
		// when none matches or reading fails.
		String strUrl;
		Properties props = new Properties();
		FileInputStream fis = null;

		try 
		{
			// load the file in a input stream
			fis = new FileInputStream(file);

			// try to load the properties from the input stream
			props.load(fis);

			// try to get the property
			for(Enumeration e = props.propertyNames(); e.hasMoreElements() ; ) 
			{
				String strPropName = (String)e.nextElement();

				if(strPropName.equalsIgnoreCase("URL"))
				{
					// we have the property
					// step 1 : get the url
					strUrl = props.getProperty(strPropName);

					// step 2 : return the url ..
					return strUrl;
				}
			}
		}
		catch(IOException ioe) 
		{
			err("getActualURL: Error", ioe);
		} 
		finally 
		{
			try
        	{
            	if(fis != null)
            	{
                	fis.close();
            	}
        	}
        	catch(Exception ex)
        	{
            	err("Cannot close file : " + file, ex);
        	}
		}

		// step : default return ...
		return "";
	}


	// remove a url from the hashtable
	void removeURL(Integer Key)
	{
		// The key must be an Integer equal to the window handle stored by loadDocument, or nothing
		// is removed.
		m_ht_curURLs.remove(Key);
	}

	// step 10 : to get the latest LayoutService
	private boolean getLayoutService()
	{
		// Any lookup failure gives false and leaves m_layoutService unchanged.
		try
		{
			//  get initial context , using the naming service
			Context ctx = ContextManager.getInitialContext();

			m_layoutService = (LayoutService) ctx.lookup("services/LayoutService");
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	// step 12 : load the Sharedlet views (views not yet activated)
	void loadSDSharedletViews() throws Exception
	{
		String strMime = SDSharedletInfo.g_sharedletMIME;

		// activate the views (retrieve if already
		//		activated)
		if((m_layoutService == null) && (getLayoutService() == false))
		{
			log("################################");
			log("loadSDSharedletViews: Could not get the LayoutService ...");
			log("################################");
		}
		else
		{
			// get the views using the data manager
			log(">>>>>>>>>>>> activating Sharedlet views <<<<<<<<<<<<<");
        	m_layoutService.activateViews(strMime);
		}
	}

	private void getControlView() throws Exception
	{
		m_controlView = (SDControlView) getMyView("Shared Display");
	}

	// step : get the path and actual file name from a URL object
	private String getActualFile(URL url)
	{
		String strScheme = url.getProtocol();
		String strFile = url.getFile();

		// get the directory seperator ...
     	String fileSeparator = System.getProperty("file.separator");

		// replace the '/' by the correct file seperator
		strFile = strFile.replace('/', fileSeparator.charAt(0));

		// step : chk whether the scheme is "file"
		if(strScheme.equalsIgnoreCase("file"))
		{
			// get the host , as the drive name
			String strDriveName = url.getHost();
			if(strDriveName.equals(""))
			{
				// return with the actual file name
				return strFile;
			}
			else
			{
				return strDriveName.charAt(0) + ":" + strFile;
			}
		}
		else
		{
			// error
			err("getActualFile: not a file url ...", new Exception());

			String ErrMsgs[] = {"Cannot open the URL :", url.toString()};
			errMsg(ErrMsgs);

			return null;
		}
	}

	// step 13 : get the SharedletInfo for My SharedletMIME
	private boolean getMyViewInfo() throws Exception
	{

		// get reference to SharedletManager Service
		Context ctx = ContextManager.getInitialContext();

		SharedletManager sharedletManager = (SharedletManager)ctx.lookup("services/SharedletManager");

		m_sharedletInfo = sharedletManager.getInfo(
											SDSharedletInfo.g_sharedletMIME);
		if (m_sharedletInfo == null)
			throw new Exception("### getMyViewInfo: cannot get sharedlet info " +
									  "for [" + SDSharedletInfo.g_sharedletMIME + "]");

		m_viewManager = sharedletManager.getViewManager();
		if (m_viewManager == null)
			return false;

		return true;
	}

	// step 14 : get my view with the given ID
	SharedletView getMyView(String strViewID) throws Exception
	{
		// get my view info for my sharedlet MIME type
		if((m_sharedletInfo == null) || (m_viewManager == null))
	   {
           if(getMyViewInfo() == false)
		   {
				log("==========>> 1 : " + m_sharedletInfo + ", " + 
					m_viewManager + "<<======");
      		return null;
		   }
	   }

		Vector Views = m_sharedletInfo.getViewInfos();

		if (Views == null)
		{
			throw new Exception("### getMyView: cannot get views for [" + 
								 SDSharedletInfo.g_sharedletMIME + "]");
		}

		SharedletViewInfo info = null;
		Enumeration e = Views.elements();
		while (e.hasMoreElements())
		{
			SharedletViewInfo tmpInfo = (SharedletViewInfo)e.nextElement();
			// The first view whose ID matches exactly is used.
			if (tmpInfo.getID().equals(strViewID))
			{
				info = tmpInfo;
				break;
			}
		}

		if (info == null)
		{
			throw new Exception("### getMyView: cannot get view named [" + 
				strViewID + "]");
		}

		return m_viewManager.getView(info);
	}

	public static void main (String[] args) throws Exception
  	{
		String strFile1 = "file://C:/jdoe/tmp/a.url";
		String strFile2 = "file://C:/jdoe/tmp/b.url";

		SDSharedlet ns = new SDSharedlet();
		try
		{
			ns.loadDocument(new URL(strFile1));
			Thread.sleep(5000);
			
			log("------------------ Now loading File 2 ---------------");
			
			ns.loadDocument(new URL(strFile2));
		}
		catch(Exception e)
		{
			ns.err("main: Error", e);
		}
	}

	//////////////////////////////////////////////
	//			Static functions			 		  //
	//////////////////////////////////////////////
	// Error functions ..
	// handleDisconnected
	static void handleDisconnected()
	{
		// Only the first disconnect shows a dialog; later calls do nothing.
		if(m_bAlreadyDisplayed == false)
		{
			m_bAlreadyDisplayed = true;

			String ErrMsg[] = {"The connection with the Server is lost", 
									 "Please restart the Application and Try again ..."};
			errMsg(ErrMsg);
		}
	}

	/**
	 * Takes an Object so either one string or an array of lines can be passed; each array element
	 * is shown on its own line.
	 */
	static void errMsg(Object ErrMsg)
   {
      JOptionPane.showMessageDialog(null, ErrMsg, "Error", JOptionPane.ERROR_MESSAGE);
   }

	private void err(String ErrMsg, Exception ex)
   {
      LogManager.err("SDSharedlet::SDSharedlet", ErrMsg, ex);
   }

   private static void log(String msg)
   {
      LogManager.log("SDSharedlet::SDSharedlet", msg);
   }
}

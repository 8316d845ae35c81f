/*
 * Presents a native window, driven through SDWrapper, as an AWT Component so it can be placed in a
 * Swing container like any other widget. Move, resize and show requests go to
 * SDWrapper.SetPosition, passing -1 for the fields a call does not set, while geometry queries
 * decode little-endian ints from the latest event byte buffer handed in by setWindowEvent or
 * setComponentEvent. addNotify finds the top-level JFrame, passes its title to the native side and
 * attaches listeners to that frame and every ancestor so the native window follows moves,
 * activation and iconifying; removeNotify detaches them again. The constructor also looks up the
 * "Shared Display" view through the naming context and SharedletManager.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.NativeRenderer;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;

public class SDNativeRenderer extends Component implements NativeRenderer {
    /**
     * Bridge to the native window; every move, resize and visibility request in this class goes
     * through it.
     */
    private SDWrapper m_sdWrapper;
    private SDControlView m_controlView;
    /**
     * Reused by getLocation, so callers receive the same Point each time and it is overwritten by
     * the next call.
     */
    private Point m_pt = new Point();
    /**
     * Reused by getDimension in the same way as m_pt.
     */
    private Dimension m_dim = new Dimension();
    /**
     * Listeners recorded by the add/remove overrides below instead of AWT's own listener list.
     */
    private Vector m_compListeners = new Vector();
    private Vector m_wndListeners = new Vector();

    private SharedletViewManager m_viewManager;
    private SharedletInfo m_sharedletInfo;

    /**
     * Direct container; its on-screen location is where the native window is placed. Set in
     * addNotify, or lazily in setBounds.
     */
    Container m_parent;
    /**
     * Top-level frame found by getMainFrame in addNotify; null until then.
     */
    private JFrame m_mainFrame;
    private ComponentListener m_mainFrameCompListener, m_parentsCompListener;
    private WindowListener m_wndListener;

    /**
     * Latest native event payload; bytes 14, 18, 22 and 26 hold left, top, right and bottom as
     * 4-byte little-endian ints.
     */
    private byte [] m_eventData;

    /** -------------------------------------------------------------------
     *  Description :   Constructor: Initializes the member data   
     *  ------------------------------------------------------------------- */
    public SDNativeRenderer ( SDWrapper sdWrapper  ) {
		
		m_sdWrapper = sdWrapper;

        // Zero-filled until the first event arrives, so getLocation and getDimension return 0
        // before then; offsets up to 29 fit in 80 bytes.
        m_eventData = new byte [ 80 ];

		// A null wrapper is only logged; construction continues.
		if ( m_sdWrapper == null )  {
			log ( "### SDNativeRenderer: could not get the SDWrapper ") ;
		}

        // The result is ignored: on failure the error is logged and m_controlView stays null.
        getControlView ();
    }

    /** -------------------------------------------------------------------
     *  Description :   moves the native window to a new location. 
     *  Arguments	-   new position of the window 
     *  ------------------------------------------------------------------- */
    public void setLocation ( Point pt ) {
        // The last argument is the visibility flag (setVisible passes it through), so moving also
        // shows the window.
        m_sdWrapper.SetPosition ( pt.x, pt.y, -1, -1, true );
    }


    /** -------------------------------------------------------------------
     *  Description :   resizes the native window to a new size. 
     *  Arguments	-   new dimension of the window
     *  ------------------------------------------------------------------- */
    public void setDimension ( Dimension dim ) {
        // Width and height only; -1 for x and y, and the window is shown as well.
        m_sdWrapper.SetPosition ( -1, -1, dim.width, dim.height, true );
    }

    /** -------------------------------------------------------------------
     *  Description :   shows or hides the native window 
     *  ------------------------------------------------------------------- */
	public void setVisible ( boolean visible )  {
        // All four geometry values are -1, so only visibility changes; a false return is logged,
        // not thrown.
        if ( !m_sdWrapper.SetPosition ( -1, -1, -1, -1, visible )  ) {
			log ( "!!!!!!!!!!!!!!!! SetVisible failed !!!!!!!!!!!!!!!!!" );
        }
        
    }

    public void addComponentListener(ComponentListener l) {
        m_compListeners.addElement(l);
    }

    public void removeComponentListener(ComponentListener l) {
        m_compListeners.removeElement(l);
    }


    public void addWindowListener(WindowListener l) {
        m_wndListeners.addElement(l);
    }

    public void removeWindowListener(WindowListener l) {
        m_wndListeners.removeElement(l);
    }

    /**
     * The component itself is the rendering that callers add to their containers.
     */
    public Object getRendering() {
        return this;
    }

    /** -------------------------------------------------------------------
     *  Description :   returns the location of the window 
	 *  Returns		:   coordinates in Point
     *  ------------------------------------------------------------------- */
    public Point getLocation() {
        // Example: bytes 14..17 = 0x10, 0x01, 0x00, 0x00 give x = 0x0110 = 272.
        m_pt.x = byteArrToInt(m_eventData, 14);
        m_pt.y = byteArrToInt(m_eventData, 18);
        return m_pt;
    }

    /** -------------------------------------------------------------------
     *  Description :   returns the dimension of the window 
	 *  Returns		:   dimension of the window 
     *  ------------------------------------------------------------------- */
    public Dimension getDimension() {
        // Derived from edges: left 100 and right 740 give width 640; top 50 and bottom 530 give
        // height 480.
        int left = byteArrToInt ( m_eventData, 14 );
        int top = byteArrToInt ( m_eventData, 18 );
        int right = byteArrToInt( m_eventData, 22 );
        int bottom = byteArrToInt( m_eventData, 26 );

        m_dim.width = right - left;
        m_dim.height = bottom - top;
        return m_dim;
    }

    public void toFront() {
        // Does not change z-order; it moves the native window to the parent's screen position.
        // Needs m_parent, set by addNotify or setBounds.
        setLocation( m_parent.getLocationOnScreen() );
    }


    /** -------------------------------------------------------------------
     *  Description :   stores the event data and reacts to the window event 
     *  Arguments	-   WindowEvent with eventData in bytes format
     *  ------------------------------------------------------------------- */
    void setWindowEvent(WindowEvent we, byte [] eventData) {
        // Stored before the switch, so later geometry queries see the new data even for
        // unrecognised event ids.
        m_eventData = eventData;

        switch(we.getID()) {
        case WindowEvent.WINDOW_OPENED:
            break;
        case WindowEvent.WINDOW_CLOSING:
            break;
        case WindowEvent.WINDOW_CLOSED:
            break;
        case WindowEvent.WINDOW_ICONIFIED:
            break;
        case WindowEvent.WINDOW_DEICONIFIED:
            break;
        case WindowEvent.WINDOW_ACTIVATED:
            // WINDOW_ACTIVATED is the only id that acts; before addNotify there is no frame to
            // show.
            if(m_mainFrame != null) {
                m_mainFrame.setVisible(true);
            }
            break;
        case WindowEvent.WINDOW_DEACTIVATED:
            break;
		default:
			log ( "!!!!!!!!!!!!!!!!!!!!!!!! Unknown wnd event got in Renderer !!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    /** -------------------------------------------------------------------
     *  Description :   stores the event data of the component event 
     *  Arguments	-   ComponentEvent with eventData in bytes format
     *  ------------------------------------------------------------------- */
    void setComponentEvent(ComponentEvent ce, byte [] eventData) {
        // Stored first, like setWindowEvent; no component event id triggers further action.
        m_eventData = eventData;

        switch(ce.getID()) {
        case ComponentEvent.COMPONENT_HIDDEN:
            break;
        case ComponentEvent.COMPONENT_MOVED:
            break;
        case ComponentEvent.COMPONENT_RESIZED:
            break;
        case ComponentEvent.COMPONENT_SHOWN:
            break;
		default:
			log ( "!!!!!!!!!!!!!!!!!!!!!!!! Unknown componenet event got in Renderer !!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    /**
     * Returns false only if the lookup or the cast throws; a null view from getMyView still counts
     * as success.
     */
    boolean getControlView  () {
        try {
            m_controlView = (SDControlView) getMyView("Shared Display");
        }
        catch ( Exception ex ) {
            err ("getControlView: Err:", ex) ;
            return false;
        }

        return true;
    }

    /**
     * Little-endian: byte i of the four is shifted by 8*i. Bytes 0x78, 0x56, 0x34, 0x12 give
     * 0x12345678. The array needs at least startIndex+4 elements.
     */
    static int byteArrToInt( byte[] ba, int startIndex ) {

        int result = 0;
        int tmp = 0;
        for( int iCount = startIndex; iCount < startIndex+4; iCount++ ) {
            tmp = ba[iCount];
            // Masking stops sign extension: byte 0x80 reads as -128, i.e. 0xFFFFFF80, and would
            // set every high bit without it.
            tmp &= 0xFF;
            tmp <<= 8 * ( iCount - startIndex );
            result |= tmp;
        }
        
        return result;
    }




    //
    // Component messengers methods
    // overwrriting AWT methods to make this Component look like any AWT Component
    //
    public void doLayout() {
        // Nothing to lay out; the native window has no AWT children.
        log ( "<<<<<<<<<<<<< doLayout called >>>>>>>>>>>>>>>>" );
    }

    public float getAlignmentX() {
        log ( "<<<<<<<<<<<<< getAlignmentX called >>>>>>>>>>>>>>>>" );
        return super.getAlignmentX();
    }

    public float getAlignmentY() {
        return super.getAlignmentY();
    }

    /**
     * Built from the native event data, not from AWT's stored bounds.
     */
    public Rectangle getBounds() {
        Point p = getLocation();
        Dimension d = getDimension();
        return new Rectangle ( p, d );
    }

    /**
     * x and y are ignored: the native window is always placed at the parent's screen origin with
     * the requested size.
     */
    public void setBounds(int x, int y, int width, int height) {
        if ( m_parent == null )  {
            m_parent = getParent();

            if ( m_parent == null )  {
                log ( "<<<<<<<<<<<<< Could not get parent >>>>>>>>>>>>>>" );
                return;
            }
        }

        // getLocationOnScreen throws IllegalComponentStateException if the parent is not showing.
        Point pt = m_parent.getLocationOnScreen();
        setLocation( pt );
        setDimension ( new Dimension( width, height ) );
    }

    public int getHeight() {
        log ( "<<<<<<<<<<<<< getHeight called >>>>>>>>>>>>>>>>" );
        // Layout managers see a fixed 5x5 placeholder; the real size is applied to the native
        // window through setBounds.
        return 5;
    }

    public int getWidth() {
        log ( "<<<<<<<<<<<<< getWidth called >>>>>>>>>>>>>>>>" );
        return 5;
    }

    public Dimension getMaximumSize() {
        return new Dimension( 5, 5 );
    }

    public Dimension getMinimumSize() {
        return new Dimension( 5, 5 );
    }

    public Dimension getPreferredSize() {
        return new Dimension( 5, 5 );
    }

    public Dimension getSize() {
        log ( "<<<<<<<<<<<<< getSize-1 called >>>>>>>>>>>>>>>>" );
        return new Dimension( 5, 5 );
    }

    public Dimension getSize(Dimension rv) {
        log ( "<<<<<<<<<<<<< getSize-2 called >>>>>>>>>>>>>>>>" );
        // A null argument gets a new Dimension; otherwise the caller's object is filled and
        // returned, as Component.getSize(Dimension) specifies.
        if( rv == null ) {
            return new Dimension( 5, 5 );
        }

        rv.width = 5;
        rv.height = 5;

        return rv;
    }


    public void addNotify() {
        
        log ( "<<<<<<<<<<<<< addNotify called >>>>>>>>>>>>>>>>" );
        // AWT's own addNotify runs before any native wiring.
        super.addNotify();

        m_parent = getParent();
        // The topmost ancestor is cast to JFrame, so this component must end up inside a JFrame.
        m_mainFrame = getMainFrame( this );
        
        String strMainFrameTitle = m_mainFrame.getTitle();

        // set the parent window containing the renderer component
        if ( !m_sdWrapper.setParent ( strMainFrameTitle ) )  {
			log ( "********** cannot set parent in native ***********" );
        }
        else  {
			log ( "********** parent set in native successfully ***********" );
		}
        log( "************ Main Frame Caption [" + strMainFrameTitle + "] ***************") ;

        // add the listeners to the toplevel component
        m_mainFrameCompListener = new ComponentAdapter() {
                public void componentHidden(ComponentEvent e) {
                }

                public void componentMoved(ComponentEvent e) {
                    setLocation ( m_parent.getLocationOnScreen() );
                }

                public void componentResized(ComponentEvent e) {
                }

                public void componentShown(ComponentEvent e) {
                    setVisible ( true );
                }
            };
        m_mainFrame.addComponentListener(m_mainFrameCompListener);

        // Any ancestor that moves also shifts the parent on screen, so each one gets this
        // listener.
        m_parentsCompListener = new ComponentAdapter() {
                public void componentHidden(ComponentEvent e) {
                }

                public void componentMoved(ComponentEvent e) {
                    setLocation ( m_parent.getLocationOnScreen() );
                }

                public void componentResized(ComponentEvent e) {
                }

                public void componentShown(ComponentEvent e) {
                    log( "************* [componentShown][2] ****************" );
                }
            };

        // The main frame is the last ancestor reached, so it carries both component listeners and
        // a frame move triggers two setLocation calls.
        addListenersToParents( m_parentsCompListener );
        log ("<<<<<<<<<<<< added listener to the parents >>>>>>>>>>>>>");

        // Keeps the native window's visibility in step with the frame: activation and deiconify
        // show it, iconify hides it.
        m_wndListener = new WindowAdapter() {
                public void windowActivated(WindowEvent e) {
                    setVisible ( true );
                }

                public void windowClosed(WindowEvent e) {
                    log( "************* windowClosed ****************" );
                }

                public void windowClosing(WindowEvent e) {
                }

                public void windowDeactivated(WindowEvent e) {
                }

                public void windowDeiconified(WindowEvent e) {
                    log( "************* windowDeiconified ****************" );
                    setVisible ( true );
                }

                public void windowIconified(WindowEvent e) {
                    log( "************* windowIconified ****************" );
                    setVisible ( false );
                }

                public void windowOpened(WindowEvent e) {
                    log( "************* windowOpened ****************" );
                }
            };
        m_mainFrame.addWindowListener(m_wndListener);
    }



    /**
     * removeNotify undoes addNotify, taking m_parentsCompListener off every ancestor that
     * addListenersToParents added it to.
     */
    public void removeNotify() {
        log ( "<<<<<<<<<<<<< removeNotify called >>>>>>>>>>>>>>>>" );
        super.removeNotify();

        m_mainFrame.removeComponentListener(m_mainFrameCompListener);
        // Walks the same ancestor chain as addListenersToParents, frame included, so each listener
        // it added is removed.
        for (Component parent = getParent(); parent != null; parent = parent.getParent())
            parent.removeComponentListener(m_parentsCompListener);
        m_mainFrame.removeWindowListener(m_wndListener);
    }

    void refresh() {
    }

    /**
     * Climbs from this component to the top, adding the listener to each ancestor but not to this
     * component itself.
     */
    void addListenersToParents(ComponentListener compListener) {
        Component temp = this;
        Component root = null;
        
        while(true) {
            root = temp;
            temp = root.getParent();
            if(temp == null) {
                break;
            }
            temp.addComponentListener(compListener);
        }
    }

    /**
     * Returns the topmost ancestor; a component with no parent is returned itself and the cast
     * then requires it to be a JFrame.
     */
    static JFrame getMainFrame(Component child) {
        Component temp;
        Component root = null;
        
        temp = child;
        while(true) {
            root = temp;
            temp = root.getParent();
            if(temp == null) {
                break;
            }
        }
        return (JFrame) root;
    }



	/** -------------------------------------------------------------------
	 *  Description :   probes for the sharedlet info and the view manager 
	 *  Returns		:   TRUE on success
	 *  ------------------------------------------------------------------- */
	private boolean getMyViewInfo ( )  
		throws Exception  {
            
		try  {   
            // SharedletManager is found in the initial naming context under
            // "services/SharedletManager".
            Context ctx = ContextManager.getInitialContext() ;       
            SharedletManager sharedletManager = (SharedletManager) ctx.lookup("services/SharedletManager");

			// get the sharedlet info
			m_sharedletInfo = sharedletManager.getInfo ( SDSharedletInfo.g_sharedletMIME );
			if ( m_sharedletInfo == null )    {
				throw new Exception ( "### getMyViewInfo: cannot get sharedlet info for [" + SDSharedletInfo.g_sharedletMIME + "]" ) ;
			}

			// get the view manager
			m_viewManager = sharedletManager.getViewManager();
		}
		catch ( Exception ex ) {
			// Rethrows unchanged; the constructor path catches it in getControlView.
			throw ex;			
		}

		// Missing sharedlet info throws, but a missing view manager only yields false.
		return m_viewManager != null ;
	}


	/** -------------------------------------------------------------------
	 *  Description :  looks up the view with the given name 
	 *  ------------------------------------------------------------------- */
	SharedletView getMyView( String viewName ) 
		throws Exception {

		// Both values are cached after the first successful lookup, so later calls skip the naming
		// context.
		if ( m_sharedletInfo == null || m_viewManager == null ) {
			if ( ! getMyViewInfo() )  {
				// Returns null instead of throwing when no view manager is available.
				log( "==========>> 1 : " + m_sharedletInfo + ", " + m_viewManager + "<<======" );
				return null ;
			}
		}

        Vector views = m_sharedletInfo.getViewInfos();
        if (views == null) {
            throw new Exception ( "### getMyView: cannot get views for [" + SDSharedletInfo.g_sharedletMIME + "]" ) ;
        }
    
		// get into the foreach loop
        Enumeration enumeration = views.elements();
        SharedletViewInfo viewInfo = null;
        // Linear search by view ID; if two views share an ID the first one wins.
        while (enumeration.hasMoreElements()) {
            SharedletViewInfo item = (SharedletViewInfo) enumeration.nextElement();
			// search for the view with the given name
			if ( item.getID().equals ( viewName ) ) 
			{
				viewInfo = item;
				break;
			}
		}

		if ( viewInfo == null ) {
			throw new Exception ( "### getMyView: cannot get view named [" + viewName + "]" );
		}
		
		// The view manager turns the matching view info into the view instance.
		return m_viewManager.getView( viewInfo );
	}


	private void err ( String ErrMsg, Exception ex ) {  
		// Every error from this class is tagged with the same source name used by log.
		LogManager.err ( "SDSharedlet::SDNativeRenderer", ErrMsg, ex );
	}


	final void log ( String msg )  {
		LogManager.log ( "SDSharedlet::SDNativeRenderer", msg );
	}

}

/*
 * Shows a non-modal Swing dialog that lists applications and asks the wrapper to share the chosen
 * one. show(Object[]) refills the list each time it opens. Double-clicking an entry or pressing
 * Share calls shareApp, which passes the selected item's window id to ClickToShare with CTS_SHARE.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SDCurAppsDialog extends JDialog{
    private final static String TITLE ="Share Application";
    private final static int WIDTH = 190;
    private final static int HEIGHT = 300;
    private SDWrapper           m_sdWrapper;
    private JButton             m_shareBut = new JButton("Share");
    JList                       m_listCurApps = new JList();
    private JScrollPane         m_scrollPane = new JScrollPane(m_listCurApps);
    private Object[]            m_apps;
    Object                      m_selectedApp;

    /**
     * Starts with an empty list. Only this constructor sets m_sdWrapper, which shareApp calls
     * into.
     */
    SDCurAppsDialog(SDWrapper sdWrapper, JFrame frame){
        this(frame, new String[0]);
        m_sdWrapper = sdWrapper;
    }

    SDCurAppsDialog(JFrame frame, Object[] apps) {
        super(frame, TITLE, false);
        this.setSize(WIDTH,HEIGHT);
        m_apps = apps;
        m_listCurApps.setListData(m_apps);
        getContentPane().add(m_scrollPane);
        JPanel panel = new JPanel();
        panel.add(m_shareBut);
        getContentPane().add(panel, BorderLayout.SOUTH);
        this.addWindowListener( new WindowAdapter(){
            public void windowClosing(WindowEvent e){
                hide();
                dispose();
            }
        });
        m_listCurApps.addMouseListener( new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
                // A double-click runs the Share button's action through doClick, so both paths
                // share one code path. A single click only changes the selection.
                if (e.getClickCount() == 2)
                    m_shareBut.doClick();
            }
        });
        m_shareBut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                shareApp();
            }
        });
    }

    /**
     * Returns true if an item was selected and sent for sharing, and false if nothing is selected.
     * Items must be NativeUtilsWrapper.SharedAppInfo, because the selection is cast to read its id
     * as the window handle.
     */
    boolean shareApp(){
        if ((m_selectedApp = m_listCurApps.getSelectedValue()) != null){
            int hwnd = ((NativeUtilsWrapper.SharedAppInfo)m_selectedApp).getId();
            log("----------- Calling Click to share on wnd ["+hwnd +"]" + " -----------");
            m_sdWrapper.ClickToShare(hwnd, SDWrapper.CTS_SHARE);
            return true;
        }
        return false;
    }

    /**
     * Replaces the list contents before showing, so each opening reflects the array passed in.
     */
    void show(Object[] apps){
        m_apps = apps;
        m_listCurApps.setListData(m_apps);
        super.show();
    }

    /**
     * Returns the fixed 190 by 300 size set in the constructor.
     */
    Dimension getDimension(){
        return new Dimension(WIDTH,HEIGHT);
    }

    public static void main(String[] args){
    }

    private void log(String msg){
        LogManager.log("SDSharedlet::SDCurAppsDialog", msg);
    }
}

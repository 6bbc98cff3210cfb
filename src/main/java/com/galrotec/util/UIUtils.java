/*
 * Shows messages and yes/no questions in Swing dialogs, with shorter overloads that fill in the
 * shared ApplicationName title, the error icon and a Yes default. showMsg prints the text to
 * standard output when no display is available.
 */
package com.galrotec.util;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Static UI helper functions.
 */
public class UIUtils
{
    /**
     * Public and mutable, and read on every call, so changing it retitles every later
     * default-titled dialog.
     */
    public static String ApplicationName = "GalroTec";
    public static void showMsg(String msg)
    {
        showMsg(msg, ApplicationName, JOptionPane.ERROR_MESSAGE);
    }
    
    public static void showMsg(String msg, String appName)
    {
        showMsg(msg, appName, JOptionPane.ERROR_MESSAGE);
    }
    
    public static void showMsg(String msg, String appName, int type)
    {
        if (!GraphicsEnvironment.isHeadless()) 
            JOptionPane.showMessageDialog(null, msg, appName, type);
        else
            System.out.println(msg);
    }

    public static boolean showYesNo(String msg, String appName, int messageImage, int defaultOption)
    {
        Object[] options = {"Yes", "No"};
        // defaultOption indexes options, so 0 preselects Yes and 1 preselects No.
        final int warnReturn = JOptionPane.showOptionDialog(null, msg, appName,
            JOptionPane.YES_NO_OPTION, messageImage, null, options, options[defaultOption]);
        // Only the Yes button returns index 0, so closing the dialog (which returns -1) counts as
        // No.
        if (warnReturn == 0)
            return true; 
        
         return false;
    }
    
    public static boolean showYesNo(String msg, String appName, int messageImage)
    {
          return showYesNo(msg, appName, messageImage, 0);
    }

    public static boolean showYesNo(String msg, String appName)
    {
         return showYesNo(msg, appName, JOptionPane.ERROR_MESSAGE, 0);
    }     

    public static boolean showYesNo(String msg)
    {
         return showYesNo(msg, ApplicationName, JOptionPane.ERROR_MESSAGE, 0);
    } 
}

package com.adobe.amp.connector.connectorinstaller.gui;

import com.adobe.amp.connector.util.RB;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Colours, borders and message boxes shared by the installer's windows.
 */
public class CIGuiUtil
{
    private static final String TITLE = RB.getString(CIGuiUtil.class, "CIGui.Title");

    /**
     * Puts a titled border on the panel and returns it, so that callers can change its colour.
     */
    public static TitledBorder SetTitledBorder(JPanel panel, String title) {
        TitledBorder border = BorderFactory.createTitledBorder(title);
        panel.setBorder(border);
        panel.setBackground(getJRunColor());
        return border;
    }

    /**
     * The background of the panels, so that check boxes on them blend in.
     */
    public static Color getJRunColor() {
        return new Color(0xEE, 0xEE, 0xF2);
    }

    /**
     * The colour of panel titles.
     */
    public static Color getJRunLightColor() {
        return new Color(0x33, 0x55, 0x88);
    }

    public static void setTextEnable(JTextField field, boolean enabled) {
        field.setEnabled(enabled);
        field.setEditable(enabled);
        field.setBackground(enabled ? UIManager.getColor("TextField.background") : getJRunColor());
    }

    public static void showMessage(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, TITLE, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showWarningMessage(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, TITLE, JOptionPane.WARNING_MESSAGE);
    }

    public static void showWarningMessage(Component parent, Exception e) {
        showWarningMessage(parent, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
    }

    /**
     * True when the user answers Yes.
     */
    public static boolean showConfirmationMessage(Component parent, String msg) {
        return JOptionPane.showConfirmDialog(parent, msg, TITLE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
}

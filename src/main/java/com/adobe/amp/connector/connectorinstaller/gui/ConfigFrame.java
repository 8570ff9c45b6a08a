/*
 * The installer's main window: a single-selection list of configured web server connectors and
 * four buttons. Add and Edit open AddConfigDialog. Remove and Upgrade run the installer for the
 * selected entry on a worker thread; meanwhile the busy flag disables every button and shows a
 * wait cursor. Afterwards the list is rebuilt from PropertyFileEditor's entries. Dialogs the
 * worker needs are shown on the event thread through invokeAndWait, so the worker waits for them.
 */
package com.adobe.amp.connector.connectorinstaller.gui;

import com.adobe.amp.connector.connectorinstaller.ConnectorInstaller;
import com.adobe.amp.connector.connectorinstaller.PropertyFileEditor;
import com.adobe.amp.connector.connectorinstaller.WebServerInfo;
import com.adobe.amp.connector.connectorinstaller.WebServerInstaller;
import com.adobe.amp.connector.connectorinstaller.WebServerState;
import com.adobe.amp.connector.util.RB;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main window of the installer: the configured web servers of connectors/wsconfig.properties,
 * with Add and Edit (AddConfigDialog), Remove and Upgrade.
 */
public class ConfigFrame extends JFrame
{
    /**
     * listModel and configs are parallel: row i shows the display string for configs.get(i).
     * addConfig and loadConfigs change both together, and the Edit, Remove and Upgrade handlers
     * rely on this to map the selected row to its WebServerInfo.
     */
    private DefaultListModel<String> listModel = new DefaultListModel<String>();
    private JList<String> configList = new JList<String>(listModel);
    private ArrayList<WebServerInfo> configs = new ArrayList<WebServerInfo>();

    private JButton addButton = new JButton(RB.getString(ConfigFrame.class, "Config.AddButton"));
    private JButton editButton = new JButton(RB.getString(ConfigFrame.class, "Config.EditButton"));
    private JButton removeButton = new JButton(RB.getString(ConfigFrame.class, "Config.RemoveButton"));
    private JButton upgradeButton = new JButton(RB.getString(ConfigFrame.class, "Config.UpgradeButton"));
    /**
     * True while a remove or upgrade is running; setButtonsEnabled reads it.
     */
    private boolean busy;

    public static void run() {
        // The frame is built and shown on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ConfigFrame frame = new ConfigFrame();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }

    ConfigFrame() {
        super(RB.getString(ConfigFrame.class, "Config.WindowTitle"));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel listPanel = new JPanel(new BorderLayout());
        CIGuiUtil.SetTitledBorder(listPanel, RB.getString(this, "Config.ListTitle"));
        configList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        configList.setVisibleRowCount(8);
        listPanel.add(new JScrollPane(configList), BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new GridLayout(0, 1, 0, 5));
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttonsPanel.add(addButton);
        buttonsPanel.add(editButton);
        buttonsPanel.add(removeButton);
        buttonsPanel.add(upgradeButton);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttonsPanel, BorderLayout.NORTH);

        getContentPane().add(listPanel, BorderLayout.CENTER);
        getContentPane().add(east, BorderLayout.EAST);
        // loadConfigs ends with setButtonsEnabled, which leaves Edit, Remove and Upgrade off
        // because no row is selected yet. pack comes last so the window is sized around the loaded
        // rows.
        addUIListeners();
        loadConfigs();
        pack();
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        // Re-evaluating the buttons lets setBusy(false) restore them to match the current
        // selection.
        setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        setButtonsEnabled();
    }

    /**
     * Adds a configuration that was just installed to the list, selected when asked.
     */
    public void addConfig(WebServerInfo wsInfo, String host, String server, boolean select) {
        configs.add(wsInfo);
        listModel.addElement(getDisplay(wsInfo, host, server));
        if (select) {
            // Both lists were just appended together, so size()-1 is the new entry in each.
            // Selecting it fires the selection listener, which enables the entry buttons.
            configList.setSelectedIndex(listModel.size() - 1);
        }
    }

    private void loadConfigs() {
        // Clearing both lists first keeps a reload from duplicating rows.
        configs.clear();
        listModel.clear();
        try {
            PropertyFileEditor propEditor = new PropertyFileEditor();
            Object[] info;
            // Each entry is an array of WebServerInfo, host and server, and null marks the end.
            while ((info = propEditor.nextFullEntry()) != null) {
                addConfig((WebServerInfo) info[0], (String) info[1], (String) info[2], false);
            }
        } catch (Exception e) {
            // A failure stops the listing at that point. Rows read before it stay shown, and the
            // exception's message is shown as a warning.
            CIGuiUtil.showWarningMessage(this, e);
        }
        setButtonsEnabled();
    }

    private String getDisplay(WebServerInfo wsInfo, String host, String server) {
        // Only Apache entries get their virtual host appended in parentheses after the directory.
        String site = wsInfo.getWebServer().equals("Apache") ? " (" + wsInfo.getApacheVirtualHost() + ")" : "";
        return RB.getString(this, "Config.Entry", wsInfo.getWebServerDisplay(), wsInfo.formatWebServerDir() + site, host, server);
    }

    private void setButtonsEnabled() {
        boolean selected = configList.getSelectedIndex() >= 0;
        addButton.setEnabled(!busy);
        // These three handlers index configs by the selected row, so they must stay off while the
        // index is -1.
        editButton.setEnabled(!busy && selected);
        removeButton.setEnabled(!busy && selected);
        upgradeButton.setEnabled(!busy && selected);
    }

    private void addUIListeners() {
        configList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                setButtonsEnabled();
            }
        });

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                AddConfigDialog dlg = new AddConfigDialog(ConfigFrame.this);
                dlg.setLocationRelativeTo(ConfigFrame.this);
                dlg.setVisible(true);
            }
        });

        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                AddConfigDialog dlg = new AddConfigDialog(ConfigFrame.this, configs.get(configList.getSelectedIndex()));
                dlg.setLocationRelativeTo(ConfigFrame.this);
                dlg.setVisible(true);
            }
        });

        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                runOnSelected(true);
            }
        });

        upgradeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                runOnSelected(false);
            }
        });
    }

    /**
     * Removes or upgrades the selected configuration on a separate thread, then lists the
     * configurations again. A running server is restarted for a removal if the user agrees.
     */
    private void runOnSelected(final boolean remove) {
        // The WebServerInfo is read on the event thread before the worker starts, which fixes the
        // configuration that will be processed.
        final WebServerInfo wsInfo = configs.get(configList.getSelectedIndex());
        setBusy(true);
        new Thread() {
            public void run() {
                Exception error = null;
                try {
                    WebServerInstaller installer = WebServerInstaller.createObject(wsInfo);
                    String dir = wsInfo.formatWebServerDir();
                    if (remove) {
                        WebServerState state = installer.getStateWS();
                        // The user is asked only when the server is neither stopped nor disabled,
                        // because && short-circuits. An unknown state gets its own question.
                        // Answering No removes the connector without a restart.
                        boolean bRestart = !state.isStopped() && !state.isDisabled() && confirmOnEdt(
                            RB.getString(ConfigFrame.this, state.isUnknown() ? "Add.WebServerUnknown" : "Add.WebServerStarted"));
                        installer.removeConnector(bRestart);
                        showMessageOnEdt(RB.getString(ConnectorInstaller.class, "CISuccess.Remove", wsInfo.getWebServerDisplay(), dir));
                    } else {
                        // upgradeConnector's result chooses between the message for a done upgrade
                        // and the one for no upgrade.
                        String key = installer.upgradeConnector() ? "CISuccess.Upgrade" : "CISuccess.NoUpgrade";
                        showMessageOnEdt(RB.getString(ConnectorInstaller.class, key, wsInfo.getWebServerDisplay(), dir));
                    }
                } catch (Exception e) {
                    // Any failure, including one from invokeAndWait, is kept and reported on the
                    // event thread below.
                    error = e;
                }
                // error is reassigned, so a final copy is made for the Runnable to capture.
                final Exception failure = error;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (failure != null) {
                            CIGuiUtil.showWarningMessage(ConfigFrame.this, failure);
                        }
                        // Runs after success and failure alike, so the buttons always come back.
                        // The reload also drops a removed configuration from the list.
                        setBusy(false);
                        loadConfigs();
                    }
                });
            }
        }.start();
    }

    private boolean confirmOnEdt(final String message) throws Exception {
        // A one-element array carries the answer out of the Runnable, which cannot assign a
        // captured local.
        final boolean[] answer = new boolean[1];
        // Only the worker thread calls this; invokeAndWait throws an Error if called on the event
        // thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                answer[0] = CIGuiUtil.showConfirmationMessage(ConfigFrame.this, message);
            }
        });
        return answer[0];
    }

    private void showMessageOnEdt(final String message) throws Exception {
        // Waiting here makes the success message appear before the list is reloaded.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                CIGuiUtil.showMessage(ConfigFrame.this, message);
            }
        });
    }
}

/*
 * Builds a modal dialog for editing the advanced connector settings held in one WebServerInfo, and
 * writes the edited values back into it when OK is pressed. The constructor builds the panels
 * first and only then attaches listeners. Which widgets exist depends on getWebServer(): "IIS"
 * adds buffer, skip-custom-error and pool-size controls, and "Apache" adds a path panel whose
 * script row appears only where the file separator is '/'. Because of that, several widget fields
 * can stay null, and the listener and save code test for null or re-check the server type before
 * touching them. OK validates the input and then disposes the dialog, while Cancel and the window
 * close button dispose it without saving anything.
 */
package com.adobe.amp.connector.connectorinstaller.gui;

import com.adobe.amp.connector.connectorinstaller.ConnectorInstallerException;
import com.adobe.amp.connector.connectorinstaller.WebServerInfo;
import com.adobe.amp.connector.util.RB;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Advanced options dialog for the Connector Installer.
 */
public class AdvDialog extends JDialog
{
    
    private static final String DIALOG_TITLE = RB.getString(AdvDialog.class, "Adv.DialogTitle");
    private static final String ADVANCED_PANEL_TITLE = RB.getString(AdvDialog.class, "Adv.AdvancedPanelTitle");
    /**
     * This title, the chooser button text and the choose-file button text below are looked up
     * against AddConfigDialog.class rather than AdvDialog.class, so those keys must exist wherever
     * RB resolves AddConfigDialog's strings.
     */
    private static final String FILE_DIALOG_TITLE = RB.getString(AddConfigDialog.class, "Adv.FileDialogTitle");
    private static final String FILE_DIALOG_BUTTON = RB.getString(AddConfigDialog.class, "Adv.FileDialogButton");
    private static final String ENABLEBUFFER_LABEL = RB.getString(AdvDialog.class, "Adv.enableBufferLabel");
    private static final String SKIP_CUSTOM_ERROR_LABEL = RB.getString(AdvDialog.class,"Adv.skipCustomErrorLabel");
    private static final String VERBOSE_LABEL = RB.getString(AdvDialog.class, "Adv.VerboseLabel");
    private static final String WORKER_FILE_RELOAD_LABEL = RB.getString(AdvDialog.class,"Adv.WorkerFileReloadInterval");
    private static final String REUSE_LABEL = RB.getString(AdvDialog.class, "Adv.ReUseLabel");
    private static final String CONNECTION_TIMEOUT_LABEL = RB.getString(AdvDialog.class, "Adv.ConnectionTimeout");
    private static final String CONNECTION_POOL_SIZE_LABEL = RB.getString(AdvDialog.class, "Adv.ConnectionPoolSize");
    private static final String CONNECTION_PANEL_TITLE = RB.getString(AdvDialog.class,"Adv.ConnectionPanelTitle");
    private static final String APACHE_PANEL_TITLE = RB.getString(AdvDialog.class, "Adv.ApachePanelTitle");
    private static final String REUSE_CONNECTION_PROMPT = RB.getString(AdvDialog.class,"Adv.ReUseConnectionPrompt");
    private static final String CONNECTION_TIMEOUT_PROMPT = RB.getString(AdvDialog.class,"Adv.ConnectionTimeoutPrompt");
    private static final String CONNECTION_POOL_SIZE_PROMPT = RB.getString(AdvDialog.class,"Adv.ConnectionPoolSizePrompt");
    private static final String APACHE_BIN_FILE_LABEL = RB.getString(AdvDialog.class, "Adv.ApacheBinFileLabel");
    private static final String APACHE_BIN_FILE_PROMPT = RB.getString(AdvDialog.class, "Adv.ApacheBinFilePrompt");
    private static final String APACHE_SCRIPT_FILE_LABEL = RB.getString(AdvDialog.class, "Adv.ApacheScriptFileLabel");
    private static final String APACHE_SCRIPT_FILE_PROMPT = RB.getString(AdvDialog.class, "Adv.ApacheScriptFilePrompt");
    private static final String APACHE_CHOOSE_FILE_BUTTON = RB.getString(AddConfigDialog.class, "Add.ChooseDirButton");
    private static final String OK_BUTTON = RB.getString(AdvDialog.class, "Adv.OkButton");
    private static final String CANCEL_BUTTON = RB.getString(AdvDialog.class, "Adv.CancelButton");
    
    
    /**
     * The Apache path field and its button are created only by getApachePropertiesPanel, so they
     * stay null for non-Apache servers. The script field and its button are null as well whenever
     * the script row is skipped.
     */
    private JTextField apacheBinPathFld;
    private JButton apacheBinChooseFileButton;
    private JTextField apacheScriptPathFld;
    private JButton apacheScriptChooseFileButton;
    private JCheckBox verboseCheckBox;
    private JTextField workerFileReloadFld;
    private JCheckBox enableBufferCheckBox;
    /**
     * These two checkboxes exist only for "IIS", and the OK handler reads them only after
     * repeating that same server check.
     */
    private JCheckBox skipCustomErrorCheckBox;
    private JTextField reUseConnectionTextFld;
    private JTextField connectionTimeoutTextFld;
    /**
     * The pool-size field is created only for IIS, so poolSize stays null for other servers and
     * its setter is skipped.
     */
    private JTextField connectionPoolSizeTextFld;
    /**
     * The chooser is supplied by the caller and shared, which is why each choose-file handler
     * resets its mode, title and colour before showing it.
     */
    private JFileChooser chooser;
    private JButton okButton = new JButton(OK_BUTTON);
    private JButton cancelButton = new JButton(CANCEL_BUTTON);
    /**
     * Holds the settings object the dialog edits in place, with no copy. Every control is
     * initialised from it or writes back into it.
     */
    private WebServerInfo wsInfo;
    
    /**
     * Constructs a new Advanced options dialog for the specified web server info.
     * 
     * @param owner the owning dialog.
     * @param wsInfo the web server to configure.
     * @param chooser File Chooser
     */
    public AdvDialog(Dialog owner, WebServerInfo wsInfo, JFileChooser chooser)
    {
        // Passing true makes the dialog modal, so a caller that shows it stays blocked until
        // close() disposes it.
        super(owner, true);
        this.setTitle(DIALOG_TITLE);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.wsInfo = wsInfo;
          
        Container contentPane = getContentPane();
        GridBagLayout rootGrid = new GridBagLayout();
        contentPane.setLayout(rootGrid);
        GridBagConstraints rootCons = new GridBagConstraints();
        
        // The content pane uses a single column. The advanced panel goes in row 0 and the button
        // panel in row 1, both filling their cells.
        rootCons.fill = GridBagConstraints.BOTH;
        
        rootCons.ipady = 10;
        rootCons.ipadx = 0;
        rootCons.gridy = 0;  
        
        JPanel advPanel =  getAdvancedPropertiesPanel(); 
        rootCons.anchor = GridBagConstraints.EAST;
        rootGrid.setConstraints(advPanel, rootCons);
        contentPane.add(advPanel);
        
        // These repeat values that are already set. Only the gridy increment below actually moves
        // the button panel into the next row.
        rootCons.fill = GridBagConstraints.BOTH;
        rootCons.ipady = 10;
        rootCons.ipadx = 0;
        
        JPanel buttonPanel = getButtonPanel();
        rootCons.gridy++;
        rootCons.anchor = GridBagConstraints.EAST;
        rootGrid.setConstraints(buttonPanel, rootCons);
        contentPane.add(buttonPanel);
        
        // The chooser is stored before the listeners are added. The handlers read it only when
        // clicked, but it must be in place before the dialog is shown.
        this.chooser = chooser;
        
        // This call must come after the panels are built, because addUIListeners only attaches
        // listeners to the Apache widgets that are already non-null at this point.
        addUIListeners();
        
        // Enter anywhere in the dialog triggers OK, except in a text field that has its own action
        // listener, such as the Apache binary path field.
        this.getRootPane().setDefaultButton(okButton);
        
        // Sizes the dialog to the preferred sizes of the panels just added.
        pack();
    }
    
    //**************************************************************************
    //  Private Methods
    //**************************************************************************
    
    /**
     * Gets the Advanced panel for all configuration options.
     * 
     * @return the configuration panel.
     */
    private JPanel getAdvancedPropertiesPanel()
    {
        JPanel advPanel = new JPanel();
        CIGuiUtil.SetTitledBorder(advPanel, ADVANCED_PANEL_TITLE);
        
        advPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        
        // The layout uses a label column at gridx 1 and a value column at gridx 2, starting at row
        // 1. The rows below are added by incrementing gridy.
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(0, 10, 0, 10);
        JLabel workerFileReloadLbl = new JLabel(WORKER_FILE_RELOAD_LABEL);
        advPanel.add(workerFileReloadLbl, gbc);
        
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 10, 0, 10);
        // The reload interval always starts at "60" and is not read from wsInfo. Pressing OK
        // therefore stores whatever this field shows, even if the user never edited it.
        workerFileReloadFld = new JTextField("60", 25);
        workerFileReloadFld.setSize(20,20);
        advPanel.add(workerFileReloadFld, gbc);
        
        // From here on, gridwidth 3 and weightx 100 stay in effect, so the checkboxes and both
        // nested panels span all three columns.
        gbc.gridwidth=3;
        gbc.gridx = 1;
        gbc.gridy++;
        gbc.weightx = 100;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 20, 0, 10);
        verboseCheckBox = new JCheckBox(VERBOSE_LABEL, wsInfo.isVerboseEnable());
        verboseCheckBox.setBackground(CIGuiUtil.getJRunColor());
        advPanel.add(verboseCheckBox, gbc);
        
        // getWebServer() must not be null here. If it returns any value other than "IIS" or
        // "Apache", only the verbose checkbox and the connection panel appear.
        if ( wsInfo.getWebServer().equals("IIS") ) {
        	enableBufferCheckBox = new JCheckBox(ENABLEBUFFER_LABEL, wsInfo.isBufferEnable());
            enableBufferCheckBox.setBackground(CIGuiUtil.getJRunColor());
            gbc.gridy++;
            advPanel.add(enableBufferCheckBox, gbc);
            skipCustomErrorCheckBox = new JCheckBox(SKIP_CUSTOM_ERROR_LABEL, wsInfo.isSetSkipCustomErros());
            skipCustomErrorCheckBox.setBackground(CIGuiUtil.getJRunColor());
            gbc.gridy++;
            advPanel.add(skipCustomErrorCheckBox, gbc);
        }
        
        
        //Apache Panel
        else if ( wsInfo.getWebServer().equals("Apache") ) {
            // This call also creates the Apache path fields and buttons that addUIListeners and
            // setApacheBinPath later find non-null.
            JPanel apachePanel = getApachePropertiesPanel();
        	gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            advPanel.add(apachePanel, gbc);
        }
         
        //Connectionpanel
        JPanel connectionPanel = getConnectionPropertiesPanel();
        // The connection panel always takes the next free row. That is row 3 without IIS or
        // Apache, row 4 for Apache and row 5 for IIS.
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.EAST;
        advPanel.add(connectionPanel, gbc);
        
        return advPanel;
    }
    
    /**
     * Gets the panel for the connection options.
     * 
     * @return the connection panel.
     */
    private JPanel getConnectionPropertiesPanel()
    {
        JPanel connectionPanel = new JPanel();
        CIGuiUtil.SetTitledBorder(connectionPanel, CONNECTION_PANEL_TITLE);
        
        connectionPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        
        
        // Rows start at 1. With IIS, pool size takes row 1, reuse row 2 and timeout row 3. Without
        // IIS, reuse and timeout take rows 1 and 2.
        gbc.gridy = 1;
        if ( wsInfo.getWebServer().equals("IIS") ) {
            gbc.gridx = 1;
            JLabel connectionPoolSizeLbl = new JLabel(CONNECTION_POOL_SIZE_LABEL);
            connectionPoolSizeLbl.setToolTipText(CONNECTION_POOL_SIZE_PROMPT);
            connectionPoolSizeLbl.setText(CONNECTION_POOL_SIZE_LABEL); 
            connectionPoolSizeTextFld = new JTextField(25);
            // The pool size starts at the fixed default "500", not at a value read from wsInfo.
            connectionPoolSizeTextFld.setText("500");
            connectionPoolSizeTextFld.setToolTipText(CONNECTION_POOL_SIZE_PROMPT);
            connectionPoolSizeTextFld.setSize(20,20);
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets = new Insets(0, 10, 10, 10);
            connectionPanel.add(connectionPoolSizeLbl, gbc);
            
            gbc.gridx = 2;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(0, 0, 10, 0);
            connectionPanel.add(connectionPoolSizeTextFld, gbc);
            
            gbc.gridy++;
        }
        gbc.gridx = 1;
        JLabel reUseConnectionLbl = new JLabel(REUSE_LABEL);
        reUseConnectionLbl.setToolTipText(REUSE_CONNECTION_PROMPT);
        reUseConnectionTextFld = new JTextField(25);
        // Reuse count "250" and timeout "60" are also fixed starting values. OK writes them back
        // unchanged unless the user edits them.
        reUseConnectionTextFld.setText("250");
        reUseConnectionTextFld.setToolTipText(REUSE_CONNECTION_PROMPT);
        reUseConnectionTextFld.setSize(20,20);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(0, 10, 10, 10);
        connectionPanel.add(reUseConnectionLbl, gbc);
        
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 10, 0);
        connectionPanel.add(reUseConnectionTextFld, gbc);
        
        gbc.gridx = 1;
        gbc.gridy++;
        JLabel connectionTimeoutLbl = new JLabel(CONNECTION_TIMEOUT_LABEL);
        connectionTimeoutLbl.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
        connectionTimeoutLbl.setText(CONNECTION_TIMEOUT_LABEL); 
        connectionTimeoutTextFld = new JTextField(25);
        connectionTimeoutTextFld.setText("60");
        connectionTimeoutTextFld.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
        connectionTimeoutTextFld.setSize(20,20);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(0, 10, 10, 10);
        connectionPanel.add(connectionTimeoutLbl, gbc);
        
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 10, 0);
        connectionPanel.add(connectionTimeoutTextFld, gbc);
             
        return connectionPanel;
    }
    
    /**
     * Gets the button panel for the Advanced Options dialog.
     * 
     * @return the button panel.
     */
    private JPanel getButtonPanel()
    {
        // The panel uses its default layout, so OK and Cancel sit side by side in the order they
        // are added.
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        
        return buttonPanel;
    }
    
    
    /**
     * Add UI listeners 
     * 
     */
    private void addUIListeners()
    {
        // Closing the window saves nothing. It disposes the dialog exactly as Cancel does.
        this.addWindowListener(new WindowAdapter()
                {
                    public void windowClosing(WindowEvent we)
                    {
                        close();
                    }
                });
        
        okButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        // Steps run in this order: checkboxes, then Apache paths, then the
                        // numbers. A later failure keeps the dialog open but leaves the earlier
                        // values already stored on wsInfo.
                        wsInfo.setVerboseLogging(verboseCheckBox.isSelected());
                        if ( wsInfo.getWebServer().equals("IIS") ) {
                        	wsInfo.setEnableBuffer(enableBufferCheckBox.isSelected());
                        	wsInfo.setSetSkipCustomErros(skipCustomErrorCheckBox.isSelected());
                        }
                        //Store the apache binary and script paths.
                        if (!setApacheBinPath()) {
                            return;
                        }
                                                
                        String reuseCount = reUseConnectionTextFld.getText();
                        String timeout = connectionTimeoutTextFld.getText();
                        String workerReload = workerFileReloadFld.getText();
                        
                        // poolSize stays null unless the server is IIS, which skips the pool
                        // setter. The other three getText results are passed to parseInt directly.
                        String poolSize = null;
                        if ( wsInfo.getWebServer().equals("IIS") )
                            poolSize = connectionPoolSizeTextFld.getText();
                        
                        
                        
                        // Each value goes through Integer.parseInt, which accepts only an optional
                        // sign and digits. For example, "60" stores 60, while "", " 60" and "6.5"
                        // throw and abort the remaining setters. A value above 2147483647 also
                        // throws.
                        try {
                            if(reuseCount != null)
                                wsInfo.setResueCount(Integer.parseInt(reuseCount));
                            if(timeout != null)
                                wsInfo.setConnectionTimeout(Integer.parseInt(timeout));
                            if(workerReload != null) 
                            	wsInfo.setWorkerFileReloadInterval(Integer.parseInt(workerReload));
                            if(poolSize != null)
                                wsInfo.setConnectionPoolSize(Integer.parseInt(poolSize));
                            
                        }catch(NumberFormatException e) {
                            // After this warning the dialog stays open, so the user can correct
                            // the field. Setters that ran before the bad field keep their new
                            // values.
                            CIGuiUtil.showWarningMessage(AdvDialog.this, "Invalid Input, Please enter a valid number");
                            return;
                        }
                        // The dialog is disposed only when every path and number has been
                        // accepted.
                        close();
                    }
                });
        
        cancelButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        close();
                    }
                });
        // The null check is needed because this field exists only for Apache. Pressing Enter in it
        // moves focus to the script field when that row exists, and to OK otherwise.
        if ( apacheBinPathFld!=null ){
	        apacheBinPathFld.addActionListener(new ActionListener()
	                {
	                    public void actionPerformed(ActionEvent ae)
	                    {
	                    	if ( apacheScriptPathFld != null )
	                    		apacheScriptPathFld.requestFocus();
	                    	else
	                    		okButton.requestFocus();
	                    }
	                });
        }
        if ( apacheScriptChooseFileButton != null ){
	        apacheScriptChooseFileButton.addActionListener ( new ActionListener() 
	        { 
	            public void actionPerformed (ActionEvent ae)   
	            { 
	                // Each time, the shared chooser is set to files only and given this dialog's
	                // title and colour, so settings left by another user of the chooser do not
	                // carry over.
	                chooser.setFileSelectionMode (JFileChooser.FILES_ONLY); 
	                chooser.setDialogTitle(FILE_DIALOG_TITLE);
	                chooser.setForeground(CIGuiUtil.getJRunColor());
	                int returnVal = chooser.showDialog (AdvDialog.this, FILE_DIALOG_BUTTON); 
	                // The field changes only on approval. Cancelling the chooser leaves the
	                // current path text as it was.
	                if(returnVal == JFileChooser.APPROVE_OPTION) { 
	                    apacheScriptPathFld.setText(chooser.getSelectedFile().getAbsolutePath());
	                } 
	            } 
	        });
        }
        if ( apacheBinChooseFileButton != null ) {
	        apacheBinChooseFileButton.addActionListener ( new ActionListener() 
	        { 
	            public void actionPerformed (ActionEvent ae)   
	            { 
	                chooser.setFileSelectionMode (JFileChooser.FILES_ONLY); 
	                chooser.setDialogTitle(FILE_DIALOG_TITLE);
	                chooser.setForeground(CIGuiUtil.getJRunColor());
	                int returnVal = chooser.showDialog (AdvDialog.this, FILE_DIALOG_BUTTON); 
	                if(returnVal == JFileChooser.APPROVE_OPTION) { 
	                    // This only fills in the text. The path is checked later, when OK calls
	                    // setApacheBinPath.
	                    apacheBinPathFld.setText(chooser.getSelectedFile().getAbsolutePath());
	                } 
	            } 
	        });
        }
    }
    
    /**
     * Closes the dialog.
     */
    private void close()
    { 
        // Releases the dialog and ends the modal wait in the caller. Nothing is written to wsInfo
        // here.
        this.dispose();
    }
    
    /**
     * Builds a three-column grid of label, path field and choose button. It starts with a binary
     * row pre-filled from wsInfo, and adds a script row on systems whose file separator is '/'.
     */
    private JPanel getApachePropertiesPanel()
    {
        JPanel apachePanel = new JPanel();
        CIGuiUtil.SetTitledBorder(apachePanel, APACHE_PANEL_TITLE);
        
        apachePanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        
        gbc.gridx = 1;
        gbc.gridy = 1;
        JLabel apacheBinDirLbl = new JLabel(APACHE_BIN_FILE_LABEL);
        apacheBinDirLbl.setToolTipText(APACHE_BIN_FILE_PROMPT);
        apacheBinPathFld = new JTextField(25);
        apacheBinPathFld.setText(wsInfo.getApacheBinPath());
        apacheBinPathFld.setToolTipText(APACHE_BIN_FILE_PROMPT);
        apacheBinChooseFileButton = new JButton(APACHE_CHOOSE_FILE_BUTTON);
        apacheBinChooseFileButton.setToolTipText(APACHE_BIN_FILE_PROMPT);
        
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(0, 10, 10, 10);
        apachePanel.add(apacheBinDirLbl, gbc);
        
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 10, 0);
        apachePanel.add(apacheBinPathFld, gbc);
        
        // Zero margins keep the choose button compact. weightx 0 leaves any spare width to the
        // other columns.
        apacheBinChooseFileButton.setMargin(new Insets(0, 0, 0, 0));
        gbc.gridx = 3;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 5, 10, 10);
        apachePanel.add(apacheBinChooseFileButton, gbc);
        
        // The script path is only offered on Unix-like systems
        if (File.separatorChar == '/') {     
	        // The script row reuses the same constraints object, so gridy moves to row 2 and gridx
	        // restarts at the label column.
	        gbc.gridx = 1;
	        gbc.gridy++;
	        JLabel apacheScriptDirLbl = new JLabel(APACHE_SCRIPT_FILE_LABEL);
	        apacheScriptDirLbl.setToolTipText(APACHE_SCRIPT_FILE_PROMPT);
	        apacheScriptPathFld = new JTextField(25);
	        apacheScriptPathFld.setText(wsInfo.getApacheScriptPath());
	        apacheScriptPathFld.setToolTipText(APACHE_SCRIPT_FILE_PROMPT);
	        apacheScriptChooseFileButton = new JButton(APACHE_CHOOSE_FILE_BUTTON);
	        apacheScriptChooseFileButton.setToolTipText(APACHE_SCRIPT_FILE_PROMPT);
	        
	        gbc.anchor = GridBagConstraints.EAST;
	        gbc.insets = new Insets(0, 10, 10, 10);
	        apachePanel.add(apacheScriptDirLbl, gbc);
	        
	        gbc.gridx = 2;
	        gbc.anchor = GridBagConstraints.WEST;
	        gbc.insets = new Insets(0, 0, 10, 0);
	        apachePanel.add(apacheScriptPathFld, gbc);
	        
	        apacheScriptChooseFileButton.setMargin(new Insets(0, 0, 0, 0));
	        gbc.gridx = 3;
	        gbc.weightx = 0;
	        gbc.insets = new Insets(0, 5, 10, 10);
	        apachePanel.add(apacheScriptChooseFileButton, gbc);
        }
        // After this returns, apacheBinPathFld is always non-null, which is how setApacheBinPath
        // recognises the Apache case.
        return apachePanel;
    }   

    /**
     * Store the apache binary and script paths.
     */
    private boolean setApacheBinPath() 
    {
        // Returns true without doing anything for non-Apache servers, because the bin field is
        // then null. The script path is stored only after the binary path has been accepted.
        if (apacheBinPathFld != null) {
            try { 
	            wsInfo.setApacheBinPath(apacheBinPathFld.getText());
	            if (apacheScriptPathFld != null)
	                wsInfo.setApacheScriptPath(apacheScriptPathFld.getText());
            } catch(ConnectorInstallerException e) {
                // Focus returns to the binary field even when it was the script path that was
                // rejected. Returning false tells the OK handler to stop before parsing the
                // numbers.
                apacheBinPathFld.requestFocus();
                CIGuiUtil.showWarningMessage(AdvDialog.this, e);
                return false;
            }
        }
        return true;
    }
    
}

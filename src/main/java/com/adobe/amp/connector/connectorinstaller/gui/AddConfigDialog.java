/*
 * Modal dialog that collects the settings for adding or editing one web server connector
 * configuration. It builds up to four stacked panels: API Manager node load factors, an optional
 * CF server section that appears only when instances.xml exists, the web server choice with its
 * directory or IIS site, and the OK/Close buttons. Every choice is written into one shared
 * WebServerInfo (wsInfo). Pressing OK copies the load factors into wsInfo and starts
 * AddConfigThread. That thread connects through CIJndi, builds a WebServerInstaller, installs for
 * one site or for each IIS site in turn, and registers the result with the owning ConfigFrame.
 * setOkButtonEnabled is run again after each change that touches a required field.
 */
package com.adobe.amp.connector.connectorinstaller.gui;

import com.adobe.amp.connector.connectorinstaller.ApacheWebSites;
import com.adobe.amp.connector.connectorinstaller.CIJndi;
import com.adobe.amp.connector.connectorinstaller.CIUtil;
import com.adobe.amp.connector.connectorinstaller.ConfigParser;
import com.adobe.amp.connector.connectorinstaller.ConnectorInstallerException;
import com.adobe.amp.connector.connectorinstaller.IISWebSites;
import com.adobe.amp.connector.connectorinstaller.WebServerException;
import com.adobe.amp.connector.connectorinstaller.WebServerInfo;
import com.adobe.amp.connector.connectorinstaller.WebServerInstaller;
import com.adobe.amp.connector.connectorinstaller.WebServerState;
import com.adobe.amp.connector.connectorinstaller.WebSite;
import com.adobe.amp.connector.connectorinstaller.Win32Handler;
import com.adobe.amp.connector.util.RB;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * The widgets, wsInfo and hostInfo are instance state shared by the builders, the listeners and
 * the inner AddConfigThread, which reads and writes them from its own thread.
 */
public class AddConfigDialog extends JDialog
{
    /* ------------------------- Static Variables ---------------------- */

    String WINDOW_TITLE;
    /**
     * These static labels and prompts are resolved from the resource bundle once, at class
     * initialisation, and are shared by every dialog instance.
     */
    private final static String APIMANAGER_PANEL_TITLE =
        RB.getString(AddConfigDialog.class, "Add.APIManagerPanelTitle");

    private final static String CFSERVER_PANEL_TITLE =
        RB.getString(AddConfigDialog.class, "Add.CFServerPanelTitle");

    private final static String WEBSERVER_PANEL_TITLE =
        RB.getString(AddConfigDialog.class, "Add.WebServerPanelTitle");

    private final static String DIR_DIALOG_TITLE =
        RB.getString(AddConfigDialog.class, "Add.DirDialogTitle");

    private final static String DIR_DIALOG_BUTTON =
        RB.getString(AddConfigDialog.class, "Add.DirDialogButton");

    private final static String WEBSERVER_LABEL =
        RB.getString(AddConfigDialog.class, "Add.WebServerLabel");

    private final static String WEBSERVER_DIR_LABEL =
        RB.getString(AddConfigDialog.class, "Add.WebServerDirLabel");

    private final static String IIS_WEBSITE_LABEL =
        RB.getString(AddConfigDialog.class, "Add.WebSiteLabel");

    private final static String APACHE_WEBSITE_LABEL =
        RB.getString(AddConfigDialog.class, "Add.WebSiteLabel1");

    /**
     * This key is looked up against AdvDialog's bundle, not this class's.
     */
    private final static String STICKY_SESSIONS_LABEL =
        RB.getString(AdvDialog.class, "Add.StickySessionLabel");
    /**
     * Its selection reaches wsInfo only when OK is pressed, where it becomes the API Manager
     * sticky-session flag.
     */
    private JCheckBox stickySesssionCheckBox = new JCheckBox(STICKY_SESSIONS_LABEL);

    private final static String CF_ENABLE_LABEL =
        RB.getString(AddConfigDialog.class, "Add.CFServerEnableLabel");
    /**
     * Present only in the CF panel. Toggling it enables or disables the host, cluster and instance
     * controls and sets the CF flag in wsInfo.
     */
    private JCheckBox cfEnableCheckBox = new JCheckBox(CF_ENABLE_LABEL);

    private final static String CFSERVER_HOST_LABEL =
        RB.getString(AddConfigDialog.class, "Add.CfServerHostLabel");

    private final static String CFCLUSTER_NAME_LABEL =
        RB.getString(AddConfigDialog.class, "Add.CFServerClusterLabel");

    private final static String CFINSTANCE_NAME_LABEL =
        RB.getString(AddConfigDialog.class, "Add.CFServerInstanceLabel");

    private final static String HOST_PROMPT =
        RB.getString(AddConfigDialog.class, "Add.HostPrompt");

    private final static String W64_LABEL =
        RB.getString(AddConfigDialog.class, "Add.W64Label");
    /**
     * Added to the layout only on the two 64-bit platform codes checked in getWebServerPanel. It
     * is enabled only while IIS is selected, and its selection is passed to wsInfo.setWS32.
     */
    private  JCheckBox w64CheckBox  = new JCheckBox(W64_LABEL);

    private final static String IIS_PROMPT =
        RB.getString(AddConfigDialog.class, "Add.IISPrompt");

    private final static String APACHE_PROMPT =
        RB.getString(AddConfigDialog.class, "Add.ApachePrompt");

    private final static String APACHE_WEBSITE_PROMPT =
        RB.getString(AddConfigDialog.class, "Add.ApacheWebSitePrompt");

    private final static String IPLANET_PROMPT =
        RB.getString(AddConfigDialog.class, "Add.NESPrompt");

    private final static String WEB_SERVER_PROMPT =
        RB.getString(AddConfigDialog.class, "Add.WebServerPrompt");

    private final static String CHOOSE_DIR_BUTTON =
        RB.getString(AddConfigDialog.class, "Add.ChooseDirButton");

    private final static String ADVANCED_BUTTON =
        RB.getString(AddConfigDialog.class, "Add.AdvancedButton");

    private final static String OK_BUTTON =
        RB.getString(AddConfigDialog.class, "Add.OkButton");

    private final static String CANCEL_BUTTON =
        RB.getString(AddConfigDialog.class, "Add.CloseButton");

    /* --------------------------- Members ----------------------------- */

    private JLabel webServerLbl = new JLabel(WEBSERVER_LABEL);
    /**
     * Built in getWebServerPanel from wsInfo's supported servers. Its display item is mapped back
     * to a server code by setWebServer.
     */
    private JComboBox webServerCombo;
    private JLabel webServerDirLbl = new JLabel(WEBSERVER_DIR_LABEL);
    /**
     * Holds the web server directory for non-IIS servers. It is disabled for IIS, checked with
     * isDirectory before installing, and passed to ApacheWebSites to list sites.
     */
    private JTextField webServerDirFld = new JTextField(25);
    private JButton chooseDirButton = new JButton(CHOOSE_DIR_BUTTON);

    private JLabel iisWebSiteLbl = new JLabel(IIS_WEBSITE_LABEL);
    private JLabel apacheWebSiteLbl = new JLabel(APACHE_WEBSITE_LABEL);
    /**
     * Stays null unless wsInfo reports IIS as supported, so setTabOrder, setWebServer,
     * setOkButtonEnabled and the layout all test it for null first.
     */
    private JComboBox iisWebSiteCombo;
    /**
     * Created only when at least one configurable IIS site was found; otherwise it stays null and
     * is skipped in the layout.
     */
    private JLabel iisWebsiteInfo;
    /**
     * Starts empty and is refilled only by setApacheWebSiteList when Apache is the selected
     * server.
     */
    private JComboBox apacheWebSiteCombo = new JComboBox();

    /**
     * Parallel lists with one label and one text field per API Manager node, filled in map order.
     * Each field's component name is the node key, which the OK handler uses to write the edited
     * lbfactor back.
     */
    private ArrayList<JLabel> nodesLbFactorLblList = new ArrayList<JLabel>();
    private ArrayList<JTextField> nodesLbFactorFldList = new ArrayList<JTextField>();

    private JLabel cfServerHostLbl = new JLabel(CFSERVER_HOST_LABEL);
    /**
     * Defaults to localhost, so the add constructor already attempts a connection before the user
     * edits anything.
     */
    private JTextField cfServerHostFld = new JTextField("localhost", 20);
    private JLabel cfServerClusterLbl = new JLabel(CFCLUSTER_NAME_LABEL);
    private JLabel cfServerInstanceLbl = new JLabel(CFINSTANCE_NAME_LABEL);
    /**
     * Both combos are created only by getCfServerPanel and stay null when that panel is skipped.
     * For that reason their listeners are registered only when cfServerPanel is non-null.
     */
    private JComboBox cfClusterCombo;
    private JComboBox cfInstanceCombo;

    private JButton advanceButton = new JButton(ADVANCED_BUTTON);
    private JButton okButton = new JButton(OK_BUTTON);
    private JButton cancelButton = new JButton(CANCEL_BUTTON);

    /**
     * False for the edit constructor. In that mode AddConfigThread skips installConnector and
     * frame.addConfig and only disposes the dialog.
     */
    private boolean isAdd = true;

    private JPanel apiManagerPanel;
    private JPanel cfServerPanel;
    private JPanel webServerPanel;
    private JPanel buttonsPanel;

    private TitledBorder webServerBorder;

    /**
     * The same chooser instance is handed to AdvDialog, so both dialogs share its current
     * directory between uses.
     */
    private JFileChooser chooser = new JFileChooser("/");

    /**
     * The model edited by this dialog. Add mode creates a fresh one with the IIS filter on; edit
     * mode calls the setters directly on the object the caller passed in.
     */
    private WebServerInfo wsInfo;

    private ConfigFrame frame;
    /**
     * The last successful CIJndi connection, null until getAppServerProperties first succeeds. It
     * lets later calls skip reconnecting and gives back the previous host text on failure.
     */
    private CIJndi hostInfo;
    private String IISWebRoot;
    /**
     * Set when the matching site combo has no usable entries, so setWebServer does not re-enable a
     * combo that holds only a placeholder or nothing.
     */
    private boolean iisDisabled = false;
    private boolean apacheDisabled = false;
    
    /* ------------------------ Constructors --------------------------- */

    public AddConfigDialog( ConfigFrame frame) {
        // Add mode: build the dialog, then try to connect right away using the default host text.
        super(frame, true);
        initDialog(frame, true);

        // A connection failure here only shows a message; the dialog still opens so the user can
        // correct the host.
        try {
            getAppServerProperties(false); // do not throw exception
        } catch (Exception e) {
            CIGuiUtil.showMessage(this, e.getLocalizedMessage());
        }
        // Enter triggers OK only when OK is usable; otherwise Close becomes the default button so
        // Enter never lands on a disabled button.
        boolean okEnabled = setOkButtonEnabled();
        if (okEnabled)
            getRootPane().setDefaultButton(okButton);
        else
            getRootPane().setDefaultButton(cancelButton);
    }

    /**
     * Edit mode keeps the caller's wsInfo. It does not connect or choose a default button at
     * construction; that waits for the host field or OK.
     */
    public AddConfigDialog(ConfigFrame frame, WebServerInfo wsInfo) {
        super(frame, true);
        this.wsInfo = wsInfo;
        initDialog(frame, false);
    }

    private void initDialog(ConfigFrame frame, boolean isAdd) {

        this.frame = frame;
        this.isAdd = isAdd;

        // Only a new configuration gets a fresh WebServerInfo. Building the panels afterwards
        // depends on wsInfo being non-null, since the API Manager builder stores nodes into it.
        if (isAdd) {
            WINDOW_TITLE = RB.getString(this, "Add.WindowTitle");
            wsInfo = new WebServerInfo();
            wsInfo.setUseIISFilter(true);
        } else {
            WINDOW_TITLE = RB.getString(this, "Edit.WindowTitle");
        }
        this.setTitle(WINDOW_TITLE);

        // Closing the window disposes the dialog without running the Close button's listener.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        Container contentPane = getContentPane();
        GridBagLayout rootGrid = new GridBagLayout();
        contentPane.setLayout(rootGrid);

        GridBagConstraints rootCons = new GridBagConstraints();
        // One constraints object is reused and gridy is bumped before each panel, so the panels
        // stack vertically in build order. When the CF panel is skipped, the later panels simply
        // take the next rows.
        rootCons.fill = GridBagConstraints.BOTH;
        rootCons.ipady = 10;
        rootCons.ipadx = 0;

        apiManagerPanel = getAPIManagerPanel();
        rootCons.gridy = 1;
        rootCons.anchor = GridBagConstraints.EAST;
        rootGrid.setConstraints(apiManagerPanel, rootCons);
        contentPane.add(apiManagerPanel);

        // -- add cf server panel only if instances.xml file exists
        String configdir = CIUtil.getCfConfigDir();
        // The CF panel depends on instances.xml under the CF config directory. Without it
        // cfServerPanel stays null, which later disables the CF listeners.
        String instancesXml= configdir + File.separator + "instances.xml";
        if (new File(instancesXml).exists()){
            cfServerPanel = getCfServerPanel();
            rootCons.gridy++;
            rootCons.anchor = GridBagConstraints.EAST;
            rootGrid.setConstraints(cfServerPanel, rootCons);
            contentPane.add(cfServerPanel);
        }else{
            cfServerPanel = null;
        }

        webServerPanel = getWebServerPanel();
        rootCons.gridy++;
        rootGrid.setConstraints(webServerPanel, rootCons);
        contentPane.add(webServerPanel);

        buttonsPanel = getButtonsPanel();
        rootCons.gridy++;
        rootGrid.setConstraints(buttonsPanel, rootCons);
        contentPane.add(buttonsPanel);

        // Listeners are attached only after every widget exists and initial selections are made.
        // Because of this, the setSelectedIndex calls during construction fire no handlers and
        // wsInfo is not touched by them.
        pack();

        setTabOrder();
        addUIListeners();
    }

    /* ----------------------------- Methods --------------------------- */

    // ----APIMANAGER PANEL----

    private JPanel getAPIManagerPanel() {
        // Builds one labelled load-factor field per API Manager node and stores the node map in
        // wsInfo. Failing to find nodes is fatal for the whole application.
        JPanel apiManagerPanel = new JPanel();

        CIGuiUtil.SetTitledBorder(apiManagerPanel, APIMANAGER_PANEL_TITLE);
        apiManagerPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;

        try {
            // parse the cluster.xml to get API Manager nodes
            Map nodes = null;
            // The search starts from the parent of the JRun directory. For example, jrundir /a/b/c
            // gives /a/b/cluster.xml first, then /a/conf/cluster.xml, and finally
            // /a/conf/config.xml.
            String jrundir = CIUtil.getJRunDir();
            String configdir = new File(jrundir).getParent();
            String clusterXml = configdir + File.separator + "cluster.xml";
            if (!new File(clusterXml).exists()){
                clusterXml = new File(configdir).getParent() + File.separator + "conf" + File.separator + "cluster.xml";
            }
            // Cluster nodes are tried first; a null result from the cluster parser, or a missing
            // file, falls through to the plain node list in config.xml.
            if (new File(clusterXml).exists()){
                ConfigParser cp = new ConfigParser(clusterXml);
                nodes = cp.doAPIManagerClusterNodes(wsInfo);
            }
            // A missing config.xml is turned into an exception so that it takes the same
            // warning-and-exit path as an empty result.
            if (nodes == null){
                String configXml = new File(configdir).getParent() + File.separator + "conf" +File.separator + "config.xml";
                if (!new File(configXml).exists()) throw new Exception();
                ConfigParser cp = new ConfigParser(configXml);
                nodes = cp.doAPIManagerNodes(wsInfo);
            }

            if (nodes == null)
                throw new Exception();

            wsInfo.setAPIManagerClusterNodes(nodes);
        } catch (Exception e) {
            CIGuiUtil.showWarningMessage(this, RB.getString(this, "CiGui.BadAPIManagerConfig"));
            // Any exception in the lookup, including parser errors, shows the warning and then
            // terminates the JVM with status 1.
            System.exit(1);
        }

        stickySesssionCheckBox.setBackground(CIGuiUtil.getJRunColor());
        stickySesssionCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);

        gbc.gridy = 0;
        // gridy is incremented before each row, so the first node sits on row 1. Each node's label
        // goes in column 1 and a two-column field in column 2.
        for (Map.Entry<String, Map<String, Object>> entry : wsInfo.getAPIManagerClusterNodes().entrySet()) {
            final String name = entry.getKey();
            final Map<String, Object> innermap = entry.getValue();

            JLabel nodeLbl = new JLabel();
            nodeLbl.setText(RB.getString(AddConfigDialog.class, "Add.NodesLbFactorLabel", name));
            gbc.gridx = 1;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets = new java.awt.Insets(0, 10, 10, 10);
            apiManagerPanel.add(nodeLbl, gbc);

            JTextField nodeFld = new JTextField();
            // The field name must equal the node map key; the OK handler looks the node up by this
            // name to store the edited lbfactor.
            nodeFld.setName(name);
            nodeFld.setText((String)innermap.get("lbfactor"));
            nodeFld.setColumns(2);
            gbc.gridx = 2;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new java.awt.Insets(0, 0, 10, 10);
            apiManagerPanel.add(nodeFld, gbc);

            nodesLbFactorLblList.add(nodeLbl);
            nodesLbFactorFldList.add(nodeFld);
        }

        return apiManagerPanel;
    }


    //----CFSERVER PANEL----

    private JPanel getCfServerPanel() {
    	// Every CF control starts disabled and becomes usable only through the enable checkbox's
    	// listener.
    	JPanel cfServerPanel = new JPanel();

        CIGuiUtil.SetTitledBorder(cfServerPanel, CFSERVER_PANEL_TITLE);
        cfServerPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets = new java.awt.Insets(0, 10, 10, 0);
        cfEnableCheckBox.setBackground(CIGuiUtil.getJRunColor());
        cfEnableCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
        cfServerPanel.add(cfEnableCheckBox, gbc);

                cfServerHostLbl.setToolTipText(HOST_PROMPT);
        gbc.gridx = 1;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new java.awt.Insets(0, 10, 10, 10);
        cfServerHostLbl.setEnabled(false);
        cfServerPanel.add(cfServerHostLbl, gbc);
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(0, 0, 10, 10);
        cfServerHostFld.setEnabled(false);
        cfServerPanel.add(cfServerHostFld, gbc);

        gbc.gridx = 1;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new java.awt.Insets(0, 10, 10, 10);
        cfServerInstanceLbl.setEnabled(false);
        cfServerPanel.add(cfServerInstanceLbl, gbc);
        // Any exception while reading instances.xml is swallowed, leaving the instance list with
        // whatever was gathered so far, possibly nothing.
        ArrayList instances = new ArrayList();
        try{
	        String configdir = CIUtil.getCfConfigDir();
	        String instanceXml = configdir + File.separator + "instances.xml";
	        if (new File(instanceXml).exists()){
	        	ConfigParser cp = new ConfigParser(instanceXml);
	        	Map instanceMap = cp.doCfServerList();
	        	Set keys = instanceMap.keySet();
	        	Iterator iter = keys.iterator();
	        	while (iter.hasNext()){
	        		String instanceName = (String)iter.next();
	        		Map<String, Object> map = (Map) instanceMap.get(instanceName);
                    String remote = (String)map.get("remote");
                    // parseBoolean is case-insensitive and yields false for null, so an instance
                    // without a remote attribute counts as local and is listed.
                    if (!Boolean.parseBoolean(remote)){
                        instances.add(instanceName);
                    }
	        	}
	        }
        }catch(Exception e){
            // ignore the exception
        }

        //sort
        Collections.sort(instances, new Comparator<String>() {

            @Override
            public int compare(String instance1, String instance2) {    
                // The cfusion instance always sorts first and the rest sort case-insensitively.
                // For example, beta, cfusion, Alpha becomes cfusion, Alpha, beta.
                if (instance1.equals("cfusion")) return -1;
                if (instance2.equals("cfusion")) return 1;
                return instance1.toLowerCase().compareTo(instance2.toLowerCase());
            } 
        });
        
        // Selecting the first instance here does not reach wsInfo, because only the instance
        // combo's listener writes the instance name and it is attached later.
        cfInstanceCombo = new JComboBox();
        for (int i=0; i<instances.size(); i++){ cfInstanceCombo.addItem(instances.get(i)); }
        if (cfInstanceCombo.getItemCount() > 0)
            cfInstanceCombo.setSelectedIndex(0);
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(0, 0, 10, 10);
        cfInstanceCombo.setEnabled(false);
        cfServerPanel.add(cfInstanceCombo, gbc);

        gbc.gridx = 1;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new java.awt.Insets(0, 10, 10, 10);
        cfServerClusterLbl.setEnabled(false);
        cfServerPanel.add(cfServerClusterLbl, gbc);
        // The full cluster map is stored in wsInfo, but only clusters whose serverlist is
        // non-empty are offered in the combo.
        ArrayList clusters = new ArrayList();
        try{
	        String configdir = CIUtil.getCfConfigDir();
	        String clusterXml = configdir + File.separator + "cluster.xml";
	        if (new File(clusterXml).exists()){
	        	ConfigParser cp = new ConfigParser(clusterXml);
	        	Map clusterMap = cp.doClusterList();
                wsInfo.setCfClusterMap(clusterMap);
	        	Set keys = clusterMap.keySet();
	        	Iterator iter = keys.iterator();
	        	while (iter.hasNext()){
	        		String clusterName = (String)iter.next();
	        		Map<String, Object> map = (Map)clusterMap.get(clusterName);
                    // A null or empty serverlist leaves the cluster out, so a cluster with no
                    // servers cannot be chosen.
                    ArrayList servers = (ArrayList)map.get("serverlist");
                    if (servers != null && servers.size()>0)
                        clusters.add(clusterName);
	        	}
	        }
        }catch(Exception e){
            // ignore the exception
        }

        //sort
        Collections.sort(clusters, new Comparator<String>() {

            @Override
            public int compare(String cluster1, String cluster2) {
                // Clusters sort case-insensitively with no special first entry; the blank entry is
                // inserted ahead of them afterwards.
                return cluster1.toLowerCase().compareTo(cluster2.toLowerCase());
            } 
        });
        
        cfClusterCombo = new JComboBox();
        // The blank first entry means no cluster. With it selected, the cluster listener enables
        // the instance combo instead.
        cfClusterCombo.addItem("");
        for (int i=0; i<clusters.size(); i++){ cfClusterCombo.addItem(clusters.get(i)); }
        cfClusterCombo.setSelectedIndex(0);
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(0, 0, 10, 10);
        cfClusterCombo.setEnabled(false);
        cfServerPanel.add(cfClusterCombo, gbc);
        // A count of 1 means only the blank entry exists. The enable checkbox handler relies on
        // the same count and will not enable the cluster controls in that case.
        if (cfClusterCombo.getItemCount() == 1){
        	cfServerClusterLbl.setEnabled(false);
        	cfClusterCombo.setEnabled(false);
        }

        return cfServerPanel;
    }

    //----WEBSERVER PANEL----

    private JPanel getWebServerPanel() {
        // Lays out the web server rows and also fills the IIS site list, which requires querying
        // the installed sites.
        JPanel webServerPanel = new JPanel(true);

        webServerBorder = CIGuiUtil.SetTitledBorder(webServerPanel, WEBSERVER_PANEL_TITLE);
        webServerBorder.setTitleColor(CIGuiUtil.getJRunLightColor());
        webServerPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // WEBSERVER:
        webServerCombo = new JComboBox(wsInfo.getSupportedWebServers());
        if (webServerCombo.getItemCount() > 0)
            webServerCombo.setSelectedIndex(0);
        try {
            setWebServer();
        } catch (Exception e1) {}

        // The IIS site combo is built only when IIS is a supported server. A
        // ConnectorInstallerException is reported as a warning, while any other exception is
        // silently dropped.
        if (this.wsInfo.isSupportedWebServer("IIS")) {
            iisWebSiteCombo = new JComboBox();

            try{
                boolean globalSitePresent = false;
                IISWebSites webSites = new IISWebSites(true);
                ListIterator iter = webSites.getConfigurable().listIterator();
                ArrayList sites = new ArrayList();
                while (iter.hasNext()) {
                    WebSite site = (WebSite) iter.next();
                    sites.add(site.getSiteName());
                    if (site.isGlobalSite()) {
                        globalSitePresent = true;
                    }
                }
                int noOfWebSites = sites.size();
                if (noOfWebSites == 0) {
                    CIGuiUtil.showWarningMessage(this, RB.getString(CIUtil.class, "CI.IISWebServerUnconfigurable"));
                } else {
                    // The all-individually entry is offered only when there are at least two real
                    // sites. With a global entry present, three names are needed; for example,
                    // global, A and B gives 3 > 2, so it is offered.
                    boolean allIndividullyRequired = globalSitePresent ? noOfWebSites > 2 : noOfWebSites > 1;

                    //perform lexicographic sort of web sites
                    Collections.sort(sites, new Comparator<String>() {

                        // The all-sites tag always sorts to the front and the rest sort
                        // case-insensitively, so the global entry stays at index 0.
                        @Override
                        public int compare(String site1, String site2) {
                            // test IIS flags to make sure they don't show up in the wrong place
                            if (site1.equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag")))
                                return -1; // sort to the front

                            if (site2.equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag")))
                                return 1; // sort to the front

                            return site1.toLowerCase().compareTo(site2.toLowerCase());
                        }
                    });

                    if (allIndividullyRequired) {
                        if (globalSitePresent) {
                            // Placed at index 1, right after the global entry, when there is one,
                            // otherwise at index 0. Either way the tags stay ahead of every real
                            // site.
                            sites.add(1, RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag"));
                        } else {
                            sites.add(0, RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag"));
                        }
                    }
                    for (int i=0; i<sites.size(); i++){ iisWebSiteCombo.addItem(sites.get(i)); }

                    // Totals for the info label: one is subtracted from getAllSites, and the
                    // global entry is not counted as configurable. For example, 5 sites from
                    // getAllSites and 3 configurable names including global show 4 and 2.
                    int totalWebsites = webSites.getAllSites().size()-1;
                    int configurableWebsites = (globalSitePresent ? noOfWebSites-1 : noOfWebSites);
                    StringBuilder infoString = new StringBuilder();
                    infoString.append("<html><i>");
                    infoString.append(RB.getString(AddConfigDialog.class, "Add.WebSiteInfo.TotalWebsites"));
                    infoString.append(": <b>").append(totalWebsites).append("</b> ");
                    infoString.append(RB.getString(AddConfigDialog.class, "Add.WebSiteInfo.ConfigurableWebsites"));
                    infoString.append(": <b>").append(configurableWebsites).append(" </b></i></html>");
                    iisWebsiteInfo = new JLabel(infoString.toString());
                }
            } catch (ConnectorInstallerException e1) {
                CIGuiUtil.showWarningMessage(this, e1);
            } catch (Exception e1) {}
            
            // An empty combo, whether there were no sites or an exception occurred, gets a
            // disabled placeholder and sets iisDisabled so setWebServer will not re-enable it.
            if (iisWebSiteCombo.getItemCount() > 0) {
                iisWebSiteCombo.setSelectedIndex(0);
            } else {
                iisWebSiteCombo.addItem(RB.getString(AddConfigDialog.class, "Add.NoWebSitesGuiTag"));
                iisWebSiteCombo.setEnabled(false);
                iisDisabled = true;
            }
        }

        // Row order: server, directory with chooser button, Apache site, then the IIS site and its
        // info label when present, the 64-bit box on matching platforms, and the Advanced button
        // last.
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new java.awt.Insets(10, 10, 10, 10);
        webServerPanel.add(webServerLbl, gbc);
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(10, 0, 10, 0);
        webServerPanel.add(webServerCombo, gbc);

        gbc.gridx = 1;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new java.awt.Insets(0, 10, 10, 10);
        webServerPanel.add(webServerDirLbl, gbc);
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(0, 0, 10, 0);
        webServerPanel.add(webServerDirFld, gbc);
        chooseDirButton.setMargin(new Insets(0, 0, 0, 0));
        gbc.gridx = 3;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new java.awt.Insets(0, 5, 10, 10);
        webServerPanel.add(chooseDirButton, gbc);

        gbc.gridx = 1;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new java.awt.Insets(0, 10, 10, 10);
        webServerPanel.add(apacheWebSiteLbl, gbc);
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(0, 0, 10, 0);
        webServerPanel.add(apacheWebSiteCombo, gbc);

        if (iisWebSiteCombo != null) {
            gbc.gridx = 1;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets = new java.awt.Insets(0, 10, 10, 10);
            webServerPanel.add(iisWebSiteLbl, gbc);
            gbc.gridx = 2;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new java.awt.Insets(0, 0, 10, 0);
            webServerPanel.add(iisWebSiteCombo, gbc);

            if (iisWebsiteInfo != null) {
                gbc.gridx = 2;
                gbc.gridy++;
                // gridwidth stays at 2 on the shared constraints from here on, so every later row
                // also spans columns 2 and 3.
                gbc.gridwidth = 2;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new java.awt.Insets(0, 0, 10, 0);
                webServerPanel.add(iisWebsiteInfo, gbc);
            }
        }

        // Only these two platform codes get the checkbox; elsewhere it exists but is never shown.
        if (wsInfo.getPlatform().equals("intel-win64") || wsInfo.getPlatform().equals("sparc-solaris64")) {
            gbc.gridx = 2;
            gbc.gridy++;
            gbc.gridwidth = 2;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new java.awt.Insets(0, 0, 10, 0);
            webServerPanel.add(w64CheckBox, gbc);

        }
        
        // ADVANCED
        gbc.gridx = 2;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new java.awt.Insets(0, 10, 10, 10);
        webServerPanel.add(advanceButton, gbc);

        return webServerPanel;
    }
    

    /**
     * Right-aligned OK and Close buttons with a fixed 15-pixel strut between them.
     */
    private JPanel getButtonsPanel() {
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(okButton);
        buttonsPanel.add(Box.createHorizontalStrut(15));    // space out buttons
        buttonsPanel.add(cancelButton);

        return buttonsPanel;
    }

    /**
     * Sets up a closed focus cycle: host, server, directory, chooser, the IIS site when present,
     * Advanced, OK, Close, and back to host. The CF panel's other controls are not part of this
     * chain.
     */
    private void setTabOrder() {
        cfServerHostFld.setNextFocusableComponent(webServerCombo);
        webServerCombo.setNextFocusableComponent(webServerDirFld);
        webServerDirFld.setNextFocusableComponent(chooseDirButton);
        if (iisWebSiteCombo != null) {
            chooseDirButton.setNextFocusableComponent(iisWebSiteCombo);
            iisWebSiteCombo.setNextFocusableComponent(advanceButton);
        } else {
            chooseDirButton.setNextFocusableComponent(advanceButton);
        }
        advanceButton.setNextFocusableComponent(okButton);
        okButton.setNextFocusableComponent(cancelButton);
        cancelButton.setNextFocusableComponent(cfServerHostFld);
    }

    /**
     * Maps the selected display item to a server code, stores it in wsInfo, and switches widget
     * states. IIS disables the directory and Apache controls; any other code enables them.
     */
    private void setWebServer() throws ConnectorInstallerException {
        String wsCode = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
        wsInfo.setWebServer(wsCode);

        // configure for web server type
        webServerLbl.setToolTipText(WEB_SERVER_PROMPT);
        boolean isIIS = false;
        boolean isApache = false;
        // Only the IIS and Apache codes set extra tooltips. Other codes just get the directory
        // controls enabled, without Apache prompts.
        if (wsCode.equals("IIS")) {
            iisWebSiteLbl.setToolTipText(IIS_PROMPT);
            isIIS = true;
        } else if (wsCode.equals("Apache")) {
            webServerDirLbl.setToolTipText(APACHE_PROMPT);
            webServerDirFld.setToolTipText(APACHE_PROMPT);
            chooseDirButton.setToolTipText(APACHE_PROMPT);

            apacheWebSiteLbl.setToolTipText(APACHE_WEBSITE_PROMPT);
            isApache = true;
        }

        // The directory field, chooser and Apache site label follow the inverse of isIIS, so for
        // any non-IIS server they are enabled.
        webServerDirLbl.setEnabled(!isIIS);
        CIGuiUtil.setTextEnable(webServerDirFld, !isIIS);
        chooseDirButton.setEnabled(!isIIS);

        apacheWebSiteLbl.setEnabled(!isIIS);
        // A combo flagged by setApacheWebSiteList as failed or empty is left disabled even when
        // switching away from IIS.
        if (!apacheDisabled) {
            apacheWebSiteCombo.setEnabled(!isIIS);
        }

        // On Mac OS X, choosing Apache fills in a fixed default directory and immediately reloads
        // the Apache site list from it.
        if (isApache && wsInfo.getOSName().equals("Mac OS X")) {
            webServerDirFld.setText("/etc/apache2");
            setApacheWebSiteList();
        }

        // IIS widgets, including the 64-bit checkbox, are toggled only when the IIS site combo
        // exists; otherwise the checkbox keeps its initial enabled state.
        if (iisWebSiteCombo != null) {
            iisWebSiteLbl.setEnabled(isIIS);
            if (!iisDisabled) {
                iisWebSiteCombo.setEnabled(isIIS);
            }

            w64CheckBox.setEnabled(isIIS);
            if (iisWebsiteInfo != null) {
                iisWebsiteInfo.setEnabled(isIIS);
            }
        }
    }

    private void addUIListeners() {

        // OK copies the sticky flag and the edited load factors into wsInfo on the event thread,
        // then does the slow connect-and-install work on a new AddConfigThread.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // get Advanced dialog properties
                wsInfo.setAPIManagerStickySession(stickySesssionCheckBox.isSelected());

                // save the lbfactor info
                for (JTextField nodeFld : nodesLbFactorFldList) {
                    // Field text is stored as typed, with no numeric check. The node is found by
                    // the field name set in getAPIManagerPanel.
                    String nodeName = nodeFld.getName();
                    String lbfactor = nodeFld.getText();
                    Map<String, Object> props = wsInfo.getAPIManagerClusterNodes().get(nodeName);
                    props.put("lbfactor", lbfactor);
                }

                // A new thread is started on every press while OK stays enabled.
                AddConfigThread addTh = new AddConfigThread();
                addTh.start();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        // Only directories can be picked. An approved directory replaces the field text, reloads
        // the Apache site list and rechecks OK.
        chooseDirButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setDialogTitle(DIR_DIALOG_TITLE);
                chooser.setForeground(CIGuiUtil.getJRunColor());
                int returnVal = chooser.showDialog(AddConfigDialog.this, DIR_DIALOG_BUTTON);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = chooser.getSelectedFile();
                    if (file.isDirectory()) {
                        webServerDirFld.setText(file.getAbsolutePath());
                        setApacheWebSiteList();
                        setOkButtonEnabled();
                    }
                }
            }
        });

        // Typing alone does not reload the Apache sites; losing focus only rechecks OK.
        webServerDirFld.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent evt) {
            }

            public void focusLost(FocusEvent evt) {
                // Temporary focus loss, such as switching windows, is ignored, so OK is rechecked
                // only on a permanent focus change.
                if (evt.isTemporary()) {
                    return;
                }

                setOkButtonEnabled();
            }
        });

        // Enter in the directory field reloads the Apache site list from the typed path and then
        // rechecks OK.
        webServerDirFld.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setApacheWebSiteList();
                setOkButtonEnabled();
            }
        });

        // AdvDialog receives the same wsInfo and chooser. After setVisible returns, the site list
        // and OK state are recomputed from wsInfo and the fields.
        advanceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                AdvDialog dlg = new AdvDialog(AddConfigDialog.this, wsInfo, chooser);
                dlg.setLocationRelativeTo( AddConfigDialog.this );
                dlg.setVisible(true);
                setApacheWebSiteList();
                setOkButtonEnabled();
            }
        });

        // Changing the server reapplies widget states and rechecks OK; setWebServer errors are
        // shown as warnings.
        webServerCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    setWebServer();
                    setOkButtonEnabled();
                } catch (Exception e) {
                    CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
                }
            }
        });

        // The CF listeners are registered only when the CF panel exists, because the cluster and
        // instance combos are null otherwise.
        if (cfServerPanel != null){
	        cfClusterCombo.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	                try {
	                	// A blank cluster enables the instance choice. A named cluster disables it
	                	// and clears the instance name, and the cluster name is stored in either
	                	// case.
	                	String clusterName = ((String)cfClusterCombo.getSelectedItem()).trim();
	                	if (clusterName.equals("")){
		                	cfServerInstanceLbl.setEnabled(true);
		                	cfInstanceCombo.setEnabled(true); 
	                	}else{
		                	cfServerInstanceLbl.setEnabled(false);
		                	// setSelectedIndex fires the instance combo's listener, which writes
		                	// the first instance name. The setCfInstanceName("") call after it
		                	// runs later and overrides that value.
		                	if (cfInstanceCombo.getItemCount() > 0)
		                		cfInstanceCombo.setSelectedIndex(0);
		                	cfInstanceCombo.setEnabled(false);
		                	wsInfo.setCfInstanceName("");
	                	}
                        wsInfo.setCfClustername(clusterName);
	                } catch (Exception e) {
	                    CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
	                }
	            }
	        });

	        cfInstanceCombo.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	                try {
	                	wsInfo.setCfInstanceName((String)cfInstanceCombo.getSelectedItem());
	                } catch (Exception e) {
	                    CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
	                }
	            }
	        });

	        // Enabling CF when the API Manager proxy context is "/" asks for confirmation, and
	        // declining exits the application. Disabling CF turns every CF control off.
	        cfEnableCheckBox.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent ae) {
	                boolean isSelected = cfEnableCheckBox.isSelected();
	                // Only the enabling direction is checked; unticking the box never prompts.
	                if (isSelected && wsInfo.getApiManagerProxyContext().equals("/")){
	                    boolean cont = CIGuiUtil.showConfirmationMessage(AddConfigDialog.this, 
	                    		RB.getString(AddConfigDialog.this, "CIGui.NoProxyContext"));
	                    if (!cont) System.exit(1);
	                }
	           		wsInfo.setCfEnabled(isSelected);

	                cfServerHostLbl.setEnabled(isSelected);
	                cfServerHostFld.setEnabled(isSelected);
	                // When enabling, the cluster controls turn on only if real clusters exist
	                // beyond the blank entry.
	                if (!isSelected || (cfClusterCombo.getItemCount() > 1)){
	                	cfServerClusterLbl.setEnabled(isSelected);
	                	cfClusterCombo.setEnabled(isSelected);
	                }
	                // When enabling, the instance controls turn on only while the blank cluster
	                // entry is selected, matching the cluster listener's rule.
	                if (!isSelected || (cfClusterCombo.getSelectedIndex() == 0)){
	                	cfServerInstanceLbl.setEnabled(isSelected);
	                	cfInstanceCombo.setEnabled(isSelected);
	                }
	            }
	        });
        }

        // Enter in the host field reconnects without throwing on an empty host, then rechecks OK;
        // connection errors are shown as warnings.
        cfServerHostFld.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    getAppServerProperties(false);
                    setOkButtonEnabled();
                } catch (Exception e) {
                    CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
                }
            }
        });

        // Mirrors the checkbox selection straight into wsInfo.setWS32 on each click.
        w64CheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                wsInfo.setWS32(w64CheckBox.isSelected());
            }
        });
    }

    /**
     * OK is enabled only when the host is non-empty, at least one server is listed, and one of two
     * holds: the directory field is enabled and filled and the Apache combo is enabled, or the IIS
     * combo exists and is enabled.
     */
    private boolean setOkButtonEnabled() {
        boolean enabled = false;
        // Because && binds tighter than ||, the directory and Apache checks form one group and the
        // IIS check is the alternative. For example, with IIS selected, the directory disabled and
        // the IIS combo enabled, OK is enabled.
        if (webServerCombo.getSelectedItem().equals("Apache")) {
            if ( cfServerHostFld.getText().length() > 0
                && webServerCombo.getItemCount() > 0 &&
                ( ( webServerDirFld.isEnabled() && webServerDirFld.getText().length() > 0) && apacheWebSiteCombo != null && apacheWebSiteCombo.isEnabled()
                    || ( iisWebSiteCombo != null && iisWebSiteCombo.isEnabled()) ) ) {
                enabled = true;
            }
        } else if ( cfServerHostFld.getText().length() > 0
            && webServerCombo.getItemCount() > 0 &&
            ( (webServerDirFld.isEnabled() &&  webServerDirFld.getText().length() > 0) &&  apacheWebSiteCombo != null && apacheWebSiteCombo.isEnabled()
                || (iisWebSiteCombo != null && iisWebSiteCombo.isEnabled()) ) ) {
            enabled = true;
        }
        okButton.setEnabled(enabled);

        return enabled;
    }

    /**
     * Runs the whole add sequence off the event thread: connect, copy the host, validate the
     * directory, then install for one site or for each IIS site.
     */
    private class AddConfigThread extends Thread {
        // connect to app server and get any properties

        public void run() {
            try {
                // With true, an empty host throws. Otherwise this either keeps the existing
                // connection or replaces it, so hostInfo is non-null once it returns normally.
                getAppServerProperties(true);
                // Copies the host text into wsInfo, falling back to localhost when the text is
                // empty.
                if (!setAppServerProperties()) {
                    return;
                }
                // check if path exists
                if (webServerDirFld.isEnabled() && !new File(webServerDirFld.getText()).isDirectory()) {
                    webServerDirFld.requestFocus();
                    okButton.setEnabled(false);
                    throw new ConnectorInstallerException(RB.getString(AddConfigDialog.this, "CIGui.DirNotFound", webServerDirFld.getText()));
                }
                if (wsInfo.isCfEnabled() ){

        	        // The scripts path is built from the parent of the CF config directory plus
        	        // the instance name. For example, config dir /x/y/z and instance inst1 give
        	        // /x/y/inst1/wwwroot/cf_scripts.
        	        String cfscriptspath = new File(CIUtil.getCfConfigDir()).getParent() + File.separator +
        	                               wsInfo.getCfInstanceName()+ File.separator + "wwwroot" + 
        	                               File.separator + "cf_scripts";
        	        wsInfo.setCfscriptsPath(cfscriptspath);
        	    }
                // get IIS combination
                if (wsInfo.getWebServer().equals("IIS")
                    && ((String) iisWebSiteCombo.getSelectedItem()).equals(RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag"))) {
                    if (IISWebSites.getIISMajorVer() >= 7) {
                        new Win32Handler();
                    }
                    installAllIISConnectorsIndividually();
                } else {
                    if (wsInfo.getWebServer().equals("IIS")) {
                        if (IISWebSites.getIISMajorVer() >= 7) {
                            new Win32Handler();
                        }
                        // For IIS the selected site name is used as the web server directory.
                        // Other servers use the directory field and the chosen Apache site.
                        wsInfo.setWebServerDirectory((String) iisWebSiteCombo.getSelectedItem());
                    } else {
                        wsInfo.setWebServerDirectory(webServerDirFld.getText());
                        wsInfo.setApacheVirtualHost((String) apacheWebSiteCombo.getSelectedItem());
                    }

                    // The installer's reported state picks the prompt: stopped, unknown or
                    // started. A disabled server gets an empty message and no prompt.
                    WebServerInstaller installer = WebServerInstaller.createObject(wsInfo, hostInfo);
                    WebServerState state = installer.getStateWS();
                    String msg = "";

                    // Stopped and unknown are checked before disabled, so a state that reports
                    // more than one of these takes the first matching message.
                    if (state.isStopped()) {
                        msg = RB.getString(AddConfigDialog.this, "Add.WebServerStopped");
                    } else if (state.isUnknown()) {
                        msg = RB.getString(AddConfigDialog.this, "Add.WebServerUnknown");
                    } else if (!state.isDisabled()) {
                        msg = RB.getString(AddConfigDialog.this, "Add.WebServerStarted");
                    }

                    // CF on IIS always forces the IIS filter on before installing.
                    if (wsInfo.isCfEnabled() && wsInfo.getWebServer().equals("IIS")) {
                        // if cf is enabled, force use of IIS Filter
                        wsInfo.setUseIISFilter(true);
                    }

                    // The confirmation answer decides whether installConnector restarts the
                    // server; a disabled server is never restarted.
                    boolean bRestart;
                    if (state.isDisabled()) {
                        bRestart = false;
                    } else {
                        bRestart = CIGuiUtil.showConfirmationMessage(AddConfigDialog.this, msg);
                    }

                    // The frame is marked busy and the wait cursor is shown before installing.
                    // Both are cleared on the success path or by the outer catch.
                    frame.setBusy(true);
                    AddConfigDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    Exception caughtException = null;
                    // A WebServerException from the install is held rather than thrown, so the
                    // configuration is still added to the frame and the error is shown after the
                    // dialog closes.
                    if (isAdd) {
                        try {
                            installer.installConnector(bRestart);
                        } catch (WebServerException e) {
                            caughtException = e;
                        }

                        // The live wsInfo is passed to the frame with true, unlike the per-site
                        // loop, which passes a fresh copy with false.
                        frame.addConfig(wsInfo, hostInfo.getHostName(), hostInfo.getServername(), true);
                    }

                    // The dialog is disposed before any result message, and the message is still
                    // parented to this dialog.
                    dispose();
                    frame.pack();
                    frame.setBusy(false);

                    // An install error takes priority; the disabled-server notice appears only
                    // when the install did not fail.
                    if (caughtException != null) {
                        CIGuiUtil.showWarningMessage(AddConfigDialog.this, caughtException);
                    } else if (state.isDisabled()) {
                        CIGuiUtil.showMessage(AddConfigDialog.this, RB.getString(AddConfigDialog.this, "Add.WebServerDisabled"));
                    }
                }
            } catch (Exception e) {
                // Any other failure resets the cursor and busy flag and shows the error, leaving
                // the dialog open so the user can change settings and press OK again.
                AddConfigDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                frame.setBusy(false);
                // may be ConnectorInstallerException or AuthenticationException
                CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
            }
        }

        /**
         * Installs the connector into each real IIS site in combo order, skipping the two tag
         * entries. It asks about restarting once, restarts once at the end, and stops at the first
         * install error.
         */
        private void installAllIISConnectorsIndividually() throws Exception {

            WebServerState state = null;
            boolean bRestart = false;
            boolean error = false;
            // After sorting and insertion the tags sit at the front, so the last combo index is
            // always a real site, which is where the single restart happens.
            for (int i = 0; i < iisWebSiteCombo.getItemCount(); ++i) {
                String site = (String) iisWebSiteCombo.getItemAt(i);

                // Both the all-individually and all-sites tags are skipped; only real site names
                // are installed.
                if (site.equals(RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag"))
                    || site.equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag"))) {
                    continue;
                }
                wsInfo.setWebServerDirectory(site);
                // The per-site app-server directory is cleared so each installer works it out
                // again for the new site, as the existing comment notes.
                wsInfo.setAppServerWebServerDir(null); // has to be rechecked

                WebServerInstaller installer = WebServerInstaller.createObject(wsInfo, hostInfo);

                if (wsInfo.isCfEnabled() && wsInfo.getWebServer().equals("IIS")) {
                    // if cf is enabled, force use of IIS Filter
                    wsInfo.setUseIISFilter(true);
                }
                // The state and restart question come from the first real site only; later sites
                // reuse that state and answer.
                if (state == null) {
                    state = installer.getStateWS();
                    String msg = "";
                    if (state.isStopped()) {
                        msg = RB.getString(AddConfigDialog.this, "Add.WebServerStopped");
                    } else if (state.isUnknown()) {
                        msg = RB.getString(AddConfigDialog.this, "Add.WebServerUnknown");
                    } else if (!state.isDisabled()) {
                        msg = RB.getString(AddConfigDialog.this, "Add.WebServerStarted");
                    }

                    if (state.isDisabled()) {
                        bRestart = false;
                    } else {
                        bRestart = CIGuiUtil.showConfirmationMessage(AddConfigDialog.this, msg);
                    }
                }

                frame.setBusy(true);
                AddConfigDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                Exception caughtException = null;
                if (isAdd) {
                    try {
                        installer.installConnector(false);
                        // Each site installs without a restart, and the server restarts once after
                        // the last site if the user agreed.
                        if (i == (iisWebSiteCombo.getItemCount() - 1) && bRestart) {
                            installer.restartWS();
                        }
                    } catch (WebServerException e) {
                        caughtException = e;
                    }

                    // A separate WebServerInfo per site is handed to the frame, because wsInfo is
                    // overwritten with the next site's directory on the next pass.
                    WebServerInfo tmpWsInfo = new WebServerInfo(wsInfo.getWebServer(), wsInfo.getWebServerDir());
                    frame.addConfig(tmpWsInfo, hostInfo.getHostName(), hostInfo.getServername(), false);
                }

                frame.pack();
                frame.setBusy(false);

                // The first WebServerException is shown, and the loop stops, so later sites are
                // neither installed nor added.
                if (caughtException != null) {
                    CIGuiUtil.showWarningMessage(AddConfigDialog.this, caughtException);
                    error = true;
                    break;
                }
            }
            // After a one-second pause the frame is repacked and the dialog closed. The disabled
            // notice shows only when no site failed.
            Thread.sleep(1000);
            frame.pack();

            dispose();
            if (!error & state.isDisabled()) {
                CIGuiUtil.showMessage(AddConfigDialog.this, RB.getString(AddConfigDialog.this, "Add.WebServerDisabled"));
            }
        }
    }

    /**
     * Connects to the host through CIJndi unless an equivalent connection already exists. On
     * failure it puts back the previous host text and rethrows, replacing hostInfo only on
     * success.
     */
    private void getAppServerProperties(boolean noHostException) throws ConnectorInstallerException, Exception {
        // throw exception on no hostname
        // if there was not prior connection, hostInfo is null
        if (wsInfo.isCfEnabled() && hostInfo != null && cfServerHostFld.getText() != null 
                // Host wasn't changed 
                && hostInfo.hostsEqual(cfServerHostFld.getText())
                //cf cluster used
                && ( (wsInfo.getCfClustername().equals("") && wsInfo.getAPIManagerClusterName().equals("") ) || 
                    //connected to the same server.
                    hostInfo.getServername().equals(wsInfo.getCfClustername()))) { 

            // The connection is reused only with CF enabled, an existing connection, the same
            // host, and either no cluster names at all or a server name matching the CF cluster.
            // With CF disabled, every call reconnects.
            return; // already have connection to server
        }

        // An empty host puts back the last connected host when there is one. It throws only when
        // noHostException is true; otherwise it returns quietly.
        if (cfServerHostFld.getText().length() == 0) {
            if (hostInfo != null) {
                cfServerHostFld.setText(hostInfo.getHost());
            }
            if (noHostException) {
                throw new ConnectorInstallerException(RB.getString(this, "CIGui.NoHost"));
            }
            return;
        }

        // try to connect to the server, based on settings
        CIJndi newHostInfo = null;
        try {
            this.frame.setBusy(true);
            // The server name joins the API Manager cluster and, with CF enabled, the CF cluster
            // or instance using a plus sign. For example, apiC with blank cluster and instance
            // cfusion gives apiC+cfusion.
            String servername = wsInfo.getAPIManagerClusterName();
            if (wsInfo.isCfEnabled()){
                // A blank CF cluster means the single instance name is used; any non-blank cluster
                // takes precedence over the instance.
                String cfservername = wsInfo.getCfClustername().equals("") ? wsInfo.getCfInstanceName() : wsInfo.getCfClustername() ;
                servername = servername + "+" + cfservername;
            }
            newHostInfo = new CIJndi(cfServerHostFld.getText(), servername);
        } catch (Exception e) {
            // On failure the host field is restored to the last good host, or cleared when there
            // never was one, and busy is reset in finally.
            if (hostInfo == null) {
                this.cfServerHostFld.setText("");
            } else {
                this.cfServerHostFld.setText(hostInfo.getHost());
            }
            throw e;
        } finally {
            this.frame.setBusy(false);
        }

        // hostInfo changes only after the constructor succeeds, so a failed attempt leaves the
        // previous connection in place.
        hostInfo = newHostInfo;

    }

    /**
     * Writes the host text into wsInfo as the hostname, substituting localhost when the field is
     * empty, and returns true.
     */
    private boolean setAppServerProperties() throws AuthenticationException, Exception {
        if (cfServerHostFld.getText().length() == 0) {
            cfServerHostFld.setText("localhost");
        }
        wsInfo.setHostname(cfServerHostFld.getText());
        return true;
    }

    /**
     * Rebuilds the Apache site combo from the bin path and directory, and only while Apache is
     * selected. A failure or empty result disables it and sets apacheDisabled.
     */
    private void setApacheWebSiteList() {
        if (wsInfo.getWebServer().equals("Apache")) {
            apacheWebSiteCombo.removeAllItems();
            apacheDisabled = false;

            apacheWebSiteCombo.setEnabled(true);

            try {
                // The sites are gathered into ApacheWebSites' static state and read back through
                // getWebSites, so these two calls must stay in this order.
                ApacheWebSites.populateWebSites(wsInfo.getApacheBinPath(), webServerDirFld.getText());
            } catch (ConnectorInstallerException e) {
                CIGuiUtil.showWarningMessage(this, e);
                apacheDisabled = true;
                apacheWebSiteCombo.setEnabled(false);

                return;
            }

            ArrayList websites = ApacheWebSites.getWebSites();
            // A null list returns without adding entries or changing apacheDisabled, so the combo
            // keeps the enabled state set above.
            if (websites == null) {
                return;
            }

            ListIterator iter = websites.listIterator(0);
            ArrayList sites = new ArrayList();
            while (iter.hasNext()) {
                WebSite site = (WebSite) iter.next();
                sites.add(site.getSiteName());
            }


            // perform lexicographic sort of apache web sites
            Collections.sort(sites, new Comparator<String>() {

                // Site names are sorted case-insensitively before being added; unlike the IIS
                // list, no entry is pinned to the front.
                public int compare(String site1, String site2) {
                    return site1.toLowerCase().compareTo(site2.toLowerCase());
                }
            });
            for (int i=0; i<sites.size(); i++){ apacheWebSiteCombo.addItem(sites.get(i)); }
            // An empty result disables the combo and sets apacheDisabled, so setWebServer will not
            // re-enable it and setOkButtonEnabled keeps OK off for Apache.
            if (apacheWebSiteCombo.getItemCount() == 0){
                apacheDisabled = true;
                apacheWebSiteCombo.setEnabled(false);
            }
        }
    }
}

/*
 * Parses one XML configuration file into a TreeNode tree and turns parts of it into maps keyed by
 * cluster, server or node name. The tree is parsed on the first query and cached in treeNode, so
 * every query method on the same instance reads the same parse. Each query method builds a new
 * outer map whose values are per-entry maps of mostly element body strings. The two APIManager
 * methods also write the proxy and portal context paths into the WebServerInfo they are given.
 * Parse errors are printed, not thrown.
 */
package com.adobe.amp.connector.connectorinstaller;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.InputSource;

public class ConfigParser
{

    private File xmlFile = null;

    private TreeNode treeNode = null;

    public ConfigParser(String path)
    {
        xmlFile = new File(path);
    }

    /**
     * Method to return the root treeNode, parsing the file on first use
     */

    private TreeNode getTreeNode()
    {
        // A failed parse leaves treeNode null, so the next call tries to parse the file again.
        if (treeNode == null)
        {
            treeNode = getRootNode(xmlFile);
        }
        return treeNode;
    }

    /**
     * Method to return the root tree node
     * @param fname
     * @return treeNode
     */

    private TreeNode getRootNode(File fname)
    {
        TreeNode treeNode = null;
        ParserUtils utils = new ParserUtils();

        // The file's URI string is passed both as the document id and inside the InputSource.
        URI uri = fname.toURI();
        InputSource is = new InputSource(uri.toString());

        try
        {
            treeNode = utils.parseXMLDocument(uri.toString(), is);
        }
        catch (Exception e)
        {
            // The exception is only printed, so the caller gets null instead of an error.
            e.printStackTrace();
        }
        return treeNode;

    }

    /**
     * Method to get the cluster details from the cluster configuration file
     */

    public Map<String, Map<String, Object>> doClusterList()
    {
        Map<String, Map<String, Object>> allClusters = new HashMap<String, Map<String, Object>>();
        TreeNode server = null;

        TreeNode treeNode = getTreeNode();
        // Each cluster element becomes one entry. Because the outer map is a HashMap, a second
        // cluster with the same name replaces the first.
        Iterator<TreeNode> nodes = treeNode.findChildren("cluster");

        while (nodes.hasNext())
        {
            Map<String, Object> map = new HashMap<String, Object>();
            ArrayList<String> serverList = new ArrayList<String>();
            TreeNode node = nodes.next();
            // The name child is dereferenced without a check, so every cluster is expected to have
            // one.
            String name = node.findChild("name").getBody();
            String stickysession = "false";
            TreeNode sticky = node.findChild("stickysession");
            if (sticky != null)
            {
                // Any body text is stored as it is, so stickysession can hold a value other than
                // "true" or "false".
                stickysession = sticky.getBody();
            }
            map.put("stickysession", stickysession);
            Iterator<TreeNode> servers = node.findChildren("server");
            while (servers.hasNext())
            {
                server = servers.next();
                String servername = server.getBody();
                // Server names are kept in document order inside an ArrayList stored under
                // "serverlist".
                serverList.add(servername);
            }
            map.put("serverlist", serverList);
            allClusters.put(name, map);
        }
        return allClusters;

    }

    /**
     * Method to get the server details from the server instances configuration file
     */

    public Map<String, Map<String, Object>> doCfServerList()
    {

        // lbfactor is declared outside the loop, but it is put into a server's map only when that
        // server has its own lbfactor child.
        String lbfactor = null;
        Map<String, Map<String, Object>> allServers = new HashMap<String, Map<String, Object>>();

        TreeNode treeNode = getTreeNode();
        Iterator<TreeNode> nodes = treeNode.findChildren("server");
        while (nodes.hasNext())
        {
            Map<String, Object> map = new HashMap<String, Object>();
            TreeNode node = nodes.next();
            String remote = "false";

            // The remote attribute decides the branch below. For example, remote="yes" parses as
            // false, so that server is read as local and must have a directory child.
            if (node.findAttribute("remote") != null)
            {
                remote = node.findAttribute("remote");
            }

            map.put("remote", remote);
            String name = node.findChild("name").getBody();
            TreeNode lb = node.findChild("lbfactor");
            if (lb != null)
            {
                lbfactor = lb.getBody();
                map.put("lbfactor", lbfactor);
            }

            // Local servers need a directory child. Remote servers need host, jvmroute and port
            // children.
            if (!Boolean.parseBoolean(remote))
            {
                String path = node.findChild("directory").getBody();
                map.put("directory", path);
            }
            else
            {
                String host = node.findChild("host").getBody();
                String jvmroute = node.findChild("jvmroute").getBody();
                String port = node.findChild("port").getBody();
                map.put("host", host);
                map.put("jvmroute", jvmroute);
                map.put("port", port);

            }
            allServers.put(name, map);
        }
        return allServers;

    }

    /**
     * Method to get the port of the AJP connector defined in server.xml file
     */
    public String getConnectorPort()
    {
        TreeNode treeNode = getTreeNode();

        // Only the first Service child of the root is searched.
        TreeNode t = treeNode.findChild("Service");
        Iterator<TreeNode> connectorNodes = t.findChildren("Connector");
        while (connectorNodes.hasNext())
        {
            TreeNode node = connectorNodes.next();
            String protocol = node.findAttribute("protocol");
            // The match is a case-sensitive substring test, so protocol="AJP/1.3" matches. The
            // method returns null when no Connector matches.
            if (protocol != null && protocol.contains("AJP"))
            {
                return node.findAttribute("port");
            }
        }
        return null;
    }

    /**
     * Returns the jvmRoute attribute of the first Engine in server.xml
     */
    public String getjvmRoute()
    {
        TreeNode treeNode = getTreeNode();

        TreeNode t = treeNode.findChild("Service");
        Iterator<TreeNode> connectorNodes = t.findChildren("Engine");
        // Only the first Engine is read. The result is null when there is no Engine or when it has
        // no jvmRoute attribute.
        if (connectorNodes.hasNext())
        {
            TreeNode node = connectorNodes.next();
            String jvmRoute = node.findAttribute("jvmRoute");
            return jvmRoute;
        }

        return null;
    }

    /**
     * Method to get the APIManager cluster detail from apimanager.xml file
     * @param wsInfo
     */
    public Map<String, Map<String, Object>> doAPIManagerClusterNodes(WebServerInfo wsInfo)
    {
        String proxycontext = null;
        String portalcontext = null;
        TreeNode treeNode = getTreeNode();
        TreeNode nodesNode = treeNode.findChild("nodes");
        Iterator<TreeNode> nodes = nodesNode.findChildren("node");

        // When there are no node elements, the method returns null rather than an empty map.
        if ((nodes != null) && (nodes.hasNext()))
        {
            TreeNode node;
            Map<String, Map<String, Object>> allServers = new HashMap<String, Map<String, Object>>();
            while (nodes.hasNext())
            {
                Map<String, Object> map = new HashMap<String, Object>();
                node = nodes.next();
                String name = node.findChild("name").getBody();
                String host = node.findChild("host").getBody();
                String proxyport = node.findChild("proxyport").getBody();
                map.put("host", host);
                map.put("proxyport", proxyport);
                if (node.findChild("portalport") != null)
                {
                    // portalport and lbfactor are optional per node, so callers must expect those
                    // keys to be absent.
                    String portalport = node.findChild("portalport").getBody();
                    map.put("portalport", portalport);
                }
                TreeNode lb = node.findChild("lbfactor");
                if (lb != null)
                {
                    String lbfactor = lb.getBody();
                    map.put("lbfactor", lbfactor);
                }
                allServers.put(name, map);
            }

            TreeNode contextNode = treeNode.findChild("context");
            // Both contexts default to "/" when the context element or its child is missing. A
            // body of "/api" becomes "/api/".
            proxycontext = "/";
            portalcontext = "/";

            TreeNode child = (contextNode == null) ? null : contextNode.findChild("proxycontext");
            if (child != null)
            {
                proxycontext = child.getBody();
                // make sure the context paths end in /
                if (!proxycontext.endsWith("/"))
                {
                    proxycontext += "/";
                }
            }
            child = (contextNode == null) ? null : contextNode.findChild("portalcontext");
            if (child != null)
            {
                portalcontext = child.getBody();
                // make sure the context paths end in /
                if (!portalcontext.endsWith("/"))
                {
                    portalcontext += "/";
                }
            }

            // wsInfo may be null here. In that case the contexts are computed and then dropped.
            if (wsInfo != null)
            {
                wsInfo.setAPIManagerProxyContext(proxycontext);
                wsInfo.setAPIManagerPortalContext(portalcontext);
            }

            return allServers;

        }

        return null;
    }

    /**
     * Method to get APIManager server nodes detail from apimanager.xml file
     * @param wsInfo
     */
    public Map<String, Map<String, Object>> doAPIManagerNodes(WebServerInfo wsInfo)
    {
        TreeNode treeNode = getTreeNode();
        TreeNode coreNode = treeNode.findChild("core");
        Iterator<TreeNode> servers = coreNode.findChildren("server");

        if ((servers != null) && (servers.hasNext()))
        {
            // A single map is shared by every server element, so all servers merge into one entry
            // under name.
            Map<String, Object> map = new HashMap<String, Object>();
            Map<String, Map<String, Object>> allServers = new HashMap<String, Map<String, Object>>();
            // Set defaults
            String name = "node1";
            String host = "localhost";
            try
            {
                // If the local host lookup fails, host keeps "localhost". A host child in the file
                // overrides either value.
                host = InetAddress.getLocalHost().getHostAddress();
            }
            catch (UnknownHostException e)
            {
            }

            TreeNode node = coreNode.findChild("name");
            if (node != null)
            {
                name = node.getBody().trim();
            }

            node = coreNode.findChild("host");
            if (node != null)
            {
                host = node.getBody().trim();
            }
            // always default to 1...not supporting multiple node config
            // for API Manager
            map.put("host", host);
            // lbfactor is fixed at "1" whatever the file says.
            map.put("lbfactor", "1");

            String type;
            String port;
            String context;
            while (servers.hasNext())
            {
                node = servers.next();
                // Example: <server name="proxy" internal="true">
                type = node.findAttribute("name");
                // Example: <ajp-port enabled="true">8009</ajp-port>
                TreeNode portNode = node.findChild("ajp-port");
                // A missing enabled attribute makes Boolean.valueOf return false, so that port is
                // skipped.
                if ((portNode != null) && Boolean.valueOf(portNode.findAttribute("enabled")))
                {
                    port = portNode.getBody().trim();
                    // The key is built from the server name. For example, name="proxy" gives the
                    // key "proxyport", which matches the key doAPIManagerClusterNodes uses.
                    map.put(type + "port", port);
                }
                context = "/";
                // Example: <context-path>/</context-path>
                TreeNode contextNode = node.findChild("context-path");
                if (contextNode != null)
                {
                    context = contextNode.getBody().trim();
                    // make sure the context paths end in /
                    if (!context.endsWith("/"))
                    {
                        context += "/";
                    }
                }
                // Unlike doAPIManagerClusterNodes, this method calls wsInfo without a null check.
                // Callers must pass a WebServerInfo when a server is named portal or proxy.
                // Servers with other names add only port keys.
                if (type.equals("portal"))
                {
                    wsInfo.setAPIManagerPortalContext(context);
                }
                else if (type.equals("proxy"))
                {
                    wsInfo.setAPIManagerProxyContext(context);
                }
            }

            // The result always holds exactly one entry.
            allServers.put(name, map);
            return allServers;
        }

        return null;
    }
}

/*
 * Parses an XML configuration file into a TreeNode tree on the first query and reuses that tree
 * for every later query. doClusterList and doServerList turn the top-level cluster and server
 * elements into maps keyed by their name child. getConnectorPort, getConnectorSecret and
 * getjvmRoute read attributes of the Connector and Engine elements under Service.
 * getInstanceSecretKey looks up one server by name.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.InputSource;

import com.adobe.amp.connector.connectorinstaller.ParserUtils;
import com.adobe.amp.connector.connectorinstaller.TreeNode;

public class ConfigParser {

	private File xmlFile=null;
	private TreeNode treeNode=null;
	
	public ConfigParser(String path){
		xmlFile=new File(path);
	}
	
	/**
	 * Parses lazily. If parsing fails, the field stays null, so the next call tries to parse the
	 * file again.
	 */
	private TreeNode getTreeNode(){
		if(treeNode==null){
			treeNode=getRootNode(xmlFile);
		}
		return treeNode;
	}
	
	/**
	 * Uses the file's URI string both as the document id and as the InputSource location. Any
	 * parse exception is printed and null is returned.
	 */
	private TreeNode getRootNode(File fname) {
		TreeNode treeNode = null;
		ParserUtils utils = new ParserUtils();
		
		URI uri = fname.toURI();
		InputSource is = new InputSource(uri.toString());

		try {
			treeNode = utils.parseXMLDocument(uri.toString(), is);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return treeNode;
	}
	
	/**
	 * Add  map of cluster name to its corresponding list of server as a list.
	 * cluster-name===> Map of Stickysession and serverlist
	 */

	public Map<String, Map<String, Object>> doClusterList() {
		// Example: a cluster named c1 with stickysession true and two server children becomes
		// {"c1": {"stickysession":"true", "serverlist":[s1, s2]}}. A later cluster with the same
		// name replaces an earlier one.
		Map<String, Map<String, Object>> allClusters = new HashMap<String, Map<String, Object>>();

		Iterator<TreeNode> nodes, servers;
		TreeNode treeNode = getTreeNode(), node = null;
		nodes = treeNode.findChildren("cluster");
		while (nodes.hasNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			ArrayList<String> serverList = new ArrayList<String>();
			node = nodes.next();
			String name = node.findChild("name").getBody();
			TreeNode sticky=node.findChild("stickysession");
			// The stickysession key is absent, not null, when the element is missing.
			if(sticky!=null)
			{
				String stickysession =sticky.getBody();
				map.put("stickysession", stickysession);
			}
			servers = node.findChildren("server");
			while (servers.hasNext()) {
				serverList.add(servers.next().getBody());
			}
			// The serverlist key is always present and holds an empty list when there are no
			// server children.
			map.put("serverlist", serverList);
			allClusters.put(name, map);
		}
		return allClusters;
	}

	public Map<String, Map<String, Object>> doServerList() {
		Map<String, Map<String, Object>> allServers = new HashMap<String, Map<String, Object>>();

		Iterator<TreeNode> nodes;
		TreeNode treeNode = getTreeNode(), node = null;
		nodes = treeNode.findChildren("server");
		while (nodes.hasNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			node = nodes.next();
			// Defaults to "false" when the remote attribute is missing.
			String remote="false";
			if(node.findAttribute("remote")!=null){
				remote=node.findAttribute("remote");
			}
			map.put("remote",remote);
			String name = node.findChild("name").getBody();
			// The secretKey key is always present and holds an empty string when the element is
			// missing.
			String secret = "";
			TreeNode secretKeyNode = node.findChild("secretKey");
			if ( secretKeyNode != null) {
				secret = secretKeyNode.getBody();
			}
			map.put("secretKey",secret);
			TreeNode lb=node.findChild("lbfactor");
			if(lb!=null)
			{
				String lbfactor =lb.getBody();
				map.put("lbfactor",lbfactor);
			}
			
			TreeNode ajp=node.findChild("ajpSharedSecret");
			if(ajp!=null)
			{
				String ajpSecretKey =ajp.getBody();
				map.put("ajpSharedSecret",ajpSecretKey);
			}
			// parseBoolean gives true only for a case-insensitive "true", so remote="yes" takes
			// the local branch. That branch needs a directory child, while the remote branch needs
			// host, jvmroute and port children.
			if(!Boolean.parseBoolean(remote))
			{
				String path=node.findChild("directory").getBody();
				map.put("directory",path);
			}
			else
			{
				String host=node.findChild("host").getBody();
				String jvmroute=node.findChild("jvmroute").getBody();
				String port=node.findChild("port").getBody();
				map.put("host",host);
				map.put("jvmroute",jvmroute);
				map.put("port",port);
			}
			allServers.put(name, map);
		}
		return allServers;
	}
	
	/**
	 * Only the first Connector under Service whose protocol contains "AJP" (case-sensitive, e.g.
	 * "AJP/1.3") counts. Null is returned when no such Connector exists.
	 */
	public String getConnectorPort() {
		Iterator<TreeNode> connectorNodes;
		TreeNode treeNode = getTreeNode();
		TreeNode node = treeNode.findChild("Service");
		connectorNodes = node.findChildren("Connector");
		while (connectorNodes.hasNext()) {
			node = connectorNodes.next();
			String protocol = node.findAttribute("protocol");
			if (protocol != null && protocol.contains("AJP")) {
				String value = node.findAttribute("port");
				return value;
			} 
		}
		return null;
	}
	/**
	 * Resolution order: the secret attribute, then requiredSecret if secret is missing or blank.
	 * secretRequired="false" (case-insensitive) forces null. Example: secret="",
	 * requiredSecret="x" and no secretRequired returns "x".
	 */
	public String getConnectorSecret() {
		Iterator<TreeNode> connectorNodes;
		TreeNode treeNode = getTreeNode();
		TreeNode node = treeNode.findChild("Service");
		connectorNodes = node.findChildren("Connector");
		while (connectorNodes.hasNext()) {
			node = connectorNodes.next();
			String protocol = node.findAttribute("protocol");
			if (protocol != null && protocol.contains("AJP")) {
				String secret = node.findAttribute("secret");
				if ( secret == null || secret.trim().isEmpty()) {
					secret = node.findAttribute("requiredSecret");
					// A missing requiredSecret is not caught here. Secret then stays null and null
					// is returned below.
					if (  secret != null && secret.trim().isEmpty()) {
						return null;
					}
				}
				String secretRequired = node.findAttribute("secretRequired");
				if (  secretRequired != null && secretRequired.trim().equalsIgnoreCase("false")) {
					return null;
				}
				return secret;
			}
		}
		return null;
	}
	
	/**
	 * Only the first Engine child is examined. Null is returned if there is none or if it lacks
	 * jvmRoute.
	 */
	public String getjvmRoute() {
		Iterator<TreeNode> connectorNodes;
		TreeNode treeNode = getTreeNode();
		TreeNode node = treeNode.findChild("Service");
		connectorNodes = node.findChildren("Engine");
		if (connectorNodes.hasNext()) {
			node = connectorNodes.next();
			String jvmRoute = node.findAttribute("jvmRoute");
			return jvmRoute;
		}
		return null;
	}
	
	/**
	 * Returns the secretKey body of the server whose name matches exactly. It returns the marker
	 * "foundDefaultInstance" when that server has no secretKey element, and null when no server
	 * matches.
	 */
	public String getInstanceSecretKey(String instanceName) {
		Iterator<TreeNode> nodes = null;
		TreeNode treeNode = getTreeNode(), node = null, tempNode =  null;
		nodes = treeNode.findChildren("server");
		while (nodes.hasNext()) {
			node = nodes.next();
			String name = node.findChild("name").getBody();
			if(name.equals(instanceName)){
				tempNode = node.findChild("secretKey");
				if(tempNode != null){
					return tempNode.getBody();
				}
				return "foundDefaultInstance";
			}
		}
		return null;
	}
}

/*
 * Stand-in for the instance lister of the vendor's installer utility library (com.adobe.utils),
 * which ships only inside those installers and can't be had. It reads the server's instances
 * file: <servers><server [remote="true"]><name/><directory/></server></servers>.
 */
package com.adobe.utils;

import coldfusion.util.XmlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InstanceList {

    /**
     * Maps each local instance's name to its folder; remote servers have no folder here and are
     * left out. A file that cannot be read gives an empty map.
     */
    public static Map getInst(String serverInstancesXmlPath) {
        Map<String, String> instances = new HashMap<>();
        try {
            NodeList servers = XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().parse(new File(serverInstancesXmlPath))
                    .getElementsByTagName("server");
            for (int i = 0; i < servers.getLength(); i++) {
                Element server = (Element) servers.item(i);
                NodeList name = server.getElementsByTagName("name");
                NodeList directory = server.getElementsByTagName("directory");
                if (!"true".equalsIgnoreCase(server.getAttribute("remote")) && name.getLength() > 0 && directory.getLength() > 0)
                    instances.put(name.item(0).getTextContent().trim(), directory.item(0).getTextContent().trim());
            }
        } catch (Exception e) {
            System.err.println("Unable to read " + serverInstancesXmlPath + ": " + e.getMessage());
        }
        return instances;
    }
}

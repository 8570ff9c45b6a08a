package com.adobe.amp.connector.connectorinstaller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One element of a parsed XML file: its attributes, its trimmed text and its child elements.
 */
public class TreeNode {

    private String name;
    private String body;
    private Map<String, String> attributes = new HashMap<String, String>();
    private List<TreeNode> children = new ArrayList<TreeNode>();

    TreeNode(String name) {
        this.name = name;
    }

    /**
     * The element's text, trimmed, or null when it has none.
     */
    public String getBody() {
        return body;
    }

    public String findAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The first child element of that name, or null.
     */
    public TreeNode findChild(String name) {
        Iterator<TreeNode> i = findChildren(name);
        return i.hasNext() ? i.next() : null;
    }

    public Iterator<TreeNode> findChildren(String name) {
        List<TreeNode> found = new ArrayList<TreeNode>();
        for (TreeNode child : children) {
            if (child.name.equals(name)) {
                found.add(child);
            }
        }
        return found.iterator();
    }

    void setBody(String body) {
        this.body = body;
    }

    void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    void addChild(TreeNode child) {
        children.add(child);
    }
}

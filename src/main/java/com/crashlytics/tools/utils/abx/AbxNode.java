/*
 * Tree node for a parsed ABX element, holding a name, namespace details, line numbers, attributes
 * by name and ordered children. Passing a parent to the constructor links the node as that
 * parent's last child, so a tree is built top-down by constructing children after their parent.
 */
package com.crashlytics.tools.utils.abx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AbxNode {
    public static int ROOT = 1;
    private int lineNumber;
    private String name;
    private String namespacePrefix;
    private String namespaceURI;
    private int namespaceLineNumber;
    /**
     * Keyed by each attribute's name field, so a second attribute with the same name replaces the
     * first.
     */
    private HashMap<String, AbxAttribute> attrs = new HashMap<String, AbxAttribute>();
    private ArrayList<AbxNode> children = new ArrayList<AbxNode>();

    /**
     * The parent's list gains this node before any of its fields are set; the node keeps no
     * reference back to its parent.
     */
    public AbxNode(AbxNode parent) {
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public AbxNode() {
        this(null);
    }

    public int getLinenumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespacePrefix() {
        return namespacePrefix;
    }

    public void setNamespacePrefix(String namespacePrefix) {
        this.namespacePrefix = namespacePrefix;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public void setNamespaceURI(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    public int getNamespaceLineNumber() {
        return namespaceLineNumber;
    }

    public void setNamespaceLineNumber(int namespaceLineNumber) {
        this.namespaceLineNumber = namespaceLineNumber;
    }

    /**
     * Returns the map's live values view, so removals through it change this node.
     */
    public Collection<AbxAttribute> getAttrs() {
        return attrs.values();
    }

    public void addAttribute(AbxAttribute attr) {
        attrs.put(attr.name, attr);
    }

    public String getAttribute(String name) {
        AbxAttribute attribute = attrs.get(name);
        return attribute == null ? null : attribute.value;
    }

    /**
     * Replaces all attributes; among duplicate names in the input, the last one wins.
     */
    public void setAttrs(Collection<AbxAttribute> attrs) {
        this.attrs.clear();
        for (AbxAttribute attr : attrs) {
            this.attrs.put(attr.name, attr);
        }
    }

    /**
     * The list itself is returned, so callers can reorder or add children directly.
     */
    public ArrayList<AbxNode> getChildren() {
        return children;
    }

    public void addChild(AbxNode child) {
        children.add(child);
    }

}

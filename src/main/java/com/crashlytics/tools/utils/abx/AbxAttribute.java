package com.crashlytics.tools.utils.abx;

/**
 * One attribute of a compiled XML element: its name without namespace prefix, its value as text.
 */
public class AbxAttribute {
    public final String name;
    public final String value;

    public AbxAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }
}

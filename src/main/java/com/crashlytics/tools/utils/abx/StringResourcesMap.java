package com.crashlytics.tools.utils.abx;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The string resources of a resource table, by name and by resource id. Where a string has
 * several configurations (e.g. languages), the first one in the table is kept.
 */
public class StringResourcesMap {
    private final Map<String, String> _valuesByName = new LinkedHashMap<String, String>();
    private final Map<Integer, String> _valuesByResId = new HashMap<Integer, String>();

    void put(int resId, String name, String value) {
        _valuesByName.putIfAbsent(name, value);
        _valuesByResId.putIfAbsent(resId, value);
    }

    public String getStringValue(String name) {
        return _valuesByName.get(name);
    }

    public String findStringValueByResId(int resId) {
        return _valuesByResId.get(resId);
    }

    @Override
    public String toString() {
        return _valuesByName.toString();
    }
}

/*
 * Models one reported issue of an App, filled from a json-simple JSONObject or from explicit
 * values, with the owning App held as a back-reference. The JSON constructor converts Long counts
 * to int and maps the numeric event type to EventType. The main constructor also derives a
 * shortened subtitle, once. Impact level, subtitle, count and device count can be changed
 * afterwards through setters; the other fields have no setters.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class Issue {
    public static String JSON_ISSUE_DISPLAY_ID = "display_id";
    public static String JSON_ISSUE_IMPACT_LEVEL = "impact_level";
    public static String JSON_ISSUE_TITLE = "title";
    public static String JSON_ISSUE_SUBTITLE = "subtitle";
    public static String JSON_ISSUE_CRASH_COUNT = "crashes_count";
    public static String JSON_ISSUE_IMPACTED_DEVICES_COUNT = "impacted_devices_count";
    public static String JSON_ISSUE_BUILD = "build";
    public static String JSON_ISSUE_URL = "url";
    public static String JSON_EVENT_TYPE = "event_type";

    /**
     * Numeric event_type codes the JSON carries; parseEventType compares against these with
     * equals, so boxed Long identity does not matter.
     */
    private static final Long CRASH_EVENT = 1L;
    private static final Long NONFATAL_EVENT = 2L;
    
    public enum EventType {
        CRASH, NONFATAL;

        /**
         * Returns null for any code other than 1 or 2, including a missing (null) value, so
         * getEventType may yield null.
         */
        private static EventType parseEventType(Long eventType) {
            EventType returnEventType = null;
            if (CRASH_EVENT.equals(eventType)) {
                returnEventType = CRASH;
            }
            else if (NONFATAL_EVENT.equals(eventType)) {
                returnEventType = NONFATAL;
            }
            return returnEventType;
        }
    }
    
    private final App _application;
    private int _impactLevel;
    private final String _title;
    private String _subtitle;
    private String _shortSubTitle;
    private int _count;
    private int _impactedDeviceCount;
    private final int _displayId;
    private final String _build;
    private final String _url;
    private EventType _eventType;
    
    public Issue (App app, int impactLevel, String title, String subtitle, int count, 
            int impactedDeviceCount, int displayId, String build, String url, EventType eventType) {
        _application = app;
        _impactLevel = impactLevel;
        _title = title;
        _subtitle = subtitle;
        _count = count;
        _impactedDeviceCount = impactedDeviceCount;
        _displayId = displayId;
        _build = build;
        _url = url;
        _eventType = eventType;
        
        // Keeps the last two dot-separated segments. For "com.example.Foo.bar" the last dot is at
        // 15, and the prefix "com.example.Foo" has its last dot at 11, so the result starts at 12,
        // giving "Foo.bar". With no dot or one dot the whole subtitle is kept. Computed only here,
        // so setSubtitle leaves it unchanged.
        _shortSubTitle = _subtitle.substring(subtitle.substring(0, Math.max(0, subtitle.lastIndexOf('.'))).lastIndexOf('.') + 1); 
    }
   
    public Issue(JSONObject json, App app) {
        // Counts and display id arrive as Long from json-simple and are narrowed with intValue; a
        // missing numeric key throws NullPointerException.
        this (app,
                ((Long)json.get(JSON_ISSUE_IMPACT_LEVEL)).intValue(),
                (String) json.get(JSON_ISSUE_TITLE),
                (String) json.get(JSON_ISSUE_SUBTITLE),
                ((Long)json.get(JSON_ISSUE_CRASH_COUNT)).intValue(),
                ((Long)json.get(JSON_ISSUE_IMPACTED_DEVICES_COUNT)).intValue(),
                ((Long)json.get(JSON_ISSUE_DISPLAY_ID)).intValue(),
                (String) json.get(JSON_ISSUE_BUILD),
                (String) json.get(JSON_ISSUE_URL),
                EventType.parseEventType((Long)json.get(JSON_EVENT_TYPE)));
    }
    
    public App getApplication() {
        return _application;
    }
    
    public int getImpactLevel() {
        return _impactLevel;
    }
    
    public void setImpactLevel(int impactLevel) {
        _impactLevel = impactLevel;
    }

    public String getTitle() {
        return _title;
    }
    
    public String getSubtitle() {
        return _subtitle;
    }

    public String getShortSubtitle() {
        return _shortSubTitle;
    }
    
    public void setSubtitle(String subtitle) {
        _subtitle = subtitle;
    }
    
    public int getCount() {
        return _count;
    }
    
    public void setCount(int count) {
        _count = count;
    }
    
    public int getImpactedDeviceCount() {
        return _impactedDeviceCount;
    }

    public void setImpactedDeviceCount(int impactedDeviceCount) {
        _impactedDeviceCount = impactedDeviceCount;
    }
    
    public int getDisplayId() {
        return _displayId;
    }
    
    public String getBuild() {
        return _build;
    }
    
    /**
     * The text between the last '(' and the last ')' must be a plain decimal int, or parseInt
     * throws NumberFormatException; "2.0.1 ( 43)" fails on the space.
     */
    public int getVersion() {
        /* For a build like "2.0.1 (43)" this returns the number in parentheses.
         * Without a '(' the version is 0.
         */
        return Integer.parseInt(_build.lastIndexOf('(') > -1 ? _build.substring(_build.lastIndexOf('(') + 1, _build.lastIndexOf(')')) : "0");
    }
    
    public String getUrl() {
        return _url;
    }
    
    public EventType getEventType() {
        return _eventType;
    }
}

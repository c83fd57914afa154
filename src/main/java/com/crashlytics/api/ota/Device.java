package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

/**
 * A device of a person, kept as the web API describes it.
 */
public class Device {
    public final JSONObject json;

    public Device(JSONObject json) {
        this.json = json;
    }
}

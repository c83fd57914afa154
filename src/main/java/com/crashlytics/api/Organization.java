/*
 * Holds an organization's id, alias, name, API key, build secret and app count, built either
 * directly or from a JSONObject read with the WebApi key constants. The JSON constructor first
 * delegates with an app count of zero, then replaces it with the sum of the per-platform counts,
 * which is why that field is not final. Equality and hashing use alias, API key and name only.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class Organization {

    private final String _id;
    private final String _alias;
    private final String _name;
    private final String _apiKey;
    private final String _buildSecret;
    private int _appCount;
    
    public Organization (String id, String alias, String name, String apiKey, int appCount, String buildSecret) {
        
        // An empty alias, name or key is rejected; a null one throws NullPointerException from
        // isEmpty before this check completes.
        if (alias.isEmpty() || name.isEmpty() || apiKey.isEmpty()) {
            throw new IllegalArgumentException("Unexpected empty parameter: " + alias + ", " + name + ", " + apiKey);
        }
        
        _id = id;
        _alias = alias;
        _name = name;
        _apiKey = apiKey;
        _appCount = appCount;
        _buildSecret = buildSecret;
    }
    
    @SuppressWarnings("unchecked")
    public Organization (JSONObject json) {
        this ((String) json.get(WebApi.JSON_ORG_ID),
                (String) json.get(WebApi.JSON_ORG_ALIAS),
                (String) json.get(WebApi.JSON_ORG_NAME),
                (String) json.get(WebApi.JSON_ORG_API_KEY),
                0,
                (String) json.get( WebApi.JSON_ORG_BUILD_SECRET ));
        
        /* The app count is the sum of all per-platform counts. */
        int count = 0;
        JSONObject appsCounts = (JSONObject) json.get(WebApi.JSON_ORG_APPS_COUNTS);
        // Each value is read as a Number, so Long or Double both work. For example,
        // {"android":3,"ios":2} gives 5, an empty object gives 0, and a missing apps_counts key
        // throws NullPointerException.
        for (Object obj : appsCounts.values()) {
            count += ((Number) obj).intValue();
        }

        _appCount = count;
    }
    
    public String getAlias() {
        return _alias;
    }
    
    public String getName() {
        return _name;
    }
    
    public String getApiKey() {
        return _apiKey;
    }
    
    public int getAppCount() {
        return _appCount;
    }
    
    public String getId() {
        return _id;
    }
    public String getBuildSecret() { 
        return _buildSecret; 
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Id, build secret and app count are left out, matching equals; the constructor already
        // rejects null for the three hashed fields.
        result = prime * result + ((_alias == null) ? 0 : _alias.hashCode());
        result = prime * result + ((_apiKey == null) ? 0 : _apiKey.hashCode());
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        else {
            Organization other = (Organization) obj;
            return _alias.equals(other._alias) && _apiKey.equals(other._apiKey)
                && _name.equals(other._name);
        }
    }
    
    @Override
    public String toString() {
        return _name;
    }
}

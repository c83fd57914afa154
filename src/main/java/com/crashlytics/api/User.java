/*
 * Holds an authenticated user's email, display name and session token, built directly or from a
 * JSONObject using the WebApi user keys. Email and token identify the user for equality and
 * hashing; the name is informational.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class User {
    private final String _email;
    private final String _name;
    private final String _token;

    public User (String email, String name, String token) {
        
        // The name is not checked and may be empty or null; a null email or token throws
        // NullPointerException here rather than the IllegalArgumentException.
        if (email.isEmpty() || token.isEmpty()) {
            throw new IllegalArgumentException("Unexpected empty value: " + email + ", " + token);
        }
        _email = email;
        _name = name;
        _token = token;
    }
    
    public User (JSONObject json) {
        this ((String) json.get(WebApi.JSON_USER_EMAIL),
                (String) json.get(WebApi.JSON_USER_NAME),
                (String) json.get(WebApi.JSON_SESSION_TOKEN));
    }
    
    public String getEmail() {
        return _email;
    }
    
    public String getName() { 
        return _name; 
    }
    
    public String getToken() {
        return _token;
    }
    
    @Override
    public int hashCode() {
        /* Only the fields compared in equals() are hashed. */
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_email == null) ? 0 : _email.hashCode());
        result = prime * result + ((_token == null) ? 0 : _token.hashCode());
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
            User other = (User) obj;
            return _email.equals(other._email) && _token.equals(other._token);
        }
    }
    
    @Override
    public String toString() {
        // Only the email is printed; name and token are left out.
        return _email;
    }
}

package com.lanvedex.play.helper;

/**
 * A header name/value pair queued by Navigator for the next request.
 */
public class Parameter {
    public String key;
    public String value;

    public Parameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

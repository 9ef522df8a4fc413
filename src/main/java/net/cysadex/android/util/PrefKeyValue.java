/*
 * Mutable holder of one string key and one string value, set at construction and changeable later;
 * nothing checks them, so either may be null.
 */
package net.cysadex.android.util;

/**
 * Preference wrapper for key/value pair
 */
public class PrefKeyValue {

    private String _key, _value;

    public PrefKeyValue(String key, String value) {
        this._key = key;
        this._value = value;
    }

    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        this._key = key;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        this._value = value;
    }
}

/*
 * Keeps the engine's settings in the shared UserPrefs store, prefixing every key with "TE_" and
 * keeping objects, maps and lists as Gson JSON strings. The JSON methods pass an already prefixed
 * key to putString or getString, which prefix it again, so a key "a" is stored as "TE_a" by
 * putString but as "TE_TE_a" by putJson, putMap and putList. A value must therefore be read back
 * through the method family that wrote it.
 */
package com.melteno.engage.te.domain;

import com.melteno.common.UserPrefs;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 适用于存储单个{@link Integer}、{@link String}
 * 以及经 Gson 序列化的单个对象 {@link #putJson(String, Object)}、{@link Map} {@link #putMap(String, Map)} 和 {@link List} {@link #putList(String, List)}的情况
 */
public class TeUserPrefs {
    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls create
     * only one.
     */
    private static TeUserPrefs INSTANCE;

    private final Gson gson = new Gson();

    public static synchronized TeUserPrefs getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TeUserPrefs();
        }
        return INSTANCE;
    }

    public void putString(String key, String value) {
        UserPrefs.setStringForKey(formatKey(key), value);
    }

    public String getString(String key, String defaultValue) {
        return UserPrefs.getStringForKey(formatKey(key), defaultValue);
    }

    public void putInt(String key, int value) {
        UserPrefs.setIntegerForKey(formatKey(key), value);
    }

    public int getInt(String key, int defaultValue) {
        return UserPrefs.getIntegerForKey(formatKey(key), defaultValue);
    }

    public void putJson(String key, Object value) {
        String s = gson.toJson(value);
        // The key is prefixed here and again inside putString, so getJson with the same key is the
        // matching reader.
        putString(formatKey(key), s);
    }

    public <T> T getJson(String key, Class<T> clazz) {
        String json = getString(formatKey(key), null);
        if (json != null) {
            // A stored string that does not parse as clazz raises Gson's exception to the caller.
            return gson.fromJson(json, clazz);
        }
        return null;
    }

    public <K, V> void putMap(String key, Map<K, V> map) {
        String json = gson.toJson(map);
        putString(formatKey(key), json);
    }

    public <K, V> Map<K, V> getMap(String key, Type type) {
        String strMap = getString(formatKey(key), null);
        if (strMap != null) {
            return gson.fromJson(strMap, type);
        }
        // A missing key returns a fresh empty HashMap, never null, unlike getJson.
        return new HashMap<>();
    }

    public <V> void putList(String key, List<?> list) {
        String json = gson.toJson(list);
        putString(formatKey(key), json);
    }

    public <V> List<V> getList(String key, Type type) {
        String strList = getString(formatKey(key), null);
        if (strList != null) {
            return gson.fromJson(strList, type);
        }
        // A missing key returns a fresh empty ArrayList; the element type comes only from the
        // given Type.
        return new ArrayList<>();
    }

    private String formatKey(String key) {
        // Example: "config" becomes "TE_config".
        return "TE_" + key;
    }
}

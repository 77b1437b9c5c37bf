/*
 * Builds Android Bundles two ways: a fluent builder whose add methods each write into one shared
 * Bundle and return the builder, and static helpers that convert between maps and Bundles by
 * looking up Bundle's typed put and get methods through reflection. build returns that same Bundle
 * rather than a copy, so adds after build still change it. Values whose type finds no matching
 * method fall back to the Parcelable accessors.
 */
package com.quarano.vega.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BundleBuilder {

    /**
     * Writing the same key twice keeps the last value, since Bundle puts replace.
     */
    private Bundle result = new Bundle();

    public BundleBuilder addString(String key, String value) {
        result.putString(key, value);
        return this;
    }

    public BundleBuilder addInt(String key, int value) {
        result.putInt(key, value);
        return this;
    }

    public BundleBuilder addLong(String key, long value) {
        result.putLong(key, value);
        return this;
    }

    public BundleBuilder addFloat(String key, float value) {
        result.putFloat(key, value);
        return this;
    }

    public BundleBuilder addDouble(String key, double value) {
        result.putDouble(key, value);
        return this;
    }

    public BundleBuilder addIntArray(String key, int[] value) {
        result.putIntArray(key, value);
        return this;
    }

    public BundleBuilder addStringArray(String key, String[] value) {
        result.putStringArray(key, value);
        return this;
    }

    public BundleBuilder addBoolean(String key, boolean value) {
        result.putBoolean(key, value);
        return this;
    }

    public BundleBuilder addSerializable(String key, Serializable value) {
        result.putSerializable(key, value);
        return this;
    }

    public BundleBuilder addParcelable(String key, Parcelable value) {
        result.putParcelable(key, value);
        return this;
    }

    public BundleBuilder addParcelableArray(String key, Parcelable[] value) {
        result.putParcelableArray(key, value);
        return this;
    }

    public BundleBuilder addParcelableArrayList(String key, ArrayList<? extends Parcelable> value) {
        result.putParcelableArrayList(key, value);
        return this;
    }

    public BundleBuilder addByteArray(String key, byte[] value) {
        result.putByteArray(key, value);
        return this;
    }

    public BundleBuilder addBundle(String key, Bundle value) {
        result.putBundle(key, value);
        return this;
    }

    public Bundle build() {
        return result;
    }

    public static BundleBuilder create() {
        return new BundleBuilder();
    }

    /**
     * Copies a map into a Bundle, choosing Bundle.putXxx by the value's simple class name (the
     * primitive name for boxed values, e.g. an Integer goes through putInt(String, int)), e.g. a
     * String goes through putString(String, String). A null map gives an empty Bundle.
     */
    public static <K> Bundle of(Map<K, ?> map) {
        Bundle b = new Bundle();
        if (map == null) {
            return b;
        }
        for (K key : map.keySet()) {
            Object value = map.get(key);
            try {
                // look up the matching Bundle.putXxx method by the value's class name
                Method m = null;
                // A null value throws here; the outer catch then stores null through
                // putParcelable.
                Class<?> valueClass = value.getClass();
                try {
                    // Boxed types expose their primitive class in a static TYPE field, e.g.
                    // Integer gives int; for other classes the lookup throws and the runtime class
                    // stays.
                    valueClass = (Class<?>) valueClass.getField("TYPE").get(null);
                } catch (Exception ignore) {
                }
                String castClass = valueClass.getSimpleName();
                // Example: int becomes Int and selects putInt(String, int); String stays String
                // and selects putString.
                castClass = Character.toUpperCase(castClass.charAt(0)) + castClass.substring(1);
                // getMethod needs exact parameter types, so a value such as an ArrayList or an
                // int[] finds no method and falls to the catch.
                m = Bundle.class.getMethod("put" + castClass, String.class, valueClass);
                // A key that isn't a String makes invoke throw, which also lands in the fallback,
                // where key.toString() is used.
                m.invoke(b, key, value);
            } catch (Exception e) {
                // A value that isn't Parcelable throws ClassCastException here, which leaves the
                // method.
                b.putParcelable(key.toString(), (Parcelable) value);
            }
        }
        return b;
    }

    public static <K, V> Map<K, V> toMap(Bundle b, KeyTranslator<K> t, Class<V> valType) {
        // An empty Bundle gives a new empty map.
        if (b.isEmpty()) {
            return new HashMap<>();
        }
        HashMap<K, V> result = new HashMap<>();
        Method m = null;
        try {
            String castClass = valType.getSimpleName();
            // Only the plain simple name is used, so String finds getString but Integer looks for
            // getInteger, which Bundle doesn't have, leaving m null and every value read with
            // getParcelable.
            m = Bundle.class.getMethod("get" + castClass, String.class);
        } catch (Exception ignore) {
        }
        // Keys that translate to equal values overwrite each other, the survivor set by keySet
        // order.
        for (String key : b.keySet()) {
            if (m != null) {
                try {
                    // The cast to V is unchecked, so a wrong type surfaces only where the caller
                    // uses the value; if invoke throws, the value is read with getParcelable
                    // instead.
                    result.put(t.fromString(key), (V) m.invoke(b, key));
                } catch (Exception e) {
                    result.put(t.fromString(key), (V) b.getParcelable(key));
                }
            } else {
                result.put(t.fromString(key), (V) b.getParcelable(key));
            }
        }
        return result;
    }

    public static class StringKeyTranslator implements KeyTranslator<String> {

        @Override
        public String fromString(String toTranslate) {
            return toTranslate;
        }
    }

    /**
     * Turns each Bundle key string back into the map's key type.
     */
    public interface KeyTranslator<K> {
        K fromString(String input);
    }

    public static Map<String, String> toStringMap(Bundle b) {
        // Keys kept as they are, values read through getString.
        return toMap(b, new StringKeyTranslator(), String.class);
    }
}

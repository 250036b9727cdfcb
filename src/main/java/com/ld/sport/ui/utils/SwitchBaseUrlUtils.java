/*
 * Looks only at fields declared on each object's own class, not inherited ones, and swaps each
 * Retrofit field for a rebuilt copy with the new base URL.
 */
package com.ld.sport.ui.utils;

import java.lang.reflect.Field;
import java.util.List;

import retrofit2.Retrofit;

public class SwitchBaseUrlUtils {

    /** Points every Retrofit that the given objects hold at baseUrl. */
    public static void switchBaseUrl(List<Object> objects, String baseUrl) {
        for (Object object : objects) {
            for (Field field : object.getClass().getDeclaredFields()) {
                if (field.getType() == Retrofit.class) {
                    try {
                        field.setAccessible(true);
                        Retrofit retrofit = (Retrofit) field.get(object);
                        // A null field throws NullPointerException here; an unparsable baseUrl
                        // throws IllegalArgumentException.
                        field.set(object, retrofit.newBuilder().baseUrl(baseUrl).build());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}

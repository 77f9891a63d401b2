/*
 * Wraps one lazily built Gson instance for converting objects to and from JSON, skipping any field
 * marked with SkipSerialization. Parse failures are reported to Crashlytics and come back as null
 * instead of an exception.
 */
package com.telvevel.logocore.helpers;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.JsonParseException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class JsonHelper {
    /**
     * Excludes by field annotation only; no whole class is ever excluded.
     */
    public static class AnnotationExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(SkipSerialization.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
    
    private static Gson gson;
    
    /**
     * Built on first use and reused for every later call.
     */
    private static Gson getGson() {
        if (gson == null)
            gson = new GsonBuilder().setExclusionStrategies(new AnnotationExclusionStrategy()).create();
        return gson;
    }
    
    /**
     * Returns null when the text cannot be parsed into cls.
     */
    @Nullable
    public static <T> T fromJson(String string, Class<T> cls) {
        T object = null;
        try {
            object = getGson().fromJson(string, cls);
        } catch (JsonParseException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return object;
    }
    
    /**
     * Returns null if Gson throws a JsonParseException while serialising.
     */
    @Nullable
    public static String toJson(Object entity) {
        String json = null;
        try {
            json = getGson().toJson(entity);
        } catch (JsonParseException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return json;
    }
    
    /**
     * RUNTIME retention is needed because the exclusion strategy reads the annotation by
     * reflection at serialisation time. The annotation applies to fields only.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface SkipSerialization {
    }
}

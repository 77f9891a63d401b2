/*
 * Decides whether an A/B test is running and which variant this install belongs to, keeps that
 * choice in the private "ab_test" preferences file, and copies the variant's values into static
 * Config fields. The calls are meant to be chained in order: init reads the clock, the config
 * flags and the stored test id; assignVariant picks a weighted variant only when the test is new;
 * applyOverrides uses whatever variant the first two left in abTestVariant. The three fields
 * enabled, changed and abTestVariant carry state between these calls.
 */
package com.telvevel.logocore.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.helpers.share.analytics.AbTestListener;
import com.telvevel.logocore.models.Config;

import app.core.resources.AppContextHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AbTestManager {

    private boolean enabled;
    private boolean changed;
    private String abTestVariant;
    private Context context;

    public AbTestManager init() {
        this.context = AppContextHolder.getContext();
        // Seconds since the epoch, so Config.ab_test_end_time is compared in seconds, not
        // milliseconds.
        int timestamp = (int) (System.currentTimeMillis() / 1000L);
        this.enabled = timestamp < Config.ab_test_end_time && Config.ab_test_enabled;
        SharedPreferences sharedPrefs = context.getSharedPreferences("ab_test", Context.MODE_PRIVATE);
        String prefsTestId = sharedPrefs.getString("ab_test_id", "");
        // The stored id is read with an empty default; any mismatch with Config.ab_test_id marks
        // the test as changed, so assignVariant will pick again.
        this.changed = !prefsTestId.equals(Config.ab_test_id);
        // The stored variant is reused only for the same test id; otherwise abTestVariant stays
        // null until assignVariant sets it.
        if (!changed)
        { this.abTestVariant = sharedPrefs.getString("ab_test_variant", "a"); }
        // Clearing removes both the id and the variant, so after the test is disabled or replaced,
        // the next run sees a mismatch and assigns afresh.
        if (!enabled || changed)
        { sharedPrefs.edit().clear().apply(); }
        Log.d("ABTest", abTestVariant + " ");
        return this;
    }

    public AbTestManager assignVariant(AbTestListener listener) {
        // Nothing is picked when the test is off or past its end, when this test id already has a
        // stored variant, or when there are no ratios.
        if (!this.enabled || !changed || Config.ab_test_ratios == null) return this;
        Iterator<String> iterator = Config.ab_test_ratios.keys();
        ArrayList<String> variants = new ArrayList<>();
        // Each variant is added once per unit of its ratio, so the random pick is weighted
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                // A ratio that is not an int is reported and skipped, and a ratio of zero or less
                // adds no entries. For example, {"a":1,"b":3} gives [a,b,b,b], so "b" is drawn
                // three times in four.
                int ratio = Config.ab_test_ratios.getInt(key);
                for (int i = 0; i < ratio; i++) {
                    variants.add(key);
                }
            } catch (JSONException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        this.abTestVariant = variants.get(new Random().nextInt(variants.size()));
        Log.d("ABTest", abTestVariant);
        SharedPreferences sharedPrefs = context.getSharedPreferences("ab_test", Context.MODE_PRIVATE);
        // Both keys are written, so the next init sees the same id, leaves changed false and
        // reloads this variant.
        sharedPrefs.edit().putString("ab_test_variant", abTestVariant).apply();
        sharedPrefs.edit().putString("ab_test_id", Config.ab_test_id).apply();
        // The listener is told only when a fresh assignment happens, not on later launches.
        listener.onVariantAssigned(Config.ab_test_id, abTestVariant);
        return this;
    }

    public AbTestManager applyOverrides() {
        // Unlike assignVariant, this runs on every launch while the test is enabled, so Config is
        // overridden each time from the stored or new variant.
        if (!this.enabled || Config.ab_test_variants == null) return this;

        JSONObject overrides = null;
        try {
            // A variant with no object entry in ab_test_variants is reported and leaves Config
            // untouched.
            overrides = Config.ab_test_variants.getJSONObject(abTestVariant);
        } catch (JSONException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        if (overrides == null) return this;
        Iterator<String> iterator = overrides.keys();
        // Write each override into the static Config field of the same name
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Object value = overrides.get(key);
                Log.d("ABTest", key + ":" + value.toString());
                // Only Integer, Double and Boolean JSON values are applied; other types are logged
                // and ignored. The key must match a public static Config field, since getField
                // sees only public members.
                if (value instanceof Integer)
                { Config.class.getField(key).setInt(Config.class, ((Integer)value).intValue()); }
                else if (value instanceof Double)
                { Config.class.getField(key).setDouble(Config.class, ((Double)value).doubleValue()); }
                else if (value instanceof Boolean)
                { Config.class.getField(key).setBoolean(Config.class, ((Boolean)value).booleanValue()); }
            } catch (JSONException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            } catch (NoSuchFieldException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }
        return this;
    }
}

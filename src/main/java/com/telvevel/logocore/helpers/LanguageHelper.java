/*
 * Decides which two-letter content language is used, and changes it on request. getLanguage checks
 * the stored choice, then the device language, against Config.localization_languages; setLanguage
 * stores a code, applies its locale, reloads the pack names and recreates the activity.
 */
package com.telvevel.logocore.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.core.resources.AppContextHolder;
import app.resources.DrawableRes;

/**
 * The content language: the player's choice among Config.localization_languages, else the device
 * language when offered, else English.
 */
public class LanguageHelper {

    private static final String PREFS = "language";

    /** A language the player can pick. */
    public static class Language {
        private final String code;
        private final String name;
        private final int icon;

        public Language(String code, String name, int icon) {
            this.code = code;
            this.name = name;
            this.icon = icon;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        /** Flag drawable. */
        public int getIcon() {
            return icon;
        }
    }

    /**
     * The four built-in languages, and the only codes that have a flag.
     */
    public static ArrayList<Language> defaultLanguages() {
        ArrayList<Language> list = new ArrayList<>();
        list.add(new Language("en", "English", DrawableRes.flag_en));
        list.add(new Language("de", "Deutsch", DrawableRes.flag_de));
        list.add(new Language("es", "Español", DrawableRes.flag_es));
        list.add(new Language("fr", "Français", DrawableRes.flag_fr));
        return list;
    }

    /** {"code": "Name", ...}; known codes keep their flag. */
    public static ArrayList<Language> fromJson(JSONObject json) {
        ArrayList<Language> list = new ArrayList<>();
        // The list follows the JSON object's key order.
        Iterator<String> codes = json.keys();
        while (codes.hasNext()) {
            String code = codes.next();
            int icon = 0;
            // Codes not in the defaults get icon 0.
            for (Language l : defaultLanguages()) if (l.getCode().equals(code)) icon = l.getIcon();
            // A non-string value falls back to the code itself as the name.
            list.add(new Language(code, json.optString(code, code), icon));
        }
        return list;
    }

    private static boolean offered(String code) {
        for (Language l : Config.localization_languages) if (l.getCode().equals(code)) return true;
        return false;
    }

    /** Two-letter code, e.g. "en". */
    public static String getLanguage() {
        Context context = AppContextHolder.getContext();
        // With no context the choice reads as "", so the device language decides.
        String chosen = context == null ? "" : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", "");
        // A stored choice that is no longer offered is skipped. Example: stored "it", not offered,
        // on a "de" device with "de" offered gives "de".
        if (Config.localization_enabled && !chosen.isEmpty() && offered(chosen)) return chosen;
        String device = Locale.getDefault().getLanguage();
        if (Config.localization_enabled && offered(device)) return device;
        // Also the result whenever localization is off.
        return "en";
    }

    public static int getSelectedIndex() {
        String current = getLanguage();
        for (int i = 0; i < Config.localization_languages.size(); i++)
            if (Config.localization_languages.get(i).getCode().equals(current)) return i;
        // A language missing from the list, such as the "en" fallback, selects index 0.
        return 0;
    }

    /** Stores the choice, switches the app's locale, reloads the content names and the screen. */
    public static void setLanguage(Activity activity, String code) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply writes in the background, but later reads in this process already see the new
        // value.
        prefs.edit().putString("language", code).apply();
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Resources res = activity.getApplicationContext().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Only the application context's resources are updated; the recreated activity picks up
        // the new locale.
        res.updateConfiguration(config, res.getDisplayMetrics());
        // Content names reload only if the packs have been loaded.
        if (Game.packs != null) {
            Game.packs.reload(true);
            Game.packTypesViewModel.init();
        }
        activity.recreate();
    }
}

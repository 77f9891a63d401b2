/*
 * Holds two maps of pack types keyed by type id: the English rows, and a merged map in which each
 * English type is replaced by its current-language row when one exists. Both start empty, so init
 * must run before lookups return anything; it swaps in new maps and posts PACK_TYPES_UPDATED. The
 * last played type id is stored apart, in shared preferences. getPrioritizedTypesList filters the
 * merged types by a locale priority and, unless showEmpty, by whether Game.packs holds packs of
 * that type, then sorts them.
 */
package com.telvevel.logocore.models.viewModels;

import com.telvevel.logocore.helpers.LanguageHelper;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.resources.data.ContentDataSource;

/**
 * The pack types (categories): the English rows, the rows of the current language, and the list
 * ordered by the priority each type gives to the player's locale.
 */
public class PackTypesViewModel {

    private static final String LAST_PLAYED_TID = "last_played_tid";

    private LinkedHashMap<Integer, PackType> englishTypes = new LinkedHashMap<>();
    private LinkedHashMap<Integer, PackType> types = new LinkedHashMap<>();

    public static int getLastPlayedTid() {
        // 0 when no type has been stored yet.
        return Game.pref.getInt(LAST_PLAYED_TID, 0);
    }

    public static void setLastPlayedTid(int tid) {
        // apply writes to disk in the background; the in-memory preferences hold the value at
        // once.
        Game.pref_editor.putInt(LAST_PLAYED_TID, tid).apply();
    }

    /** Reads the types; a type without a row in the current language keeps its English row. */
    public void init() {
        englishTypes = ContentDataSource.getTypes("en");
        // For English the same map is reused instead of querying twice.
        LinkedHashMap<Integer, PackType> local = LanguageHelper.getLanguage().equals("en")
                ? englishTypes : ContentDataSource.getTypes(LanguageHelper.getLanguage());
        LinkedHashMap<Integer, PackType> merged = new LinkedHashMap<>();
        // Iterating the English map fixes keys and order: a type found only in the current
        // language is left out, and English insertion order is kept.
        for (PackType t : englishTypes.values())
            merged.put(t.getTid(), local.containsKey(t.getTid()) ? local.get(t.getTid()) : t);
        // Replaced rather than cleared, so a map returned earlier by getTypeList keeps its old
        // contents.
        types = merged;
        EventBus.post(AppEvent.PACK_TYPES_UPDATED);
    }

    public LinkedHashMap<Integer, PackType> getTypeList() {
        return types;
    }

    public boolean has(int tid) {
        return types.containsKey(tid);
    }

    public PackType getByTid(int tid) {
        return types.get(tid);
    }

    public PackType getEnglishType(int tid) {
        return englishTypes.get(tid);
    }

    public boolean hasMultiple() {
        return types.size() > 1;
    }

    public String getNameById(int tid) {
        PackType t = types.get(tid);
        return t == null ? "" : t.getName();
    }

    public String getColor(int tid) {
        PackType t = types.get(tid);
        return t == null ? "" : t.getColor();
    }

    public ArrayList<PackType> getPrioritizedTypesList(String lang) {
        return getPrioritizedTypesList(lang, false);
    }

    /**
     * Types offered for a language (with the device country: "en_US"), most prioritized first,
     * then in display order. Types without packs are left out unless showEmpty.
     */
    public ArrayList<PackType> getPrioritizedTypesList(String lang, boolean showEmpty) {
        String country = Locale.getDefault().getCountry();
        // A language that already has a region is used as is; otherwise the device country is
        // appended, e.g. "fr" with country CA becomes "fr_CA", and with no country it stays "fr".
        String locale = lang.contains("_") || country.isEmpty() ? lang : lang + "_" + country;
        ArrayList<PackType> list = new ArrayList<>();
        for (PackType t : types.values()) {
            // Types with no priority entry for this locale are not offered at all.
            if (t.findPriorityLocale(locale) == null) continue;
            // Needs Game.packs to be set whenever showEmpty is false.
            if (!showEmpty && Game.packs.getPacksListByType(t.getTid()).isEmpty()) continue;
            list.add(t);
        }
        // Lower priority numbers come first, ties fall back to the type's order; e.g. (priority,
        // order) pairs (2,5), (1,9), (1,3) sort as (1,3), (1,9), (2,5).
        Collections.sort(list, (a, b) -> a.findPriorityLocale(locale).getPriority() != b.findPriorityLocale(locale).getPriority()
                ? Integer.compare(a.findPriorityLocale(locale).getPriority(), b.findPriorityLocale(locale).getPriority())
                : Integer.compare(a.getOrder(), b.getOrder()));
        return list;
    }
}

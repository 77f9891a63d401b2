/*
 * Holds process-wide game state in static fields: the GamePreferences file with one shared editor,
 * the pack type the player has open, and the view models for content and progress. Startup must
 * call initPrefs(Context) first and init() afterwards. reloadUserModels rebuilds the
 * answer-dependent models and can be called again at any later point. Other code reads the models
 * straight from these fields.
 */
package com.telvevel.logocore.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvevel.logocore.models.viewModels.AnswersViewModel;
import com.telvevel.logocore.models.viewModels.CategoriesViewModel;
import com.telvevel.logocore.models.viewModels.DailyPuzzleViewModel;
import com.telvevel.logocore.models.viewModels.LogosViewModel;
import com.telvevel.logocore.models.viewModels.PackTypesStatsViewModel;
import com.telvevel.logocore.models.viewModels.PackTypesViewModel;
import com.telvevel.logocore.models.viewModels.PacksViewModel;
import com.telvevel.logocore.models.viewModels.UserLevelsViewModel;

/**
 * Global game state: the shared preferences and the view models of the content and of the
 * player's progress. {@link #init(Context)} runs once the databases are ready.
 */
public class Game {

    public static final String PREF_FILE = "GamePreferences";

    public static SharedPreferences pref;
    /**
     * One editor is kept for the whole process; setTypeId writes through it.
     */
    public static SharedPreferences.Editor pref_editor;

    public static UserLevelsViewModel user_levels;
    public static PackTypesViewModel packTypesViewModel;
    public static PackTypesStatsViewModel packTypesStatsViewModel;
    public static CategoriesViewModel cat_types;
    public static AnswersViewModel answers;
    public static PacksViewModel packs;
    public static LogosViewModel logos;
    public static DailyPuzzleViewModel daily_puzzle;

    /**
     * In-memory copy of the current_type_id preference; it stays 0 until initPrefs reads it.
     */
    private static int typeId = 0;

    /** Opens the preferences only; the models need the databases (see {@link #init()}). */
    public static void initPrefs(Context context) {
        pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        pref_editor = pref.edit();
        typeId = pref.getInt("current_type_id", 0);
    }

    /** Builds the models from the databases; the preferences must be open. */
    public static void init() {
        user_levels = new UserLevelsViewModel();
        cat_types = new CategoriesViewModel();
        packTypesStatsViewModel = new PackTypesStatsViewModel();
        logos = new LogosViewModel();
        // Called before the daily puzzle model is created, so answers, packs and pack types are
        // already set when it is built.
        reloadUserModels();
        daily_puzzle = new DailyPuzzleViewModel();
    }

    /** Rebuilds the models that depend on the player's answers (after a sync or a user change). */
    public static void reloadUserModels() {
        answers = new AnswersViewModel();
        // Each new model is built and initialised in a local first and only then stored, so
        // readers of the static field never see a model whose init() has not run.
        PacksViewModel newPacks = new PacksViewModel();
        newPacks.init();
        packs = newPacks;
        PackTypesViewModel newTypes = new PackTypesViewModel();
        newTypes.init();
        packTypesViewModel = newTypes;
    }

    /** The pack type (category) the player has open. */
    public static int getTypeId() {
        return typeId;
    }

    public static void setTypeId(int tid) {
        typeId = tid;
        // Skipped when initPrefs has not run yet; the value is then kept in memory only and lost
        // on restart.
        if (pref_editor != null) pref_editor.putInt("current_type_id", tid).apply();
    }
}

/*
 * Hint that opens the daily puzzle. It shows only when the player has solved enough logos and a
 * daily puzzle is available, and it passes id 31, priority 1 and Config.daily_hints_amount to Hint
 * along with its title and description.
 */
package com.telvevel.logocore.helpers.hints;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.resources.DrawableRes;
import app.resources.StringRes;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.MainActivity;

/**
 * Daily Puzzle
 */
public class DailyPuzzleReward extends Hint {
    public DailyPuzzleReward(HintManager hintManager) {
        super(hintManager, 31, 1, DrawableRes.colorDailyPuzzle, ResourceUtils.getString(StringRes.dailyPuzzleHintTitle), Config.daily_hints_amount,
                ResourceUtils.getString(StringRes.dailyPuzzleHintDescription));
    }

    @Override
    public void performAction() {
        // Without an activity, the call is recorded as a non-fatal exception and nothing opens;
        // the cast below assumes the activity is a MainActivity.
        if (manager.getActivity() == null) {
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("FragmentActivity is null!"));
            return;
        }
        ((MainActivity) manager.getActivity()).openDailyPuzzle();
        // The reminder is marked as clicked only after the puzzle screen has been asked to open.
        Game.daily_puzzle.setDailyPuzzleReminderClicked();
    }

    @Override
    public boolean isVisible() {
        // Both conditions must hold. For example, with an unlock amount of 20, a player with 19
        // solved logos does not see the hint.
        return User.getInstance().getSpStats().getLogosSolved() >= Config.daily_puzzle_unlock_amount && Game.daily_puzzle.isDailyAvailable();
    }


}

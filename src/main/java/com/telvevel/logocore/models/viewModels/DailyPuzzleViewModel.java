/*
 * Decides whether the daily logo is unlocked and available, which logo it is, and how long until
 * the next one. It works with local day numbers computed from times kept in AppPreferences. The
 * index into the daily id list is stored with the day it was opened. position moves it on only on
 * the first call of a later day, after the puzzle was solved on or after that open day. Because
 * position writes preferences, merely reading the current puzzle can move the puzzle on. The list
 * wraps around, so the stored index may grow past its size.
 */
package com.telvevel.logocore.models.viewModels;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

import app.resources.data.ContentDataSource;

/**
 * The daily puzzle: one logo a day from CONTENT.DAILY, in order. It unlocks after
 * Config.daily_puzzle_unlock_amount solved logos; once solved, the next one comes the next day.
 */
public class DailyPuzzleViewModel {

    /** Set when the player came from a reminder; the main screen then opens the puzzle. */
    public boolean reminderClicked = false;

    private final ArrayList<Integer> dailyLogoIds;

    public DailyPuzzleViewModel() {
        dailyLogoIds = ContentDataSource.getDailyLogoIds();
    }

    /** Local day number of a time in ms. */
    private static long day(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Adding the zone and daylight offsets before dividing by 86,400,000 ms puts the day
        // boundary at local midnight; e.g. at UTC+2, 23:30 UTC is 01:30 local and already counts
        // as the next day.
        return (millis + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L;
    }

    private static long today() {
        return day(System.currentTimeMillis());
    }

    public boolean isDailyUnlocked() {
        return Config.daily_puzzle_enabled && !dailyLogoIds.isEmpty()
                && User.getInstance().getSpStats().getLogosSolved() >= Config.daily_puzzle_unlock_amount;
    }

    private boolean solvedToday() {
        long completion = AppPreferences.getDailyChallengeCompletion();
        // -1 means no completion stored; a completion on any day not before today counts.
        return completion != -1 && day(completion) >= today();
    }

    public boolean isDailyAvailable() {
        return isDailyUnlocked() && !solvedToday();
    }

    /** Available and no reminder shown today. */
    public boolean isReminderAvailable() {
        long shown = AppPreferences.getDailyChallengeReminderShown();
        // At most one reminder per local day: a reminder never shown, or shown on an earlier day,
        // allows another.
        return isDailyAvailable() && (shown == -1 || day(shown) < today());
    }

    public void setDailyPuzzleReminderClicked() {
        reminderClicked = true;
    }

    /** Index in the daily list of today's puzzle; moves on once a day after a solved one. */
    private int position() {
        long openDay = AppPreferences.getDailyChallengeOpenDay();
        int position = AppPreferences.getDailyChallengePositionOffset(0);
        long completion = AppPreferences.getDailyChallengeCompletion();
        // First use: stores today as the open day without moving the position.
        if (openDay == -1) {
            AppPreferences.setDailyChallengeOpenDayAndPosition(today(), position);
        } else if (openDay < today() && completion != -1 && day(completion) >= openDay) {
            // Reached when the open day is past and the completion is on or after it, so the
            // puzzle opened then was solved; an unsolved puzzle stays across days. Storing today
            // as the open day keeps later calls today from advancing again.
            position = AppPreferences.getDailyChallengePositionOffset(1);
            AppPreferences.setDailyChallengeOpenDayAndPosition(today(), position);
        }
        return position;
    }

    private Logo logoAt(int position) {
        if (dailyLogoIds.isEmpty()) return null;
        // The modulo wraps the growing position; e.g. position 12 over 10 ids reads the third id.
        return Game.logos.getLogo(dailyLogoIds.get(position % dailyLogoIds.size()));
    }

    public Logo getCurrentDaily() {
        return logoAt(position());
    }

    public Logo getLogo() {
        return getCurrentDaily();
    }

    /** The puzzles of the coming days: the position moves on only after a solve, so it is today's while unsolved. */
    public ArrayList<Logo> getNextDaily(int count) {
        ArrayList<Logo> next = new ArrayList<>();
        int position = position();
        for (int i = 1; i <= count && !dailyLogoIds.isEmpty(); i++) next.add(logoAt(position + (solvedToday() ? 1 : 0)));
        return next;
    }

    /** Ms until the next puzzle; 0 when one is waiting. */
    public long getTimeUntilNextDaily() {
        // While today's puzzle is unsolved one is waiting, so there is no countdown.
        if (!solvedToday()) return 0;
        Calendar midnight = Calendar.getInstance();
        // Adding a day before zeroing the clock fields gives the coming local midnight; Calendar
        // rolls month and year over as needed.
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Clamped so a clock change cannot give a negative wait.
        return Math.max(0, midnight.getTimeInMillis() - System.currentTimeMillis());
    }

    public String getTimeTillDailyUnlockText() {
        // Milliseconds are truncated to whole seconds before formatting.
        return AppUtils.formatHoursMinutesSeconds(getTimeUntilNextDaily() / 1000);
    }

    /** The answer with its first letter and every third one shown, e.g. "N _ _ E". */
    public static String getLogoFreeLettersUnderscored(Logo logo) {
        StringBuilder sb = new StringBuilder();
        String name = logo.getName();
        // Counts only letters and digits, so punctuation and spaces do not shift which ones show:
        // the 1st, 4th, 7th and so on.
        int letter = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Every character after the first is preceded by a space, so a space in the name shows
            // as three spaces; e.g. "AB C" gives "A _   _".
            if (sb.length() > 0) sb.append(' ');
            if (!Character.isLetterOrDigit(c)) {
                sb.append(c == ' ' ? ' ' : c);
                continue;
            }
            sb.append(letter % 3 == 0 ? Character.toUpperCase(c) : '_');
            letter++;
        }
        return sb.toString();
    }
}

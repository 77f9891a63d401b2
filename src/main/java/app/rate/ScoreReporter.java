/*
 * Keeps one integer in the private "leaderboard" preferences and only ever raises it. It reads 0
 * until the first report.
 */
package app.rate;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvevel.logocore.utils.Logger;

/**
 * Keeps the player's leaderboard score: the highest solved-logos count reported so far.
 */
public class ScoreReporter
{
    private static final String TAG = "ScoreReporter";
    private static final String PREFS = "leaderboard";
    private static final String KEY_SOLVED = "logos_solved";

    private final SharedPreferences prefs;

    public ScoreReporter(Context context)
    {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void reportSolved(int logosSolved)
    {
        // Strictly greater only: with a stored best of 12, a report of 12 or 7 writes and logs
        // nothing, while 13 is stored.
        if (logosSolved > getBestSolved())
        {
            // apply() writes to disk in the background, but getBestSolved sees the new value at
            // once.
            prefs.edit().putInt(KEY_SOLVED, logosSolved).apply();
            Logger.info(TAG, "New solved score: " + logosSolved);
        }
    }

    public int getBestSolved()
    {
        return prefs.getInt(KEY_SOLVED, 0);
    }
}

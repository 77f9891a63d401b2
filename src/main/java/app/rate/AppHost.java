/*
 * Gives code that has only the activity a way to reach its ScoreReporter.
 */
package app.rate;

/**
 * Implemented by the activity that reports the player's scores.
 */
public interface AppHost
{
    ScoreReporter getScoreReporter();
}

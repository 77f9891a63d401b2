/*
 * Holds only the ResultListener callback type; the private constructor blocks instances.
 */
package app.rate;

/**
 * Results the rating dialog reports: 0 closed, 24 positive rating, 25 low rating.
 */
public final class RateCallbacks
{
    public interface ResultListener
    {
        void onResult(int code);
    }

    private RateCallbacks()
    {
    }
}

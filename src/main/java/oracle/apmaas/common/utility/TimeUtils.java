package oracle.apmaas.common.utility;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Sleeping and random time helpers.
 */
public class TimeUtils
{
    /**
     * Sleeps for the given milliseconds. An interruption ends the sleep early and leaves the thread's interrupted
     * flag set.
     */
    public static void sleepInMillSec(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Catching the exception cleared the flag; setting it again lets callers further up
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** Sleeps for the given seconds, see {@link #sleepInMillSec(long)}. */
    public static void sleepInSec(int seconds)
    {
        // 1000L makes the product a long, so large second counts do not overflow int.
        sleepInMillSec(seconds * 1000L);
    }

    /** @return a random int in [0, n), or 0 when n is not positive */
    public static int getRandomInt(int n)
    {
        // nextInt throws for a bound of 0 or less, hence the guard.
        return (n <= 0) ? 0 : ThreadLocalRandom.current().nextInt(n);
    }
}

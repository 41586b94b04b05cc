package unnamed;

/**
 * Four plain counters with no logic.
 */
public final class Stats
{
    public int first = 0;
    public int second = 0;
    public int third = 0;
    public int fourth = 0;
}

package unnamed;

/**
 * A rectangle: x, y, width and height.
 */
public final class Stats
{
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
}

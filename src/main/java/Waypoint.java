/**
 * A path point in whole pixels, compared directly with posX / 1000.
 */
class Waypoint
{
    public int tileX;
    public int tileY;

    Waypoint(int x, int y) {
        tileX = x;
        tileY = y;
    }
}

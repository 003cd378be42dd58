/**
 * A route point in whole pixels, compared against positions divided by 1000.
 */
class Waypoint
{
    public int x;
    public int y;

    Waypoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

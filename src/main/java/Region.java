/**
 * Plain data holder for a rectangular area on the map.
 *
 * Fields are public for direct access.
 */
public class Region {

    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int count;
    public int extent;
    public int flagsA;
    public boolean enabled;

    public Region() {
    }

    /**
     * count, flagsA and enabled are set by neither constructor and start at 0, 0 and false.
     */
    public Region(int startX, int startY, int endX, int endY, int extent) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.extent = extent;
    }
}

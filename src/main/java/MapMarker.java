final class MapMarker
{
    int id;
    Point position;
    byte kind;

    /**
     * The extra byte is accepted but never stored.
     */
    MapMarker(int id, Point position, byte kind, byte extra)
    {
        this.id = id;
        this.position = position;
        this.kind = kind;
    }
}

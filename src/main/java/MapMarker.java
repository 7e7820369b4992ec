/**
 * Holds a marker's id, position and radius; the extra constructor byte is discarded.
 */
final class MapMarker
{
    int id;
    Point position;
    byte radius;

    MapMarker(int id, Point position, byte radius, byte extra)
    {
        this.id = id;
        this.position = position;
        this.radius = radius;
    }
}

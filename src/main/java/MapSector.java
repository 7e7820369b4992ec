/*
 * Reads one sector record from a stream in a fixed order: a length-prefixed name, a skipped int,
 * an origin point, corner points, edge points, anchor points, another skipped int and an exit
 * point. Each point is two ints read through GameCanvas.readInt, so the record's length depends on
 * its three counts.
 */
import java.io.IOException;
import java.io.InputStream;

final class MapSector
{
    Point origin;
    Point[] corners;
    Point[] edges;
    Point[] anchors;
    Point exit;

    MapSector(InputStream inputStream) throws IOException
    {
        int nameLen = GameCanvas.readInt(inputStream);
        String name = "";

        for (int i = 0; i < nameLen; ++i)
        {
            // Each name byte is masked to 0 to 255 and widened to a char, one byte per character.
            name = name + (char) (inputStream.read() & 0xFF);
        }

        // The name is read only to advance the stream.
        GameCanvas.readInt(inputStream); // skipped value

        int ox = GameCanvas.readInt(inputStream);
        int oy = GameCanvas.readInt(inputStream);
        this.origin = new Point(ox, oy);

        int cornerCount = GameCanvas.readInt(inputStream);
        // Corners and edges are capped at four entries each, and only that many points are read.
        if (cornerCount > 4)
            cornerCount = 4;

        this.corners = new Point[cornerCount];

        for (int i = 0; i < cornerCount; ++i)
        {
            int cx = GameCanvas.readInt(inputStream);
            int cy = GameCanvas.readInt(inputStream);
            this.corners[i] = new Point(cx, cy);
        }

        int edgeCount = GameCanvas.readInt(inputStream);
        if (edgeCount > 4)
            edgeCount = 4;

        this.edges = new Point[edgeCount];

        for (int i = 0; i < edgeCount; ++i)
        {
            int ex = GameCanvas.readInt(inputStream);
            int ey = GameCanvas.readInt(inputStream);
            this.edges[i] = new Point(ex, ey);
        }

        int anchorCount = GameCanvas.readInt(inputStream);
        // Anchors have no cap; a negative count makes this allocation throw.
        this.anchors = new Point[anchorCount];

        for (int i = 0; i < anchorCount; ++i)
        {
            int ax = GameCanvas.readInt(inputStream);
            int ay = GameCanvas.readInt(inputStream);
            this.anchors[i] = new Point(ax, ay);
        }

        GameCanvas.readInt(inputStream); // skipped value

        int ex = GameCanvas.readInt(inputStream);
        int ey = GameCanvas.readInt(inputStream);
        this.exit = new Point(ex, ey);
    }
}

/*
 * Holds a tile grid as three parallel byte layers, plus markers with a per-cell lookup table and
 * sectors, all loaded from resource streams. loadMarkers reads markers, cell records and then the
 * layer block, in that order, from one stream; loadSectors reads the sectors from another. Queries
 * turn world coordinates into 16-unit cells and read the layers; angleAt turns a cell's direction
 * flag into an angle or -100. render paints into GameCanvas.mapGraphics: the whole view while
 * needsRedraw is 1, otherwise the previous image shifted by the camera delta plus one new strip
 * per moving axis.
 */
import java.io.IOException;
import java.io.InputStream;

final class TileMap
{
    /**
     * The three layers are indexed [x][y] in cells and filled together by readLayers; tileAt reads
     * flags and values, and angleForDirection reads types.
     */
    byte[][] tileFlags;
    byte[][] tileTypes;
    byte[][] tileValues;
    MapMarker[] markers;
    /**
     * One four-byte record per cell, filled by loadMarkers; collectMarkers matches byte 1 against
     * a marker id, needs byte 3 to be 1, and uses byte 2 as an index into markers.
     */
    byte[][] cellRecords;
    MapSector[] sectors;
    /**
     * Passed as the style to every drawTile call; fillStyle is drawn in place of a tile value
     * wherever a cell lies off the grid.
     */
    int tileStyle;
    int fillStyle;
    int width;
    int height;
    /**
     * Read from the layer header; angleForDirection subtracts a cell-relative y offset from it.
     */
    int originY;
    /**
     * Starts at 1 so the first render draws the whole view; render resets it to 0 and then only
     * scrolls.
     */
    byte needsRedraw = 1;
    // Set by Character.update once the player's car is destroyed.
    byte gameOver = 0;

    TileMap(int tileStyle, int fillStyle)
    {
        this.tileStyle = tileStyle;
        this.fillStyle = fillStyle;
    }

    /**
     * Drops the loaded arrays; width, height and originY keep their values.
     */
    final void clear()
    {
        this.tileFlags = null;
        this.tileTypes = null;
        this.tileValues = null;
        this.markers = null;
        this.cellRecords = null;
        this.sectors = null;
    }

    public final void loadMarkers(String path) throws IOException
    {
        // path.getClass() is String.class, so a path without a leading slash resolves against
        // String's package rather than the resource root.
        InputStream inputStream = path.getClass().getResourceAsStream(path);
        int markerCount = GameCanvas.readInt(inputStream);
        this.markers = new MapMarker[markerCount];
        for (int i = 0; i < markerCount; i++)
        {
            // Each marker record is 14 bytes: three ints for id, x and y, then a radius byte and a
            // flags byte, which MapMarker discards.
            int record = GameCanvas.readInt(inputStream);
            int x = GameCanvas.readInt(inputStream);
            int y = GameCanvas.readInt(inputStream);
            byte radius = (byte) (inputStream.read() & 0xff);
            byte flags = (byte) (inputStream.read() & 0xff);
            this.markers[i] = new MapMarker(record, new Point(x, y), radius, flags);
        }

        // The cell table is square and row-major: with cellsPerDim 3 there are 9 records of four
        // bytes, and row 1, col 2 is record 5.
        int cellsPerDim = GameCanvas.readInt(inputStream);
        this.cellRecords = new byte[cellsPerDim * cellsPerDim][4];
        for (int row = 0; row < cellsPerDim; row++)
            for (int col = 0; col < cellsPerDim; col++)
            {
                this.cellRecords[row * cellsPerDim + col][0] = (byte) (inputStream.read() & 0xff);
                this.cellRecords[row * cellsPerDim + col][1] = (byte) (inputStream.read() & 0xff);
                this.cellRecords[row * cellsPerDim + col][2] = (byte) (inputStream.read() & 0xff);
                this.cellRecords[row * cellsPerDim + col][3] = (byte) (inputStream.read() & 0xff);
            }

        // The layer block follows directly in the same stream, so it can only be read after both
        // tables.
        this.readLayers(inputStream, true);
        inputStream.close();
    }

    public final void loadSectors(String path) throws IOException
    {
        InputStream inputStream = path.getClass().getResourceAsStream(path);
        // Each MapSector consumes its own variable-length record, so sectors must be read strictly
        // in sequence.
        int count = GameCanvas.readInt(inputStream);
        this.sectors = new MapSector[count];
        for (int i = 0; i < count; i++)
            this.sectors[i] = new MapSector(inputStream);

        inputStream.close();
    }

    final void readLayers(InputStream inputStream, boolean flag) throws IOException
    {
        String name = "";
        int length;
        // A nonzero length byte brings a skipped int and that many name bytes, and the name is
        // discarded; a zero byte means neither follows.
        if ((length = inputStream.read() & 0xff) > 0)
        {
            GameCanvas.readInt(inputStream);
            for (int i = 0; i < length; i++)
            {
                name = name + (char) (inputStream.read() & 0xff);
            }
        }

        // The width, height and originY ints are followed by width * height cells of three bytes
        // each, x outer and y inner: for width 2 and height 3 the 18 bytes go (0,0), (0,1), (0,2),
        // (1,0) and on, each as flag, type, value.
        this.width = GameCanvas.readInt(inputStream);
        this.height = GameCanvas.readInt(inputStream);
        this.originY = GameCanvas.readInt(inputStream);
        this.tileFlags = new byte[this.width][this.height];
        this.tileTypes = new byte[this.width][this.height];
        this.tileValues = new byte[this.width][this.height];
        for (int x = 0; x < this.width; x++)
            for (int y = 0; y < this.height; y++)
            {
                this.tileFlags[x][y] = (byte) (inputStream.read() & 0xff);
                this.tileTypes[x][y] = (byte) (inputStream.read() & 0xff);
                this.tileValues[x][y] = (byte) (inputStream.read() & 0xff);
            }
    }

    final MapMarker findNearestMarker(int x, int y)
    {
        MapMarker nearest = null;
        // Keeps only a strictly smaller distance, so ties go to the earlier marker; a marker
        // 1000000 or more away never wins, and an empty array returns null.
        int nearestDist = 1000000;
        for (int i = 0; i < this.markers.length; i++)
        {
            MapMarker marker = this.markers[i];
            int distance = marker.position.manhattanDistance(x, y);
            if (distance < nearestDist)
            {
                nearest = marker;
                nearestDist = distance;
            }
        }

        return nearest;
    }

    final int collectMarkers(byte markerId, MapMarker[] dest)
    {
        int count = 0;
        // Only the block of total records starting at markerId * total is checked: with 5 markers
        // and markerId 2 that is records 10 to 14. Matches fill dest from index 0 in record order,
        // so dest needs room for all of them.
        int total = this.markers.length;
        for (int i = 0; i < total; i++)
        {
            // cellRecords is indexed as markerId * markers.length + i, so it needs at least
            // (markerId + 1) * markers.length entries or this throws.
            if ((markerId == this.cellRecords[(markerId * total) + i][1]) && (this.cellRecords[(markerId * total) + i][3] == 1))
            {
                // Byte 2 is signed, so only stored values 0 to 127 select a marker.
                dest[count] = this.markers[this.cellRecords[(markerId * total) + i][2]];
                count++;
            }

        }

        return count;
    }

    final int toDegrees(byte tens)
    {
        // Scales a signed byte by ten, so 9 gives 90 and the range is -1280 to 1270.
        return (tens * 10);
    }

    final Point shiftToCell(Point p)
    {
        // An arithmetic shift by 4 divides by 16 rounding down, so 35 maps to cell 2 and -1 to
        // cell -1, not 0.
        return new Point(p.x >> 4, p.y >> 4);
    }

    final Point toCell(int x, int y)
    {
        return new Point(x >> 4, y >> 4);
    }

    final byte tileAt(Point p, int layer)
    {
        // Any cell off the grid reads as 1 in either layer; layer 0 selects flags and every other
        // value selects tileValues.
        if (p.x < 0)
            return 1;
        else if (p.y < 0)
            return 1;
        else if (p.x >= this.width)
            return 1;
        else if (p.y >= this.height)
            return 1;
        else
            return layer == 0 ? this.tileFlags[p.x][p.y] : this.tileValues[p.x][p.y];
    }

    final int angleAt(int x, int y, int facingX, int facingY, boolean permissive)
    {
        // A flag of 0 means no direction and yields -100; an off-grid point reads flag 1, then
        // fails the bounds check in angleForDirection and also yields -100.
        Point cell = this.toCell(x, y);
        byte direction = this.tileAt(cell, 0);
        if (direction != 0)
            return this.angleForDirection(direction, cell, x, y, facingX, facingY, false);
        return -100;
    }

    final int angleForDirection(int direction, Point tile, int x, int y, int facingX, int facingY, boolean permissive)
    {
        // relative.x is the offset into the cell, 0 to 15 on the grid; relative.y is originY minus
        // the y offset into the cell. For tile (2,3), x 37 and y 50 this gives (5, originY - 2).
        Point relative = new Point(x - (tile.x << 4), this.originY - (y - (tile.y << 4)));

        switch (direction)
        {

            case 1:
                if ((tile.x >= 0) && (tile.x < this.width) && (tile.y >= 0) && (tile.y < this.height))
                {
                    // For flag 1 the type layer picks the angle: 0 gives 360, 1 gives 90, 2 gives
                    // 180, 3 gives 270, and other types fall through to -100.
                    switch (this.tileTypes[tile.x][tile.y])
                    {

                        case 0:
                            return 360;

                        case 4:
                            // Type 4 takes its angle from the facing point's cell: one row above
                            // gives 90, below 270, one column left 180, right 360. Rows are tested
                            // first, so a diagonal neighbour such as (x+1, y-1) gives 90; any
                            // other cell gives -100.
                            Point cell = this.toCell(facingX, facingY);
                            if (cell.y == (tile.y - 1))
                                return 90;
                            else if (cell.y == (tile.y + 1))
                                return 270;
                            else if (cell.x == (tile.x - 1))
                                return 180;
                            else
                                return cell.x == (tile.x + 1) ? 360 : -100;

                        case 1:
                            return 90;

                        case 2:
                            return 180;

                        case 3:
                            return 270;
                        default:
                    }
                }
                break;
            case 4:
                // Flags 2 to 5 give a fixed diagonal only while the point is on the accepted side
                // of that diagonal's line; otherwise they end at -100, as unknown flags do.
                if (this.withinHalfPlane(45, relative))
                    return 45;
                break;
            case 2:
                if (this.withinHalfPlane(315, relative))
                    return 315;
                break;
            case 5:
                if (this.withinHalfPlane(135, relative))
                    return 135;
                break;
            case 3:
                if (this.withinHalfPlane(225, relative))
                    return 225;
                break;
        }
        return -100;
    }

    final boolean withinHalfPlane(int angle, Point relative)
    {
        // Each case tests a line in cell-relative units: 45 needs x + y < 18, 225 needs x + y >
        // 14, 135 needs y < x + 2 and 315 needs y > x - 2. For (5,10), 45 holds since 15 < 18. Any
        // other angle gives false.
        int val;
        switch (angle)
        {

            case 225:
                val = 14 * relative.x + 14 * relative.y - 196;
                break;
            case 45:
                val = -18 * relative.x - 18 * relative.y + 324;
                break;
            case 135:
                val = 14 * relative.x - 14 * relative.y + 28;
                break;
            case 315:
                val = -14 * relative.x + 14 * relative.y + 28;
                break;
            default:
                val = 0;
        }
        return val > 0;
    }

    final void drawVisibleTiles()
    {
        Point tile = new Point();
        // The camera's world position becomes its cell; the loops cover columns center.x - 10 to
        // center.x + 9 and rows center.y - 11 to center.y + 10, 20 by 22 cells.
        Point center = this.shiftToCell(new Point(GameCanvas.camera.x, GameCanvas.camera.y));

        for (int x = (center.x - 7) - 3; x < (center.x + 7) + 3; x++)
            for (int y = (center.y - 8) - 3; y < (center.y + 8) + 3; y++)
            {
                tile.setPosition(x << 4, y << 4);
                tile = GameCanvas.toScreen(tile);
                // Off-grid cells draw fillStyle; on-grid cells draw their value minus one, so a
                // value of 0 passes -1.
                if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height))
                    GameCanvas.drawTile(GameCanvas.mapGraphics, this.tileStyle, tile.x, tile.y, this.fillStyle);
                else
                    GameCanvas.drawTile(GameCanvas.mapGraphics, this.tileStyle, tile.x, tile.y, this.tileValues[x][y] - 1);
            }
    }

    final void drawScrollStrips()
    {
        Point tile = new Point();
        Point center = this.shiftToCell(new Point(GameCanvas.camera.x, GameCanvas.camera.y));

        // Deltas are previous minus current, so a camera moving right by 3 gives dx -3 and the old
        // image is shifted left by 3.
        int dx = GameCanvas.prevCamera.x - GameCanvas.camera.x;
        int dy = GameCanvas.prevCamera.y - GameCanvas.camera.y;

        // shift the already drawn map by the scroll delta, then fill in the uncovered strips
        GameCanvas.scrollGraphics.drawImage(GameCanvas.mapImage, 0, 0, 0);
        // Copying into scrollImage first means mapImage is never drawn onto itself.
        GameCanvas.mapGraphics.drawImage(GameCanvas.scrollImage, dx, dy, 0);

        // Each nonzero delta repaints one strip: dx < 0 the column center.x + 5, dy < 0 the row
        // center.y + 6, dx > 0 the column center.x - 5, dy > 0 the row center.y - 6. Columns span
        // rows center.y - 8 to center.y + 7, and rows span columns center.x - 7 to center.x + 6.
        if (dx < 0)
            for (int x = (center.x + 7) - 2; x < (center.x + 7) - 1; x++)
                for (int y = center.y - 8; y < center.y + 8; y++)
                {
                    tile.setPosition(x << 4, y << 4);
                    tile = GameCanvas.toScreen(tile);
                    if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height))
                        GameCanvas.drawTile(GameCanvas.mapGraphics, this.tileStyle, tile.x, tile.y, this.fillStyle);
                    else
                        GameCanvas.drawTile(GameCanvas.mapGraphics, this.tileStyle, tile.x, tile.y, this.tileValues[x][y] - 1);
                }

        if (dy < 0)
            for (int y = (center.y + 8) - 2; y < (center.y + 8) - 1; y++)
                for (int x = center.x - 7; x < center.x + 7; x++)
                {
                    tile.setPosition(x << 4, y << 4);
                    tile = GameCanvas.toScreen(tile);
                    if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height))
                        GameCanvas.drawTile(GameCanvas.mapGraphics, this.tileStyle, tile.x, tile.y, this.fillStyle);
                    else
                        GameCanvas.drawTile(GameCanvas.mapGraphics, this.tileStyle, tile.x, tile.y, this.tileValues[x][y] - 1);
                }

        if (dx > 0)
            for (int x = (center.x - 7) + 2; x < (center.x - 7) + 3; x++)
                for (int y = center.y - 8; y < center.y + 8; y++)
                {
                    tile.setPosition(x << 4, y << 4);
                    tile = GameCanvas.toScreen(tile);
                    if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height))
                        GameCanvas.drawTile(GameCanvas.mapGraphics, this.tileStyle, tile.x, tile.y, this.fillStyle);
                    else
                        GameCanvas.drawTile(GameCanvas.mapGraphics, this.tileStyle, tile.x, tile.y, this.tileValues[x][y] - 1);
                }

        if (dy > 0)
            for (int y = (center.y - 8) + 2; y < (center.y - 8) + 3; y++)
                for (int x = center.x - 7; x < center.x + 7; x++)
                {
                    tile.setPosition(x << 4, y << 4);
                    tile = GameCanvas.toScreen(tile);
                    if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height))
                        GameCanvas.drawTile(GameCanvas.mapGraphics, this.tileStyle, tile.x, tile.y, this.fillStyle);
                    else
                        GameCanvas.drawTile(GameCanvas.mapGraphics, this.tileStyle, tile.x, tile.y, this.tileValues[x][y] - 1);
                }
    }

    final void render()
    {
        // After the first full draw only the scroll strips are repainted, so tile changes
        // elsewhere appear only once needsRedraw is set back to 1.
        if (this.needsRedraw == 1)
        {
            this.needsRedraw = 0;
            this.drawVisibleTiles();
        }
        else
            this.drawScrollStrips();

        // Raised after both the full and the scrolling path.
        GameCanvas.mapUpdated = 1;
    }
}

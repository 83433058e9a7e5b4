/**
 * Glyph table for characters above Latin-1: sorted codes, row bitmasks, a pixel buffer and a
 * last-lookup cache.
 */
class GlyphBitmap
{
    byte format;
    char charCodes[];
    boolean compressed;
    byte extraData[];
    int glyphSize;
    short shortRows[];
    int intRows[];
    boolean useShortRows;
    int pixelBuffer[];
    char lastChar;
    int lastIndex;
    boolean ready;

    GlyphBitmap()
    {
        ready = false;
    }
}

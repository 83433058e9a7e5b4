/**
 * Widens a glyph in place by painting a halo around its pixels.
 */
class GlowEffect
{

    /**
     * Every transparent pixel within radius (in both directions) of a pixel that was set before the
     * call takes colour. Radius 0 changes nothing.
     */
    static void apply(int[] pixels, int width, int height, int colour, int radius)
    {
        int[] source = new int[pixels.length];
        System.arraycopy(pixels, 0, source, 0, pixels.length);
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                if((source[y * width + x] & 0xff000000) == 0)
                    continue;
                for(int py = Math.max(0, y - radius); py <= Math.min(height - 1, y + radius); py++)
                    for(int px = Math.max(0, x - radius); px <= Math.min(width - 1, x + radius); px++)
                        if((pixels[py * width + px] & 0xff000000) == 0)
                            pixels[py * width + px] = colour;
            }
    }
}

/**
 * Copies a square ARGB glyph into a buffer with a one-pixel border on each side, then paints
 * opaque black into chosen neighbours of each set pixel: all four sides in mode 4, giving an
 * outline, or one diagonal neighbour in modes 0 to 3. Callers read the result from buffer and
 * bufferWidth.
 */
class OutlineEffect
{

    public static void applyOutline(int[] pixels, int size, int mode)
    {
        // The buffer is sized on first use from that call's size and reused afterwards.
        if(buffer == null)
            buffer = new int[(bufferWidth = size + 2) * bufferWidth];
        for(int idx = 0; idx < buffer.length; idx++)
            buffer[idx] = 0;

        int offset = 0;
        // dst starts at cell (1,1) of the bordered buffer: size 8 gives width 10 and start index
        // 11.
        int dst = bufferWidth + 1;
        for(int row = 0; row < size; row++)
        {

            for(int col = 0; col < size; col++)
                if(pixels[offset + col] != 0)
                {

                    int p = dst + col;
                    buffer[p] = pixels[offset + col];
                    if(mode == 4)
                    {
                        paintOutlinePixel(p - 1);
                        paintOutlinePixel(p + 1);
                        paintOutlinePixel(p - bufferWidth);
                        paintOutlinePixel(p + bufferWidth);
                    } else
                    if(mode == 0)
                        paintOutlinePixel(p + bufferWidth + 1);
                    else
                    if(mode == 1)
                        paintOutlinePixel(p + bufferWidth - 1);
                    else
                    if(mode == 2)
                        paintOutlinePixel(p - bufferWidth - 1);
                    else
                    if(mode == 3)
                        paintOutlinePixel(p - bufferWidth + 1);
                }

            offset += size;
            dst += bufferWidth;
        }

    }

    private static void paintOutlinePixel(int i)
    {
        // Only cells with zero alpha are painted, so glyph pixels already copied stay.
        if((buffer[i] & 0xff000000) == 0)
            buffer[i] = opaqueBlack;
    }

    static int buffer[];
    static int bufferWidth;
    private static int opaqueBlack = 0xff000000;

}

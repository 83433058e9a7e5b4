/**
 * Fixed-point helpers for timed motion. A fraction is 16-bit fixed point: 0x10000 is the whole.
 */
class MathUtil
{

    /**
     * phase as a fraction of period: half of the period gives 0x8000.
     */
    static int remainderOf(int phase, int period)
    {
        return (int)(((long)phase << 16) / period);
    }

    /**
     * distance scaled by fraction: 100 at 0x8000 gives 50.
     */
    static int scaledOffset(int distance, int fraction)
    {
        return (int)((long)distance * fraction >> 16);
    }
}

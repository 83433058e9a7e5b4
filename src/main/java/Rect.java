/**
 * A rectangle in screen pixels. The drawing code moves and shrinks its fields freely.
 */
public class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect()
    {
    }

    public Rect(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int bottom()
    {
        return y + height;
    }
}

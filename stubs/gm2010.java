/**
 * Stand-in for gm2010, a class of the SMS billing kit the game was built with, which cannot be had
 * here. It has nothing paid or pending, so zz() answers false and GameCanvas.hideNotify pauses.
 */
public class gm2010
{
    public static boolean zz()
    {
        return false;
    }
}

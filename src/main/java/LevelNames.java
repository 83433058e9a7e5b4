/**
 * The music tracks, each played from "/" + name + ".mid". Track 0 loops and is the one the menus
 * play.
 */
interface LevelNames
{
    String[] names = new String[] {"menu"};
}

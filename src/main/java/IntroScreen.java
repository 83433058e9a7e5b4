import javax.microedition.lcdui.Image;

/**
 * The logos of ResourceConfig.vendors shown in turn before the menus. GameCanvas times each logo,
 * frees it and calls advance for the next one.
 */
class IntroScreen
{
    int index;
    // 0 means the current logo has not been timed yet.
    int startTime;
    String resourcePath;
    Image logo;
    boolean finished;

    IntroScreen()
    {
        advance();
    }

    /**
     * Loads the logo of the current index; Resources keeps it until it is unloaded by resourcePath.
     */
    void advance()
    {
        resourcePath = ResourceConfig.vendors[index] + ResourceConfig.imageSuffixes[index];
        logo = Resources.loadCover(resourcePath);
    }
}

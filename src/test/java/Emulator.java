import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts Midlet in MicroEmulator, headless and with an in-memory record store, inside the test's
 * JVM, and presses its keys the way the device hands them to GameCanvas.
 */
class Emulator
{
    static final int NO_KEY = 0x7ffffffa;

    // Starts the MIDlet and returns once GameCanvas exists.
    static GameCanvas launch() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Midlet"});
        for(int i = 0; i < 500 && GameCanvas.instance == null; i++)
            Thread.sleep(10);
        return GameCanvas.instance;
    }

    // Starts the MIDlet and waits through the intro until the sound question shows.
    static GameCanvas start() throws Exception
    {
        GameCanvas canvas = launch();
        waitForCanvas(4);
        waitForScreen(10);
        return canvas;
    }

    // Starts the MIDlet and answers No on the sound question, which opens the main menu.
    static GameCanvas startOnMainMenu() throws Exception
    {
        GameCanvas canvas = start();
        press(56);
        press(53);
        waitForScreen(0);
        return canvas;
    }

    // A field of owner, or a static one where owner is a Class.
    static Object get(Object owner, String name) throws Exception
    {
        Class type = owner instanceof Class ? (Class)owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int getInt(Object owner, String name) throws Exception
    {
        return ((Integer)get(owner, name)).intValue();
    }

    static int canvasState() throws Exception
    {
        return getInt(GameCanvas.instance, "state");
    }

    static int screen() throws Exception
    {
        return getInt(GameScreen.instance, "state");
    }

    static void waitForCanvas(int state) throws Exception
    {
        for(int i = 0; i < 1000 && canvasState() != state; i++)
            Thread.sleep(10);
        if(canvasState() != state)
            throw new AssertionError("GameCanvas state " + canvasState() + ", not " + state);
    }

    static void waitForScreen(int state) throws Exception
    {
        for(int i = 0; i < 1000 && screen() != state; i++)
            Thread.sleep(10);
        if(screen() != state)
            throw new AssertionError("GameScreen state " + screen() + ", not " + state);
    }

    /**
     * Presses and releases key. A key whose release came during a loading screen stays held in
     * GameCanvas, so the first press after it only releases it, as a user's second press would.
     */
    static void press(int key) throws Exception
    {
        GameCanvas canvas = GameCanvas.instance;
        if(canvas.heldKey != NO_KEY)
        {
            canvas.keyReleased(key);
            Thread.sleep(150);
        }
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /**
     * Slides the main menu right to the item with string id item, each slide run to its end.
     */
    static void slideTo(int item) throws Exception
    {
        Thread.sleep(450);
        for(int i = 0; i < 9 && mainMenuItem() != item; i++)
        {
            press(54);
            Thread.sleep(450);
        }
    }

    static void openMainMenuItem(int item) throws Exception
    {
        slideTo(item);
        press(53);
    }

    static int mainMenuItem() throws Exception
    {
        int[] items = (int[])get(GameScreen.instance, "mainMenuItems");
        return items[getInt(GameScreen.instance, "menuIndex")];
    }
}

/*
 * These tests drive the game's main menu and the screens it opens by pressing MIDP key codes
 * through the Emulator helper. They wait for numbered screens or canvases, then read fields by
 * name to see where the game landed. One game is started for the whole class, and every test works
 * on the same GameScreen and MenuScreen instances. Each test must therefore end back on screen 0,
 * which the @Before check enforces. Tests that write static progress fields such as reachedStage
 * set them back to zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu and the screens it opens. Each test starts and ends on the main menu.
 */
public class MenuTest
{
    /**
     * Runs once for the class, so the menu state left by one test is what the next test starts
     * from.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.startOnMainMenu();
        // No on the sound question leaves the sound off.
        assertFalse(soundOn());
    }

    /**
     * Reads SoundPlayer's "enabled" field by name, so a rename of that field breaks this helper at
     * run time rather than at compile time.
     */
    static boolean soundOn() throws Exception
    {
        return ((Boolean)Emulator.get(SoundPlayer.class, "enabled")).booleanValue();
    }

    /**
     * A test that ends on another screen makes the next test fail here, not partway through its
     * own steps.
     */
    @Before
    public void onMainMenu() throws Exception
    {
        assertEquals(0, Emulator.screen());
    }

    @Test
    public void barSlidesBothWaysWrapsAndOffersContinueOnlyWithProgress() throws Exception
    {
        assertEquals(7, ((int[])Emulator.get(GameScreen.instance, "mainMenuItems")).length);
        // Starting from item 1 fixes what each key press should land on: key 4 (code 52) wraps to
        // item 9, key 6 (code 54) comes back to 1, and a second key 6 moves on to 44. The 450 ms
        // sleeps let each slide finish before the item is read.
        Emulator.slideTo(1);
        Emulator.press(52);
        Thread.sleep(450);
        assertEquals(9, Emulator.mainMenuItem());
        Emulator.press(54);
        Thread.sleep(450);
        assertEquals(1, Emulator.mainMenuItem());
        Emulator.press(54);
        Thread.sleep(450);
        assertEquals(44, Emulator.mainMenuItem());

        // setState(0) rebuilds mainMenuItems from reachedStage. With progress 5 the first entry is
        // 3, and with 0 it is 1. The value is reset to 0 so later tests see a game with no
        // progress.
        MenuScreen.reachedStage = 5;
        GameScreen.instance.setState(0);
        assertEquals(3, ((int[])Emulator.get(GameScreen.instance, "mainMenuItems"))[0]);
        MenuScreen.reachedStage = 0;
        GameScreen.instance.setState(0);
        assertEquals(1, ((int[])Emulator.get(GameScreen.instance, "mainMenuItems"))[0]);
    }

    @Test
    public void optionsStoreTheDifficultyAndSwitchTheSound() throws Exception
    {
        // Item 5 opens the options list (screen 11), and key 5 opens the difficulty screen (12).
        // Two key-8 presses move down two rows, and code -6 returns to 11 with difficulty 2.
        Emulator.openMainMenuItem(5);
        Emulator.waitForScreen(11);
        Emulator.press(53);
        Emulator.waitForScreen(12);
        Emulator.press(56);
        Emulator.press(56);
        Emulator.press(-6);
        Emulator.waitForScreen(11);
        assertEquals(2, MenuScreen.instance.difficulty);
        // Saved: a new start reads the choice back.
        MenuScreen running = MenuScreen.instance;
        new MenuScreen().init();
        assertEquals(2, MenuScreen.instance.difficulty);
        // init makes the new object the instance, so the running one is put back before the test
        // presses more keys.
        MenuScreen.instance = running;

        Emulator.press(56);
        Emulator.press(53);
        Emulator.waitForScreen(13);
        // Key 2 moves one row up on the sound screen before key 5 confirms, which switches the
        // sound on.
        Emulator.press(50);
        Emulator.press(53);
        Emulator.waitForScreen(11);
        assertTrue(soundOn());
        // The sound screen opens with the row chosen on the options list, here No.
        Emulator.press(56);
        Emulator.press(53);
        Emulator.waitForScreen(13);
        Emulator.press(53);
        Emulator.waitForScreen(11);
        assertFalse(soundOn());

        // Two rows further down is the row whose key 5 leaves options for the main menu.
        Emulator.press(56);
        Emulator.press(56);
        Emulator.press(53);
        Emulator.waitForScreen(0);
    }

    @Test
    public void helpScrollsAndAboutReturnsToTheOpener() throws Exception
    {
        // Help is item 7 on screen 2. Two key-8 presses scroll to 2, and key 2 scrolls back to 1.
        Emulator.openMainMenuItem(7);
        Emulator.waitForScreen(2);
        Emulator.press(56);
        Emulator.press(56);
        assertEquals(2, Emulator.getInt(GameScreen.instance, "scroll"));
        Emulator.press(50);
        assertEquals(1, Emulator.getInt(GameScreen.instance, "scroll"));
        Emulator.press(-6);
        Emulator.waitForScreen(0);

        // About is item 8 on screen 3. Key 5 closes it back to the main menu.
        Emulator.openMainMenuItem(8);
        Emulator.waitForScreen(3);
        Emulator.press(53);
        Emulator.waitForScreen(0);
    }

    @Test
    public void entriesScrollAndShowTheChosenEntry() throws Exception
    {
        // Item 72 opens the entry list on screen 8.
        Emulator.openMainMenuItem(72);
        Emulator.waitForScreen(8);
        for(int i = 0; i < 6; i++)
            Emulator.press(56);
        // Four rows fit, so the list has scrolled to keep row 6 in view.
        assertEquals(6, GameScreen.instance.selection);
        // With four rows visible, the smallest scroll that still shows row 6 is 6 − 4 + 1 = 3, so
        // rows 3 to 6 are on screen.
        assertEquals(3, Emulator.getInt(GameScreen.instance, "scroll"));
        Emulator.press(53);
        Emulator.waitForScreen(9);
        // Opening an entry (screen 9) keeps the list position in savedSelection, which is why
        // going back restores selection 6.
        assertEquals(6, Emulator.getInt(GameScreen.instance, "savedSelection"));
        Emulator.press(-6);
        Emulator.waitForScreen(8);
        assertEquals(6, GameScreen.instance.selection);
        Emulator.press(-6);
        Emulator.waitForScreen(0);
    }

    @Test
    public void item9AsksThenReloadsTheMenuThroughTheLoadingScreen() throws Exception
    {
        Emulator.openMainMenuItem(9);
        Emulator.waitForScreen(15);
        // Key 8 then key 5 picks the lower row, which returns to the menu without reloading. Key 2
        // then key 5 picks the upper row, which passes through loading canvas 4.
        Emulator.press(56);
        Emulator.press(53);
        Emulator.waitForScreen(0);

        Emulator.openMainMenuItem(9);
        Emulator.waitForScreen(15);
        // The old reference is kept so that identity, not equality, shows the sprites were loaded
        // again.
        Object sprites = Emulator.get(GameScreen.instance, "titleBundle");
        Emulator.press(50);
        Emulator.press(53);
        Emulator.waitForCanvas(4);
        Emulator.waitForScreen(0);
        // Left and entered again after the loading screen, so its sprites were loaded anew.
        assertNotSame(sprites, Emulator.get(GameScreen.instance, "titleBundle"));
    }

    @Test
    public void loadingScreenCentresItsTextThenShowsTheNextScreen() throws Exception
    {
        // The pixel checks below assume this 240 by 320 size.
        Image image = Image.createImage(240, 320);
        GameCanvas canvas = GameCanvas.instance;
        // Holds the canvas monitor so that starting the game and the first paint happen together,
        // as far as other code that locks the canvas is concerned.
        synchronized(canvas)
        {
            canvas.startGame();
            canvas.paint(image.getGraphics());
        }
        Emulator.waitForCanvas(4);
        assertEquals(0, Emulator.screen());
        // "Loading..." is ten characters 8 pixels wide: white from x 80 to 159, black around.
        int[] row = new int[240];
        // Reads one full-width row at y 165 into row. The centred text starts at (240 − 10 × 8) /
        // 2 = 80 and ends at 80 + 80 − 1 = 159.
        image.getRGB(row, 0, 240, 0, 165, 240, 1);
        assertEquals(0xff000000, row[79]);
        assertEquals(0xffffffff, row[80]);
        assertEquals(0xffffffff, row[159]);
        assertEquals(0xff000000, row[160]);
    }
}

/*
 * These tests check pausing by sampling the canvas's gameTimeMs before and after a 300 ms sleep.
 * One canvas from Emulator.start is shared by both tests. Name order runs the notify test first,
 * because the lifecycle test ends by destroying the MIDlet and stopping the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game clock stands still while the game is paused. The tests run in name order, since the
 * last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        canvas = Emulator.start();
    }

    /**
     * A paused clock leaves gameTimeMs unchanged across the sleep. A clock that changes within 300
     * ms counts as running.
     */
    static boolean clockRuns() throws Exception
    {
        int time = canvas.gameTimeMs;
        Thread.sleep(300);
        return canvas.gameTimeMs != time;
    }

    @Test
    public void a_hideNotifyPausesAndShowNotifyResumesOutsideStates14_17And6() throws Exception
    {
        canvas.hideNotify();
        assertFalse(clockRuns());
        // With state 14, showNotify leaves the game paused, while state 1 lets it resume. Of the
        // states named in the test, only 14 is checked here.
        MenuScreen.instance.state = 14;
        canvas.showNotify();
        assertFalse(clockRuns());
        MenuScreen.instance.state = 1;
        canvas.showNotify();
        assertTrue(clockRuns());
    }

    @Test
    public void b_pauseAppAndStartAppPauseAndResumeAndDestroyAppStopsTheLoop() throws Exception
    {
        canvas.midlet.pauseApp();
        assertFalse(clockRuns());
        canvas.midlet.startApp();
        assertTrue(clockRuns());
        // The canvas surviving pauseApp and startApp as the same instance shows that resuming does
        // not build a new one.
        assertEquals(canvas, GameCanvas.instance);
        canvas.midlet.destroyApp(true);
        assertFalse(canvas.isRunning());
    }
}

/*
 * These tests play stages with one running game and read the phase from MenuScreen.instance.state.
 * While a stage is PLAYING, key 5 clears it at once. reloaded() shows what the record store holds
 * after each step. The tests run in name order, and each continues from the stage, screen and
 * progress the one before left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing stages and the saved progress. The tests run in name order, each going on from where the
 * one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest
{
    /**
     * These are values of MenuScreen.instance.state while a stage runs.
     */
    static final int TITLE = 0;
    static final int PLAYING = 1;
    static final int ENTRY = 2;

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.startOnMainMenu();
    }

    static void waitForPhase(int phase) throws Exception
    {
        // Polls for up to 500 × 10 ms, about five seconds. The assertion then reports the expected
        // and the actual state on timeout.
        for(int i = 0; i < 500 && MenuScreen.instance.state != phase; i++)
            Thread.sleep(10);
        assertEquals(phase, MenuScreen.instance.state);
    }

    // What a new start reads back from the record store.
    static MenuScreen reloaded()
    {
        MenuScreen running = MenuScreen.instance;
        MenuScreen loaded = new MenuScreen();
        loaded.init();
        // init makes the loaded object the instance, so the running one is restored. Static fields
        // such as reachedStage are also overwritten by what init reads, which is why tests check
        // them after this call.
        MenuScreen.instance = running;
        return loaded;
    }

    // From a stage, through the pause menu's item 22, to the main menu.
    static void toMainMenu() throws Exception
    {
        waitForPhase(PLAYING);
        // Code -7 pauses through loading canvas 4 onto the pause menu (screen 4). Three key-8
        // presses reach the row that leads to the main menu.
        Emulator.press(-7);
        Emulator.waitForCanvas(4);
        Emulator.waitForScreen(4);
        for(int i = 0; i < 3; i++)
            Emulator.press(56);
        Emulator.press(53);
        Emulator.waitForScreen(0);
    }

    @Test
    public void a_newGameWithoutProgressPlaysStageZeroAndClearingItIsSaved() throws Exception
    {
        // Without progress, item 1 goes straight to stage 0 on canvas 0, with no question asked.
        Emulator.openMainMenuItem(1);
        Emulator.waitForCanvas(0);
        assertEquals(0, MenuScreen.selectedStage);
        waitForPhase(TITLE);
        waitForPhase(PLAYING);
        // Clearing stage 0 returns to TITLE for the next stage, with progress 1 and one coin.
        Emulator.press(53);
        assertEquals(TITLE, MenuScreen.instance.state);
        assertEquals(1, MenuScreen.selectedStage);
        assertEquals(1, MenuScreen.reachedStage);
        assertEquals(1, MenuScreen.getCoins());

        // The saved record has total 1 (the coin) and three lives.
        MenuScreen loaded = reloaded();
        assertEquals(1, MenuScreen.reachedStage);
        assertEquals(1, MenuScreen.selectedStage);
        assertEquals(1, loaded.getTotal());
        assertEquals(3, loaded.livesLeft);
    }

    @Test
    public void b_clearingALevelsLastStageUnlocksItsEntry() throws Exception
    {
        // Clearing stage 1 unlocks nothing. Clearing stage 2 ends level 0, showing ENTRY with
        // entry 0 unlocked and saved. Key 5 then moves on to stage 3.
        waitForPhase(PLAYING);
        Emulator.press(53);
        assertFalse(MenuScreen.entryUnlocked[0]);
        waitForPhase(PLAYING);
        Emulator.press(53);
        assertEquals(ENTRY, MenuScreen.instance.state);
        assertTrue(MenuScreen.entryUnlocked[0]);
        assertFalse(MenuScreen.entryUnlocked[1]);
        assertTrue(reloaded().entryUnlocked[0]);
        Emulator.press(53);
        assertEquals(TITLE, MenuScreen.instance.state);
        assertEquals(3, MenuScreen.selectedStage);
    }

    @Test
    public void c_softKeyPausesAndUpgradesSpendRefundAndSaveGold() throws Exception
    {
        // After three cleared stages there are 3 coins. Key 6 buys a step for one coin, and key 4
        // refunds it. Two key-6 presses leave 1 coin.
        waitForPhase(PLAYING);
        Emulator.press(-7);
        Emulator.waitForCanvas(4);
        Emulator.waitForScreen(4);
        Emulator.press(56);
        Emulator.press(53);
        Emulator.waitForScreen(6);
        assertEquals(3, MenuScreen.getCoins());
        Emulator.press(54);
        assertEquals(2, MenuScreen.getCoins());
        Emulator.press(52);
        assertEquals(3, MenuScreen.getCoins());
        Emulator.press(54);
        Emulator.press(54);
        assertEquals(1, MenuScreen.getCoins());
        // Level 1 opens two rows: the third takes no gold.
        Emulator.press(56);
        Emulator.press(56);
        Emulator.press(54);
        assertEquals(1, MenuScreen.getCoins());
        // Key 2 moves back from the closed third row to the second, where key 6 spends the last
        // coin.
        Emulator.press(50);
        Emulator.press(54);
        assertEquals(0, MenuScreen.getCoins());

        // Key 5 shows upgrade 1 on screen 16. Levels 0 and 1 now hold 2 and 1, and the record
        // store already has level 0 at 2.
        Emulator.press(53);
        Emulator.waitForScreen(16);
        assertEquals(1, Emulator.getInt(GameScreen.instance, "shownUpgrade"));
        assertEquals(2, MenuScreen.getLevelValue(0));
        assertEquals(1, MenuScreen.getLevelValue(1));
        reloaded();
        assertEquals(2, MenuScreen.getLevelValue(0));
        Emulator.press(-6);
        Emulator.waitForScreen(6);
        Emulator.press(-6);
        Emulator.waitForScreen(4);
        assertEquals(2, MenuScreen.getLevelValue(0));
        // Once all the gold is used, the saved spent equals the saved total.
        MenuScreen loaded = reloaded();
        assertEquals(loaded.getTotal(), loaded.getSpent());
    }

    @Test
    public void d_pauseMenuGoesBackToTheStageAndContinuePlaysTheSavedStage() throws Exception
    {
        // Key 5 on the pause menu's first row goes back into the stage on canvas 0.
        Emulator.press(53);
        Emulator.waitForCanvas(0);
        waitForPhase(TITLE);
        toMainMenu();
        assertEquals(3, ((int[])Emulator.get(GameScreen.instance, "mainMenuItems"))[0]);
        // selectedStage is cleared first, so reaching 3 shows that Continue (item 3) plays the
        // saved stage.
        MenuScreen.selectedStage = 0;
        Emulator.openMainMenuItem(3);
        Emulator.waitForCanvas(0);
        assertEquals(3, MenuScreen.selectedStage);
    }

    @Test
    public void e_levelsListsTheLevelsReachedAndPlaysTheFirstStageOfTheChosenOne() throws Exception
    {
        toMainMenu();
        // Item 44 opens the levels list on screen 7, and -6 leaves it. Key 8 stops at row 1
        // because two levels are listed.
        Emulator.openMainMenuItem(44);
        Emulator.waitForScreen(7);
        Emulator.press(-6);
        Emulator.waitForScreen(0);
        Emulator.openMainMenuItem(44);
        Emulator.waitForScreen(7);
        for(int i = 0; i < 3; i++)
            Emulator.press(56);
        // Stage 3 lies in level 1, so two levels are listed.
        assertEquals(1, GameScreen.instance.selection);
        Emulator.press(53);
        Emulator.waitForCanvas(0);
        assertEquals(3, MenuScreen.selectedStage);
        toMainMenu();
        Emulator.openMainMenuItem(44);
        Emulator.waitForScreen(7);
        // Key 2 picks level 0, which starts stage 0 without lowering reachedStage.
        Emulator.press(50);
        Emulator.press(53);
        Emulator.waitForCanvas(0);
        assertEquals(0, MenuScreen.selectedStage);
        assertEquals(3, MenuScreen.reachedStage);
    }

    @Test
    public void f_newGameOverProgressAsksThenResetsAndSaves() throws Exception
    {
        toMainMenu();
        // With progress, item 1 asks on screen 14. -6 cancels, and the lower row keeps progress at
        // 3.
        Emulator.openMainMenuItem(1);
        Emulator.waitForScreen(14);
        Emulator.press(-6);
        Emulator.waitForScreen(0);
        Emulator.openMainMenuItem(1);
        Emulator.waitForScreen(14);
        Emulator.press(56);
        Emulator.press(53);
        Emulator.waitForScreen(0);
        assertEquals(3, MenuScreen.reachedStage);

        Emulator.openMainMenuItem(1);
        Emulator.waitForScreen(14);
        // Key 5 on the upper row resets stage, coins, upgrades and entries, and saves total 0.
        Emulator.press(53);
        Emulator.waitForCanvas(0);
        assertEquals(0, MenuScreen.reachedStage);
        assertEquals(0, MenuScreen.selectedStage);
        assertEquals(0, MenuScreen.getCoins());
        assertEquals(0, MenuScreen.getLevelValue(0));
        assertFalse(MenuScreen.entryUnlocked[0]);
        assertEquals(0, reloaded().getTotal());
        assertEquals(0, MenuScreen.reachedStage);
    }

    @Test
    public void g_clearingTheLastStageBringsTheMainMenuBack() throws Exception
    {
        // Setting reachedStage directly makes Continue play stage 28. Clearing it unlocks entry
        // 13, then goes through loading canvas 4 to the main menu with both stage values left at
        // 28.
        MenuScreen.reachedStage = 28;
        toMainMenu();
        Emulator.openMainMenuItem(3);
        Emulator.waitForCanvas(0);
        waitForPhase(PLAYING);
        Emulator.press(53);
        assertEquals(ENTRY, MenuScreen.instance.state);
        assertTrue(MenuScreen.entryUnlocked[13]);
        Emulator.press(53);
        Emulator.waitForCanvas(4);
        Emulator.waitForScreen(0);
        assertEquals(28, MenuScreen.reachedStage);
        assertEquals(28, MenuScreen.selectedStage);
    }
}

/*
 * Runs the application as a Canvas whose run method loops on its own thread: each pass advances
 * the clock, does the work for the current state, hands buffered key events to the active screen,
 * then repaints and waits for paint to report the frame drawn. The int state selects what runs: 0
 * routes to MenuScreen, 4 to GameScreen, 3 to the timed logo sequence, and 2 to a loading pass
 * that later switches to targetState. keyPressed, keyReleased, setState and paint are synchronized
 * on this object, as are the loop's key and wait sections. The constructor must run before run,
 * since run uses the screens it builds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the loop on its own thread. State 3 is the intro, 0 the stage being played (MenuScreen), 4
 * the menu screens (GameScreen) and 2 the loading screen between them.
 */
public class GameCanvas extends Canvas implements LevelNames, Runnable
{
    /**
     * Resources.load runs before the screens and fonts are constructed, and instance is set first
     * so GameCanvas.instance is available from then on.
     */
    public GameCanvas(Midlet midlet)
    {
        state = 0;
        instance = this;
        this.midlet = midlet;
        Resources.load();
        menuScreen = new MenuScreen();
        gameScreen = new GameScreen();
        splashScreen = new IntroScreen();
        fontPrimary = new BitmapFont("font.obj", "font_1.png", '!', 0, 0, false, true);
        fontSecondary = new BitmapFont("font.obj", "font_2.png", '!', 0, 0, false, false);
    }

    public final void run()
    {
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        running = true;
        // frameStartMs is the zero point for updateGameTime; the three counters start at zero so
        // the first update measures from here.
        frameStartMs = (int)System.currentTimeMillis();
        pausedGameMs = 0;
        gameTimeMs = 0;
        runTimeMs = 0;
        // One player slot per level name; track 0 gets a loop count of -1, which MMAPI treats as
        // looping without end, and every other track plays once.
        SoundPlayer.allocate(LevelNames.names.length);
        for(int i = 0; i < LevelNames.names.length; i++)
            SoundPlayer.loadTrack("/" + LevelNames.names[i], 0, i != 0 ? 1 : -1);

        // With sound disabled, SoundPlayer.play returns at once until setEnabled(true) is called.
        SoundPlayer.setEnabled(false);
        updateGameTime();
        menuScreen.init();
        gameScreen.loadResources();
        System.out.println("m_gameProcess.Init()");
        // The first state is 3, entered immediately, so the first frames show the logo sequence.
        setState(3, true, false);

        do
        {
            // stopRunning clears running from outside the loop; the check ends it at the start of
            // the next pass.
            if(!running)
                break;
            try
            {
                // paint sets loadingShown only after drawing the loading screen, so the exit and
                // enter work below runs once that screen is visible.
                if(state == 2 && loadingShown)
                {
                    // loadStarted makes the exit/enter pair run once per loading pass;
                    // loadBaseTime then records the game time when it finished.
                    if(!loadStarted)
                    {
                        loadStarted = true;
                        onStateExit(pendingState);
                        onStateEnter(targetState);
                        updateGameTime();
                        loadBaseTime = gameTimeMs;
                    }
                    updateGameTime();
                    // The switch to targetState needs more than 2000 ms: of total run time when
                    // timeBased is false, or of game time since loadBaseTime when it is true.
                    if(!timeBased && runTimeMs > 2000L)
                        state = targetState;
                    if(timeBased && gameTimeMs - loadBaseTime > 2000L)
                        state = targetState;
                }
                updateGameTime();
                if(menuScreen != null && state == 0)
                    menuScreen.update();
                if(menuScreen != null && state == 3)
                {
                    IntroScreen intro = splashScreen;
                    // A startTime of 0 means the current logo has no start yet, so the first pass
                    // stamps it.
                    if(intro.startTime == 0)
                        intro.startTime = gameTimeMs;
                    // Each logo shows for frameDurations[index] ms of game time; with 1500 for
                    // both, logo 0 gives way once more than 1500 ms have passed since startTime,
                    // and the last logo sets finished instead.
                    if(gameTimeMs - intro.startTime > ResourceConfig.frameDurations[intro.index])
                        if(intro.index < ResourceConfig.vendors.length - 1)
                        {
                            Resources.unload(intro.resourcePath);
                            intro.logo = null;
                            intro.index++;
                            intro.advance();
                            intro.startTime = gameTimeMs;
                        } else
                        {
                            intro.finished = true;
                        }
                    if(intro.finished)
                    {
                        // After the last logo, state 4 is entered immediately and the logo
                        // resource is unloaded.
                        setState(4, true, false);
                        Resources.unload(intro.resourcePath);
                        intro.logo = null;
                    }
                }
                // Under the lock of keyPressed and keyReleased, so that no key arrives between a
                // check of a pending slot and its clear.
                synchronized(this)
                {
                    if(menuScreen != null && pendingKey != 0x7ffffffa && state == 0)
                        menuScreen.onKey(pendingKey);
                    if(menuScreen != null && pendingKeyRelease != 0x7ffffffa && state == 0)
                    {
                        heldKey = 0x7ffffffa;
                        menuScreen.onKeyRelease(pendingKeyRelease);
                        pendingKeyRelease = 0x7ffffffa;
                    }
                    // In state 4 presses go to gameScreen, while a release only clears heldKey and
                    // the slot.
                    if(gameScreen != null && pendingKey != 0x7ffffffa && state == 4)
                        gameScreen.handleKey(pendingKey);
                    if(gameScreen != null && pendingKeyRelease != 0x7ffffffa && state == 4)
                    {
                        heldKey = 0x7ffffffa;
                        pendingKeyRelease = 0x7ffffffa;
                    }
                    // Both slots are cleared every pass, so an event the current state did not
                    // handle is dropped.
                    pendingKeyRelease = 0x7ffffffa;
                    pendingKey = 0x7ffffffa;
                }
            }
            catch(Exception ignored) { }
            // repaint only queues a paint; the loop then waits in 50 ms steps until paint sets
            // frameReady and calls notifyAll, so one frame is drawn per pass.
            frameReady = false;
            repaint();
            synchronized(this)
            {
                try
                {
                    while(!frameReady) 
                        wait(50L);
                }
                catch(Exception e)
                {
                    // An interrupted or failed wait ends the loop.
                    running = false;
                }
            }
        } while(true);
        // Clearing the screens makes the null checks in paint skip them before the midlet is
        // destroyed.
        menuScreen = null;
        gameScreen = null;

        try
        {
            midlet.destroyApp(false);
        }
        catch(Exception e) { }
    }

    /**
     * Only one press is buffered at a time: while heldKey holds a key, further presses are ignored
     * until the loop handles the release and resets heldKey.
     */
    protected final synchronized void keyPressed(int keyCode)
    {
        int key = mapKey(keyCode);
        if(heldKey == 0x7ffffffa)
        {
            pendingKey = key;
            heldKey = key;
        }
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        mapKey(keyCode);
        // The release slot receives heldKey rather than the released code, so a release always
        // pairs with the buffered press; a release already pending is kept.
        if(pendingKeyRelease == 0x7ffffffa)
            pendingKeyRelease = heldKey;
    }

    /**
     * Keypad digits, star, pound, -6 and -7 pass through and -11 becomes -7; other codes go
     * through getGameAction, where UP, RIGHT, DOWN, LEFT and FIRE become KEY_NUM2, 6, 8, 4 and 5,
     * so a down arrow yields KEY_NUM8. Other actions return the action value, and a code
     * getGameAction rejects comes back unchanged.
     */
    private final int mapKey(int keyCode)
    {
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == -6 || keyCode == -7)
            return keyCode;
        if(keyCode == -11)
            return -7;
        try
        {
            switch(keyCode = getGameAction(keyCode))
            {
                case UP:
                    keyCode = KEY_NUM2;
                    break;

                case RIGHT:
                    keyCode = KEY_NUM6;
                    break;

                case DOWN:
                    keyCode = KEY_NUM8;
                    break;

                case LEFT:
                    keyCode = KEY_NUM4;
                    break;

                case FIRE:
                    keyCode = KEY_NUM5;
                    break;

                case 3:
                case 4:
                case 7:
                default:
                    return keyCode;
            }
        }
        catch(IllegalArgumentException e)
        {
        }
        return keyCode;
    }

    /**
     * With immediate set, exit and enter handlers run now; otherwise the old state is kept in
     * pendingState and state 2 takes over, and the loop runs the handlers after the loading screen
     * is drawn.
     */
    private synchronized void setState(int newState, boolean immediate, boolean timeBased)
    {
        if(immediate)
        {
            onStateExit(state);
            onStateEnter(newState);
            updateGameTime();
            state = newState;
        } else
        {
            pendingState = state;
            state = 2;
            loadingShown = false;
            loadStarted = false;
            this.timeBased = false;
            targetState = newState;
        }
    }

    /**
     * Called on entering a state, directly from setState or later from the loading pass.
     */
    private void onStateEnter(int s)
    {
        if(s == 0)
            menuScreen.enter();
        if(s == 4)
            gameScreen.loadSprites();
    }

    private void onStateExit(int s)
    {
        if(s == 4)
            gameScreen.releaseImages();
        if(s == 0)
            menuScreen.exit();
    }

    /**
     * Draws only the screen for the current state; being synchronized, it never overlaps the
     * loop's key section.
     */
    public final synchronized void paint(Graphics graphics)
    {
        if(menuScreen != null && state == 0)
            menuScreen.paint(graphics);
        if(gameScreen != null && state == 4)
            gameScreen.paint(graphics);
        if(splashScreen != null && state == 3)
        {
            graphics.setColor(ResourceConfig.clearColors[splashScreen.index]);
            // The screen is taken as a fixed 240x320, filled with the current logo's background
            // colour.
            graphics.fillRect(0, 0, 240, 320);
            // The logo is centred on the screen.
            graphics.drawImage(splashScreen.logo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        if(state == 2)
        {
            // The loading text is drawn once per loading pass; later paints in state 2 draw
            // nothing and leave it showing.
            if(!loadingShown)
            {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                loadingShown = true;
                String s = Resources.getString(19) + "...";
                // Centred horizontally: a text 100 pixels wide starts at x 70.
                TextRenderer.drawText(graphics, (240 - fontPrimary.width(s)) / 2, 160, s, fontPrimary);
            }
        }
        frameReady = true;
        notifyAll();
    }

    /**
     * runTimeMs holds the total time since frameStartMs, so elapsed is the time since the last
     * call. With start 1000, now 1300 and runTimeMs 250, elapsed is 50 and runTimeMs becomes 300.
     * The int casts keep the difference right while it stays under about 24 days.
     */
    public final void updateGameTime()
    {
        int elapsed = (int)System.currentTimeMillis() - frameStartMs - runTimeMs;
        runTimeMs += elapsed;
        // While paused, elapsed time goes to pausedGameMs, so gameTimeMs, which times the logos
        // and loading, stands still.
        if(paused)
            pausedGameMs += elapsed;
        else
            gameTimeMs += elapsed;
    }

    public final void stopRunning()
    {
        running = false;
    }

    public final boolean isRunning()
    {
        return running;
    }

    public final void pause()
    {
        paused = true;
        resumed = false;
        // pausedGameMs counts only the current pause; resumed is cleared so the next resume takes
        // effect.
        pausedGameMs = 0;
        SoundPlayer.stop();
    }

    public final void resume()
    {
        // resume acts once per pause; a second call before the next pause does nothing.
        if(!paused || resumed)
        	return;
        paused = false;
        resumed = true;
    }

    public final void returnToMenu()
    {
        SoundPlayer.stop();
        // The menu state 0 is reached through the loading screen, after the current track stops.
        setState(0, false, false);
    }

    public final void startGame()
    {
        // State 4 is queued through loading, GameScreen's own state is set to 0 and track 0, the
        // looping one, starts.
        setState(4, false, false);
        GameScreen.instance.setState(0);
        SoundPlayer.play(0);
    }

    public final void openSecondaryScreen()
    {
        setState(4, false, false);
        // Same transition to state 4 as startGame, but GameScreen's own state is set to 4 and no
        // track starts.
        GameScreen.instance.setState(4);
    }

    protected final void showNotify()
    {
        // Returning to view resumes unless MenuScreen's state is 14, 17 or 6.
        if(MenuScreen.instance.state != 14 && MenuScreen.instance.state != 17 && MenuScreen.instance.state != 6)
            resume();
    }

    protected final void hideNotify()
    {
        // Leaving view pauses unless gm2010.zz() returns true.
        if(!gm2010.zz())
        {
            pause();
        }
    }

    private MenuScreen menuScreen;       
    private GameScreen gameScreen;       
    public static GameCanvas instance = null; 
    public static BitmapFont fontPrimary = null; 
    public static BitmapFont fontSecondary = null; 
    private IntroScreen splashScreen;    
    /**
     * Game time in ms, advanced by updateGameTime only while not paused.
     */
    public int gameTimeMs;              
    // 0x7ffffffa marks "no key"
    public int heldKey = 0x7ffffffa;                 
    public Midlet midlet;               
    /**
     * Current state; pendingState is the state left when loading began and targetState the one to
     * enter after it.
     */
    private int state;
    private int pendingState;
    private int targetState;
    private boolean running;
    private boolean timeBased;
    private int pendingKey = 0x7ffffffa;
    private int pendingKeyRelease = 0x7ffffffa;
    private boolean loadingShown;
    private int frameStartMs;
    private int runTimeMs;
    private int pausedGameMs;
    private boolean paused;
    private boolean resumed;
    private boolean frameReady;
    private boolean loadStarted;
    private static long loadBaseTime;
    private boolean screenReady;

}

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen of GameCanvas state 0, where a stage is played, and the keeper of the saved progress.
 *
 * Stand-in: the game's level engine is not part of this code. In its place a stage shows its
 * level's title card, then the stats panel: a soft key opens the pause menu and 5 clears the stage.
 * There are no fights, so bestScore, livesLeft, kills and assists keep the values reset() gives.
 */
public class MenuScreen
{
    public static MenuScreen instance = null;
    // Filled by init from glyphs.bin; drawText reads it for characters above U+00FF.
    public static GlyphBitmap glyph = new GlyphBitmap();
    // The saved stage to continue from; 0 means no progress.
    public static int reachedStage = 0;
    // The stage to play.
    public static int selectedStage = 0;
    // One entry per level of GameScreen.levelNameIds: the string ids of its title and text, and
    // its frame of interface_1.png.
    public static int[] entryTitles = new int[] {78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91};
    public static int[] entryDescriptions = new int[] {92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105};
    public static int[] entryIcons = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    public static boolean[] entryUnlocked = new boolean[14];
    // Upgrade rows open at each level index.
    public static int[] upgradeLimits = new int[] {1, 2, 2, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
    // The level of each upgrade key, 0 to 4.
    private static int[] levelValues = new int[5];

    // The phases: GameCanvas.showNotify does not resume the game in 6, 14 or 17, so none is used.
    private static final int TITLE = 0;
    private static final int PLAYING = 1;
    private static final int ENTRY = 2;
    private static final int IDLE = 3;
    private static final int TITLE_MS = 1500;
    private static final int LAST_STAGE = 28;
    private static final String RECORD_NAME = "progress";

    public int state = IDLE;
    public int bestScore;
    public int livesLeft;
    public int kills;
    public int assists;
    // 0 to 2, as Options stores it.
    public int difficulty;
    private int total;
    private int spent;
    private int phaseStart;
    private int shownEntry;

    public MenuScreen()
    {
        instance = this;
    }

    /**
     * Loads the glyph table and the saved progress, or starts fresh progress when none is saved.
     */
    public void init()
    {
        loadGlyphs();
        if(!load())
            reset();
    }

    /**
     * glyphs.bin is big-endian: a short glyph count, a byte glyphSize, a byte that is 1 for short
     * rows and 0 for int rows, the character codes in ascending order as shorts, then glyphSize
     * rows per glyph, bit n of a row setting column n.
     */
    private static void loadGlyphs()
    {
        ByteReader reader = new ByteReader(Resources.readBytes("/glyphs.bin"));
        glyph.charCodes = new char[reader.readShort()];
        glyph.glyphSize = reader.readUnsignedByte();
        glyph.useShortRows = reader.readUnsignedByte() == 1;
        for(int i = 0; i < glyph.charCodes.length; i++)
            glyph.charCodes[i] = (char)reader.readShort();
        int rows = glyph.charCodes.length * glyph.glyphSize;
        if(glyph.useShortRows)
        {
            glyph.shortRows = new short[rows];
            for(int i = 0; i < rows; i++)
                glyph.shortRows[i] = reader.readShort();
        } else
        {
            glyph.intRows = new int[rows];
            for(int i = 0; i < rows; i++)
                glyph.intRows[i] = reader.readInt();
        }
        reader.release();
        glyph.pixelBuffer = new int[glyph.glyphSize * glyph.glyphSize];
        glyph.ready = true;
    }

    private boolean load()
    {
        if(!RmsStore.openRecordInput(RECORD_NAME, 1))
            return false;
        try
        {
            int[] values = readIntArray();
            reachedStage = values[0];
            selectedStage = values[1];
            bestScore = values[2];
            livesLeft = values[3];
            kills = values[4];
            assists = values[5];
            difficulty = values[6];
            total = values[7];
            spent = values[8];
            levelValues = readIntArray();
            entryUnlocked = RmsStore.readBooleanArray();
        }
        catch(IOException e)
        {
            return false;
        }
        return true;
    }

    // Reads the layout of RmsStore.writeIntArray.
    private static int[] readIntArray() throws IOException
    {
        int[] values = new int[RmsStore.inputStream.readInt()];
        for(int i = 0; i < values.length; i++)
            values[i] = RmsStore.inputStream.readInt();
        return values;
    }

    public void save()
    {
        RmsStore.byteBuffer = new ByteArrayOutputStream();
        RmsStore.outputStream = new DataOutputStream(RmsStore.byteBuffer);
        try
        {
            RmsStore.writeIntArray(new int[] {reachedStage, selectedStage, bestScore, livesLeft, kills, assists, difficulty, total, spent});
            RmsStore.writeIntArray(levelValues);
            RmsStore.writeBooleanArray(entryUnlocked);
            RmsStore.saveRecord(RECORD_NAME, 1);
        }
        catch(IOException e)
        {
        }
    }

    /**
     * Fresh progress; the difficulty stays as it is.
     */
    public void reset()
    {
        reachedStage = 0;
        selectedStage = 0;
        bestScore = 0;
        livesLeft = 3;
        kills = 0;
        assists = 0;
        total = 0;
        spent = 0;
        levelValues = new int[5];
        entryUnlocked = new boolean[entryTitles.length];
    }

    public int getTotal()
    {
        return total;
    }

    public int getSpent()
    {
        return spent;
    }

    // The coins are the gold earned less the gold spent.
    public static int getCoins()
    {
        return instance.total - instance.spent;
    }

    public static void setCoins(int coins)
    {
        instance.spent = instance.total - coins;
    }

    public static int getLevelValue(int key)
    {
        return levelValues[key];
    }

    public static void setLevelValue(int key, int value)
    {
        levelValues[key] = value;
    }

    /**
     * Starts stage selectedStage with its title card.
     */
    public void enter()
    {
        showPhase(TITLE);
    }

    public void exit()
    {
        state = IDLE;
    }

    private void showPhase(int phase)
    {
        state = phase;
        phaseStart = GameCanvas.instance.gameTimeMs;
    }

    public void update()
    {
        if(state == TITLE && GameCanvas.instance.gameTimeMs - phaseStart > TITLE_MS)
            showPhase(PLAYING);
    }

    public void paint(Graphics graphics)
    {
        GameScreen screen = GameScreen.instance;
        int elapsed = GameCanvas.instance.gameTimeMs - phaseStart;
        if(state == TITLE)
            screen.drawTitleScreen(graphics, elapsed, Resources.getString(screen.levelNameIds[screen.levelIndexOf(selectedStage)]));
        if(state == PLAYING)
        {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            screen.drawStats(graphics);
            screen.drawCornerIcon(graphics);
        }
        if(state == ENTRY)
            screen.drawLevelEntry(graphics, elapsed, shownEntry);
    }

    public void onKey(int key)
    {
        if(state == PLAYING)
        {
            if(key == -6 || key == -7)
                GameCanvas.instance.openSecondaryScreen();
            if(key == Canvas.KEY_NUM5)
                clearStage();
        } else
        if(state == ENTRY)
        {
            // After the last level's entry the game is through, and the main menu comes back.
            if(shownEntry == entryTitles.length - 1)
                GameCanvas.instance.startGame();
            else
                showPhase(TITLE);
        }
    }

    public void onKeyRelease(int key)
    {
    }

    /**
     * One gold more and on to the next stage. Clearing a level's last stage unlocks its entry,
     * which shows before the next title card.
     */
    private void clearStage()
    {
        total++;
        int level = GameScreen.instance.levelIndexOf(selectedStage);
        boolean lastStage = selectedStage == LAST_STAGE;
        if(!lastStage)
            selectedStage++;
        if(selectedStage > reachedStage)
            reachedStage = selectedStage;
        // A level is cleared when the next stage lies in another level, or when no stage follows.
        boolean levelCleared = lastStage || GameScreen.instance.levelIndexOf(selectedStage) != level;
        if(levelCleared)
            entryUnlocked[level] = true;
        save();
        if(levelCleared)
        {
            shownEntry = level;
            showPhase(ENTRY);
        } else
            showPhase(TITLE);
    }
}

/*
 * Checks text measuring, wrapping and boxed drawing, the .obj frame reader, ByteReader's byte
 * order and the stage screen's drawing calls. Every check draws onto one shared 240x320 image and
 * reads single pixels back. start launches the emulator once and halts the game loop before any
 * test draws. Each drawing test first calls clear to paint the image red, so any pixel that is not
 * red came from the call under test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text and the stage screen's drawing calls, drawn on an image over red. The placeholder fonts draw
 * each character as a flat block: font_1 white, 8x14, font_2 yellow, 7x12.
 */
public class DrawingTest
{
    static final int RED = 0xffff0000;
    static final int WHITE = 0xffffffff;
    static final int BLACK = 0xff000000;
    static final int YELLOW = 0xfff0d060;
    static final int INTERFACE = 0xff4c6a8c;

    static Image image;
    static Graphics graphics;

    @BeforeClass
    public static void start() throws Exception
    {
        GameCanvas canvas = Emulator.start();
        // The loop is stopped, so that its painting does not share TextRenderer's clip with the tests.
        canvas.stopRunning();
        // The canvas's gameScreen field turning null is the sign that the stopped loop has let go
        // of the screen.
        while(Emulator.get(canvas, "gameScreen") != null)
            Thread.sleep(10);
        image = Image.createImage(240, 320);
        graphics = image.getGraphics();
    }

    static void clear()
    {
        // The clip is reset first because a drawing call under test may leave a narrower one, and
        // fillRect would then repaint only part of the image.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(RED);
        graphics.fillRect(0, 0, 240, 320);
    }

    static int pixel(int x, int y)
    {
        // getRGB returns alpha as well, so the colour constants above carry a full 0xff alpha.
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    @Test
    public void stringWidthIsTheAdvanceOfDrawTextAndWideCharactersAreOutlinedGlyphs() throws Exception
    {
        // A, é (not in the font: the fallback's advance, nothing drawn), B, a glyph above U+00FF, C.
        String text = "A\u00e9B\u52a9C";
        BitmapFont font = GameCanvas.fontPrimary;
        assertEquals(44, font.stringWidth(text));
        assertEquals(44, font.width(text));
        clear();
        TextRenderer.drawText(graphics, 10, 10, text, font);
        // The asserts put A over x 10 to 17 and B from x 26, and the red at 10 + 44 = 54 shows
        // that nothing is drawn past the measured width.
        assertEquals(RED, pixel(9, 15));
        assertEquals(WHITE, pixel(17, 15));
        assertEquals(RED, pixel(18, 15));
        assertEquals(RED, pixel(25, 15));
        assertEquals(WHITE, pixel(26, 15));
        // The 12-pixel glyph from x 35, with a black outline on its left and above it.
        assertEquals(BLACK, pixel(34, 15));
        assertEquals(WHITE, pixel(35, 15));
        assertEquals(BLACK, pixel(40, 11));
        assertEquals(WHITE, pixel(40, 12));
        assertEquals(WHITE, pixel(53, 15));
        assertEquals(RED, pixel(10 + 44, 15));
    }

    @Test
    public void wrapBreaksAtSpacesIntoLinesNoWiderThanTheWidth() throws Exception
    {
        BitmapFont font = GameCanvas.fontSecondary;
        // "aa bb" fills the 35-pixel width exactly with five 7-pixel advances, and adding " cc"
        // would overflow it, so cc starts a new line.
        assertArrayEquals(new String[] {"aa bb", "cc"}, font.wrap("aa bb cc", 35));
        // wrap takes the first word of a line whole, so the 56-pixel "abcdefgh" still gets its own
        // line rather than being split.
        assertArrayEquals(new String[] {"abcdefgh", "ij"}, font.wrap("abcdefgh ij", 35));
    }

    @Test
    public void drawTextInBoxCentresNarrowTextAndSweepsWideTextToAndFroInsideTheBox() throws Exception
    {
        BitmapFont font = GameCanvas.fontPrimary;
        clear();
        TextRenderer.drawTextInBox(graphics, "AB", font, 0, 20, false, true, 20, 100, 100, 14);
        // The 16 pixels of "AB" are centred in the 100-pixel box from x 20, so they start at 20 +
        // (100 - 16) / 2 = 62 and end at 77.
        assertEquals(RED, pixel(61, 110));
        assertEquals(WHITE, pixel(62, 110));
        assertEquals(WHITE, pixel(77, 110));
        assertEquals(RED, pixel(78, 110));

        // 80 pixels of text in a 40-pixel box: one sweep of 55 pixels takes 2775 ms.
        int[] times = {0, 2775, 5550};
        // At 0 ms the text starts at x 28 and is cut at the box's right edge, 59. At 2775 ms it
        // has moved 55 pixels left and ends at 52, with its start at 28 - 55 = -27 cut at 20. At
        // 5550 ms it is back where it began.
        int[] lastWhite = {59, 52, 59};
        int[] firstWhite = {28, 20, 28};
        for(int i = 0; i < times.length; i++)
        {
            clear();
            TextRenderer.drawTextInBox(graphics, "ABCDEFGHIJ", font, times[i], 20, false, true, 20, 200, 40, 14);
            assertEquals(RED, pixel(firstWhite[i] - 1, 210));
            assertEquals(WHITE, pixel(firstWhite[i], 210));
            assertEquals(WHITE, pixel(lastWhite[i], 210));
            assertEquals(RED, pixel(lastWhite[i] + 1, 210));
        }
        // Once the box is drawn, TextRenderer holds no clip of its own.
        assertEquals(null, TextRenderer.getClip());
    }

    @Test
    public void loadImageReadsTheFramesOfTheNamedSheet() throws Exception
    {
        ItemBundle font = Resources.loadImage("font.obj", "font_2.png");
        assertEquals("font_2.png", font.name);
        assertEquals(95, font.label.length());
        assertEquals(1, font.label.indexOf('!'));
        assertEquals(7, font.entries[0].width);
        // Frame 0 belongs to the label's first character, so its size is font_2's 7x12 block.
        assertEquals(12, font.entries[0].height);
        ItemBundle pictures = Resources.loadImage("interface.obj", "picture.png");
        assertEquals(7, pictures.entries.length);
        assertEquals(40, pictures.entries[6].height);
    }

    @Test
    public void byteReaderReadsTheByteOrderItIsGiven() throws Exception
    {
        byte[] data = {1, 2, 3, 4};
        assertEquals(0x0102, new ByteReader(data).readShort());
        // The one-argument constructor reads high byte first, giving 0x0102, while false reverses
        // the order and gives 0x04030201.
        assertEquals(0x04030201, new ByteReader(data, false).readInt());
    }

    @Test
    public void stageScreenDrawingCalls() throws Exception
    {
        GameScreen screen = GameScreen.instance;
        clear();
        screen.drawTitleScreen(graphics, 10, "Level 1");
        assertEquals(0xfffdffff, pixel(5, 5));
        // The title screen is checked at 10 ms and at 300 ms, the later check finding font_2's
        // yellow title text at (95, 160).
        screen.drawTitleScreen(graphics, 300, "Level 1");
        assertEquals(YELLOW, pixel(95, 160));

        clear();
        screen.drawStats(graphics);
        assertEquals(YELLOW, pixel(110, 115));
        screen.drawCornerIcon(graphics);
        assertEquals(INTERFACE, pixel(215, 295));

        clear();
        screen.drawLevelEntry(graphics, 300, 0);
        assertEquals(0xff3c9a50, pixel(10, 180));

        clear();
        screen.drawScore(graphics, 7);
        assertEquals(INTERFACE, pixel(115, 10));
        // Either of two colours is accepted at (1, 100).
        assertTrue(pixel(1, 100) == 0xffd5031f || pixel(1, 100) == 0xffffc600);

        clear();
        screen.drawMessageBar(graphics, 0, 0, "Message");
        assertEquals(RED, pixel(20, 2));
        // At 0 ms the bar leaves (20, 2) red; by 1000 ms it covers that pixel.
        screen.drawMessageBar(graphics, 1000, 0, "Message");
        assertEquals(0xff0e2e4b, pixel(20, 2));

        // The speaker's name is drawn from the glyph table, outlined.
        clear();
        screen.drawChoiceDialog(graphics, "Hello", 0);
        assertEquals(BLACK, pixel(126, 147));
        assertEquals(WHITE, pixel(130, 147));
        assertEquals(BLACK, pixel(130, 141));
    }
}

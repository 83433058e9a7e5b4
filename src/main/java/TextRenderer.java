/*
 * Draws bitmap-font text and sprite frames under a clip rectangle kept in static fields. drawText
 * walks a string, drawing chars up to 255 as frames of the font's ItemBundle through drawFrame,
 * and larger chars from MenuScreen.glyph, turned into pixels and outlined by OutlineEffect.
 * drawTextInBox centres or scrolls a string inside a box by setting the static clip around a
 * drawText call. drawFrame applies the screen bounds and that clip through Graphics.setClip and
 * resets the Graphics clip to the full 240x320 screen after each frame; setClip, restoreClip and
 * getClip save and restore the static clip as Rect values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TextRenderer
{

    /**
     * A null text draws nothing; a char with no entry advances the pen by the fallback char's
     * entry width without drawing.
     */
    public static final void drawText(Graphics graphics, int x, int y, String text, BitmapFont font)
    {
        if(text == null)
            return;
        ItemBundle bundle = font.bundle;
        int lineHeight = font.lineHeight;
        int penX = x;
        int spaceWidth = bundle.entries[BitmapFont.indexOf(font.fallbackChar, font)].width;
        for(int idx = 0; idx != text.length(); idx++)
        {
            char ch = text.charAt(idx);
            int index = BitmapFont.indexOf(ch, font);
            // Chars above 255 use the glyph table; the rest use the font's frames.
            if(ch > '\377')
            {
                // Characters beyond Latin-1 come from the bitmap glyph table, drawn with an outline
                graphics.setColor(0xffffff);
                GlyphBitmap glyph = MenuScreen.glyph;
                int outlineMode = 4;
                int glowRadius = 0;
                // Table glyphs are drawn one pixel below y, in white.
                int dstY = y + 1;
                if(glyph.ready)
                {
                    int found;
                    // A repeat of the last char reuses lastIndex and skips the search.
                    if(ch != glyph.lastChar)
                    {
                        char[] chars = glyph.charCodes;
                        int lo = 0;
                        int hi = chars.length - 1;
                        found = -1;
                        while(lo <= hi)
                        {
                            // Binary search over charCodes, which must be sorted ascending; lo +
                            // hi >> 1 parses as (lo + hi) >> 1.
                            int mid = lo + hi >> 1;
                            char midVal = chars[mid];
                            if(midVal < ch)
                                lo = mid + 1;
                            else
                            if(midVal > ch)
                                hi = mid - 1;
                            else
                            {
                                found = mid;
                                break;
                            }
                        }
                        // A miss stores -(insertion point + 1), negative, so nothing is drawn:
                        // codes {100, 200} and char 150 end with lo 1 and found -2.
                        if(found < 0)
                            found = -(lo + 1);
                    } else
                    {
                        found = glyph.lastIndex;
                    }
                    glyph.lastChar = ch;
                    glyph.lastIndex = found;
                    if(found >= 0)
                    {
                        // Glyph n's rows start at n * glyphSize in the row array, one bitmask per
                        // row.
                        int offset = found * glyph.glyphSize;
                        try
                        {
                            // Forcing full alpha makes set pixels opaque, while zero pixels stay
                            // transparent under drawRGB's alpha processing.
                            int pixelColor = graphics.getColor() | 0xff000000;
                            int dst = 0;
                            for(int row = offset; row < offset + glyph.glyphSize; row++)
                            {
                                int bits = glyph.useShortRows ? glyph.shortRows[row] : glyph.intRows[row];
                                for(int col = 0; col < glyph.glyphSize; col++)
                                    glyph.pixelBuffer[dst + col] = (bits & 1 << col) != 0 ? pixelColor : 0;

                                dst += glyph.glyphSize;
                            }
                            int[] pixels = glyph.pixelBuffer;
                            int size = glyph.glyphSize;
                            if(glowRadius > 0)
                                GlowEffect.apply(glyph.pixelBuffer, glyph.glyphSize, glyph.glyphSize, pixelColor, glowRadius);
                            if(outlineMode > -1)
                            {
                                // With outlineMode 4 the bordered buffer is drawn, glyphSize + 2
                                // wide, so an 8-pixel glyph is drawn 10x10 from penX, dstY.
                                OutlineEffect.applyOutline(glyph.pixelBuffer, glyph.glyphSize, outlineMode);
                                size = OutlineEffect.bufferWidth;
                                pixels = OutlineEffect.buffer;
                            }
                            graphics.drawRGB(pixels, 0, size, penX, dstY, size, size, true);
                        }
                        catch(Exception ignored) { }
                    }
                }
                // The pen advances by glyphSize whether or not a glyph was found or the table is
                // ready.
                penX += MenuScreen.glyph.glyphSize;
                continue;
            }
            if(index < 0 || bundle.entries[index] == null)
            {
                penX += spaceWidth;
                continue;
            }
            Rect entry = bundle.entries[index];
            // Centres the frame vertically in the line: lineHeight 12 and an entry height of 8
            // give an offset of 2.
            int offsetY = lineHeight - entry.height >> 1;
            drawFrame(graphics, font.bundle, index, false, penX, y + offsetY);
            penX = penX + font.letterSpacing + entry.width;
        }
    }

    public static final void drawTextInBox(Graphics graphics, String text, BitmapFont font, int time, int unusedSpeed,
            boolean unusedWrap, boolean unusedCenter, int boxX, int boxY, int boxW, int boxH)
    {
        int textWidth = font.width(text);
        Rect box = new Rect(boxX, boxY, boxW, boxH);
        int centerFlag = 1;
        int wrapFlag = 0;
        int speed = 20;
        int baseY = box.y;
        if(wrapFlag != 0)
        {

            int spare = box.height - font.lineHeight;
            baseY = spare >> 1;
            baseY += box.y;
        }
        int x = box.x;
        int fallbackWidth = font.width("" + font.fallbackChar);
        // Spare width; when not negative it centres the text: a box of 100 with text of 60 moves x
        // right by 20.
        int overflow = box.width - textWidth;
        if(overflow < 0)
        {
            // Text wider than the box scrolls back and forth
            int scrollRange = overflow - (fallbackWidth << 1);
            int startX = x + fallbackWidth;
            int period = -((scrollRange * 1000) + 500) / Math.abs(speed);
            int cycle = time / period;
            int reverse = ((cycle & 1) == 1 ? 1 : 0);
            int phase = time % period;
            int progress = MathUtil.remainderOf(phase, period);
            int distance = (scrollRange * 1000) + 500;
            distance /= 1000;
            if(reverse != 0)
            {
                x = startX + distance - MathUtil.scaledOffset(distance, progress);
            } else
            {
                x = startX + MathUtil.scaledOffset(distance, progress);
            }
        } else
        if(centerFlag != 0)
            x += overflow >> 1;
        // The caller's clip is saved and restored, so the box clip applies only to this drawText,
        // where drawFrame cuts each frame to the box.
        Rect savedClip = getClip();
        restoreClip(box);
        // Text is drawn 5 pixels below baseY.
        drawText(graphics, x, baseY + 5, text, font);
        restoreClip(savedClip);
    }

    /**
     * entry is the source rectangle in bundle.image. The target is cut to the 240x320 screen and
     * any active clip, then the whole image is drawn offset so only that region shows through
     * setClip. flip mirrors the frame.
     */
    public final static void drawFrame(Graphics graphics, ItemBundle bundle, int index, boolean flip, int x, int y)
    {
        Rect entry = bundle.entries[index];
        Image image = bundle.image;
        int drawX = x;
        int drawY = y;
        int width = entry.width;
        int height = entry.height;
        // A negative x trims the width: width 20 at x -5 becomes width 15 at x 0; a frame lying
        // wholly off the left returns at once, and the y branch does the same for the top.
        if(x < 0)
        {
            if(width + x <= 0)
                return;
            width += x;
            x = 0;
        }
        if(y < 0)
        {
            if(height + y <= 0)
                return;
            height += y;
            y = 0;
        }
        // Cut at the right and bottom edges: x 230 with width 20 leaves width 10.
        if(height + y >= 320)
            height = 320 - y;
        if(width + x >= 240)
            width = 240 - x;
        if(x < 240 && y < 320)
        {
            if(x < 0)
            {
                width -= x;
                x = 0;
            }
            if(x + width > 240)
                width = (width - x) - (width - x) - 240;
            if(width > 0)
            {
                if(y < 0)
                {
                    height += y;
                    y = 0;
                }
                if(y + height > 320)
                    height = (height - y) - (height - y) - 320;
                if(height > 0)
                {
                    // Intersects with the static clip: clipX 10 with x 4 and width 20 gives x 10
                    // and width 14.
                    if(clipActive)
                    {
                        if(x < clipX)
                        {
                            width = (width - clipX) + x;
                            x = clipX;
                        }
                        if(y < clipY)
                        {
                            height = (height - clipY) + y;
                            y = clipY;
                        }
                        if(x + width > clipX + clipWidth)
                            width = clipX + clipWidth - x;
                        if(y + height > clipY + clipHeight)
                            height = clipY + clipHeight - y;
                    }
                    // An empty intersection returns without drawing and without touching the
                    // Graphics clip.
                    if(width <= 0 || height <= 0)
                        return;
                    if(flip)
                    {
                        graphics.setClip(x, y, width, height);
                        // The mirrored entry is drawn alone at drawX, drawY, and the Graphics clip
                        // trims it.
                        graphics.drawRegion(image, entry.x, entry.y, entry.width, entry.height, Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        graphics.setClip(x, y, width, height);
                        // The whole image is drawn shifted by the entry's position so the entry
                        // lands at drawX, drawY, and the Graphics clip hides the rest.
                        graphics.drawImage(image, drawX - entry.x, drawY - entry.y, Graphics.TOP | Graphics.LEFT);
                    }
                    // Resetting to the full screen keeps this frame's clip from affecting later
                    // drawing.
                    graphics.setClip(0, 0, 240, 320);
                }
            }
        }
    }

    /**
     * Returns a copy of the static clip, or null when none is active, which restoreClip takes
     * back.
     */
    public final static Rect getClip()
    {
        if(clipActive)
            return new Rect(clipX, clipY, clipWidth, clipHeight);
        else
            return null;
    }

    /**
     * A null rect turns clipping off, so restoring a null from getClip returns to no clip; the
     * previous clip is returned either way.
     */
    public final static Rect restoreClip(Rect rect)
    {
        if(rect == null)
        {
            Rect previous = setClip(0, 0, 0, 0);
            clipActive = false;
            return previous;
        } else
        {
            return setClip(rect.x, rect.y, rect.width, rect.height);
        }
    }

    /**
     * Returns the previous clip, or null when none was active, so callers can put it back with
     * restoreClip.
     */
    public final static Rect setClip(int x, int y, int width, int height)
    {
        Rect prev = null;
        if(clipActive)
            prev = new Rect(clipX, clipY, clipWidth, clipHeight);

        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        clipActive = true;
        return prev;
    }

    /**
     * Turns clipping off without returning the old clip.
     */
    public final static void resetClip()
    {
        clipActive = false;
    }

    /**
     * Static clip shared by all callers; among the drawing paths, drawFrame alone applies it, and
     * table glyphs drawn by drawRGB are not cut by it.
     */
    private static boolean clipActive = false;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
}

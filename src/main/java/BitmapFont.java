import java.util.Vector;

/**
 * A sprite font: frame i of bundle draws character i of bundle.label. TextRenderer.drawText draws
 * it, and the widths here follow drawText's advance exactly.
 */
class BitmapFont
{
    ItemBundle bundle;
    // The tallest frame.
    int lineHeight;
    // Characters the font lacks advance by this character's width.
    char fallbackChar;
    int letterSpacing;

    /**
     * The last three arguments are not read by this code.
     */
    BitmapFont(String objName, String imageName, char fallbackChar, int letterSpacing, int unused, boolean unusedFlag, boolean unusedFlag2)
    {
        bundle = Resources.loadImage(objName, imageName);
        Resources.cacheImage(bundle);
        this.fallbackChar = fallbackChar;
        this.letterSpacing = letterSpacing;
        for(int i = 0; i < bundle.entries.length; i++)
            if(bundle.entries[i].height > lineHeight)
                lineHeight = bundle.entries[i].height;
    }

    /**
     * The frame of ch, or -1 when the font lacks it.
     */
    static int indexOf(char ch, BitmapFont font)
    {
        return font.bundle.label.indexOf(ch);
    }

    /**
     * Characters above U+00FF advance MenuScreen.glyph.glyphSize, missing ones the fallback's
     * width, and the others their frame's width plus letterSpacing.
     */
    int stringWidth(String s)
    {
        int fallbackWidth = bundle.entries[indexOf(fallbackChar, this)].width;
        int width = 0;
        for(int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            int index = indexOf(ch, this);
            if(ch > '\377')
                width += MenuScreen.glyph.glyphSize;
            else
            if(index < 0 || bundle.entries[index] == null)
                width += fallbackWidth;
            else
                width += bundle.entries[index].width + letterSpacing;
        }
        return width;
    }

    int width(String s)
    {
        return stringWidth(s);
    }

    /**
     * Breaks text at spaces into lines no wider than width. A word wider than width gets a line
     * of its own.
     */
    String[] wrap(String text, int width)
    {
        Vector lines = new Vector();
        String line = null;
        int start = 0;
        while(start <= text.length())
        {
            int end = text.indexOf(' ', start);
            if(end < 0)
                end = text.length();
            String word = text.substring(start, end);
            if(line == null)
                line = word;
            else
            if(stringWidth(line + " " + word) > width)
            {
                lines.addElement(line);
                line = word;
            } else
                line = line + " " + word;
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}

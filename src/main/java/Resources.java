import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static access to the files at the jar's root: the string table, the frame tables of the .obj
 * files and the images. An image stays in images under its file name until it is released.
 */
class Resources
{
    private static String[] strings;
    static Hashtable images = new Hashtable();

    /**
     * Reads strings.txt once. Line n, counting from 0, holds string n.
     */
    static void load()
    {
        if(strings != null)
            return;
        String text;
        try
        {
            text = new String(readBytes("/strings.txt"), "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            text = "";
        }
        Vector lines = new Vector();
        int start = 0;
        for(int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1)
            lines.addElement(text.substring(start, end).trim());
        lines.addElement(text.substring(start).trim());
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    static String getString(int id)
    {
        return strings[id];
    }

    /**
     * The whole resource at path; a missing one throws NullPointerException.
     */
    static byte[] readBytes(String path)
    {
        InputStream stream = Resources.class.getResourceAsStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try
        {
            for(int count; (count = stream.read(buffer)) > 0; )
                bytes.write(buffer, 0, count);
            stream.close();
        }
        catch(IOException e)
        {
        }
        return bytes.toByteArray();
    }

    /**
     * The frames that objName lists for imageName, or null when it lists none. An .obj file is
     * big-endian: a byte with the sheet count, then for each sheet its name (a length byte and
     * Latin-1 bytes), its label (a short length and Latin-1 bytes: a font's characters in frame
     * order), a short frame count and each frame as shorts x, y, width, height.
     */
    static ItemBundle loadImage(String objName, String imageName)
    {
        ByteReader reader = new ByteReader(readBytes("/" + objName));
        ItemBundle bundle = null;
        for(int sheets = reader.readUnsignedByte(); sheets > 0 && bundle == null; sheets--)
        {
            String name = readText(reader, reader.readUnsignedByte());
            String label = readText(reader, reader.readShort());
            Rect[] frames = new Rect[reader.readShort()];
            for(int i = 0; i < frames.length; i++)
                frames[i] = new Rect(reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
            if(name.equals(imageName))
                bundle = new ItemBundle(frames, name, label);
        }
        reader.release();
        return bundle;
    }

    private static String readText(ByteReader reader, int length)
    {
        StringBuffer text = new StringBuffer();
        for(int i = 0; i < length; i++)
            text.append((char)reader.readUnsignedByte());
        return text.toString();
    }

    static void cacheImage(ItemBundle bundle)
    {
        bundle.image = loadCover(bundle.name);
    }

    static void evictImage(ItemBundle bundle)
    {
        releaseCover(bundle.name);
        bundle.image = null;
    }

    /**
     * Loads the image once and keeps it until releaseCover(name).
     */
    static Image loadCover(String name)
    {
        Image image = (Image)images.get(name);
        if(image == null)
        {
            byte[] data = readBytes("/" + name);
            image = Image.createImage(data, 0, data.length);
            images.put(name, image);
        }
        return image;
    }

    static void releaseCover(String name)
    {
        images.remove(name);
    }

    static void unload(String path)
    {
        releaseCover(path);
    }
}

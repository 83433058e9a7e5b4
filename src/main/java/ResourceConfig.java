/**
 * Parallel arrays indexed per intro logo: name, display milliseconds, image suffix and background
 * colour.
 */
public interface ResourceConfig {

    String[] vendors = new String[] {"thq", "dreamworks"};

    int[] frameDurations = new int[] {1500, 1500};

    String[] imageSuffixes = new String[] {".png", ".png"};

    int[] clearColors = new int[] {0x00FFFFFF, 0x00FFFFFF};
}

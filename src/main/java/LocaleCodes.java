/**
 * Shared constant array of eight two-letter locale code strings.
 */
interface LocaleCodes {

    // Locale codes
    String[] localeCodes = new String[] {"ru", "cn", "de", "es", "fr", "it", "cz", "cn"};
}

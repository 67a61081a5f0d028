/**
 * CRC-32 checksum of a text's bytes (CLDC has no java.util.zip).
 */
public class f {
    /** The CRC-32 table for the reversed polynomial 0xEDB88320 */
    private int[] table;

    public f() {
        table = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 1) != 0) ? (0xEDB88320 ^ (crc >>> 1)) : (crc >>> 1);
            }
            table[n] = crc;
        }
    }

    /**
     * Returns the CRC-32 of the text's bytes; 0 for the empty text.
     */
    public int a(String text) {
        // getBytes uses the platform's default encoding, so the CRC of non-ASCII text depends on
        // it.
        byte[] bytes = text.getBytes();
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < bytes.length; i++) {
            // The mask stops negative bytes from sign-extending into a table index outside 0..255.
            crc = table[(crc ^ bytes[i]) & 0xFF] ^ (crc >>> 8);
        }
        return crc ^ 0xFFFFFFFF;
    }
}

package pkcs;

import java.util.Arrays;
import java.util.HexFormat;

public class Helper {

    // The bytes as readable hex text, a space between bytes
    public static String byteArrayToASCIIString(byte[] data) {
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data);
    }

    // The bytes of hex text, or null when the text is not hex
    public static byte[] convAsciiHexToBin(String hex) {
        try {
            return HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Two nulls are equal, and null against an array is not; otherwise the lengths and every byte
     * must match.
     */
    public static boolean compareArrays(byte[] first, byte[] second) {
        return Arrays.equals(first, second);
    }
}

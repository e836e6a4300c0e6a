package bsi;

import java.util.HexFormat;

public class Helper
{
    // Hex text of the bytes, two digits a byte; the BSI library takes PINs, data and APDUs so
    public static String bytesToHex(byte[] bytes)
    {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    // The bytes as readable hex text, a space between bytes
    public static String byteArrayToASCIIString(byte[] bytes)
    {
        // For the log only; its spaced text is not the unspaced hex that bytesToHex gives the
        // library.
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
    }
}

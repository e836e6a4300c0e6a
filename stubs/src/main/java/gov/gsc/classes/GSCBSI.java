/*
 * Stand-in for the card middleware's BSI library, for the BSI sample. The middleware and the
 * smart card cannot be had here, so this class holds a simulated card, read from a properties
 * file: the shipped bsi-card.properties, or the file that the system property "bsi.card" names.
 * It carries only the calls that the sample makes, and does their work on that card.
 */
package gov.gsc.classes;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;

public class GSCBSI
{
    static final int BSI_BAD_HANDLE = 1;
    static final int BSI_UNKNOWN_READER = 2;
    static final int BSI_BAD_AID = 3;
    static final int BSI_BAD_AUTH = 4;
    static final int BSI_PIN_BLOCKED = 5;
    static final int BSI_ACCESS_DENIED = 6;
    static final int BSI_BAD_PARAM = 7;
    static final int BSI_NOT_BEGUN = 8;
    static final int BSI_CARD_FILE = 9;

    // access method type of a PIN authenticator
    static final int BSI_AM_PIN = 6;

    /**
     * What the card knows of one connection to it.
     */
    private static class Connection
    {
        boolean m_pinVerified;
        boolean m_inTransaction;
        boolean m_inSynchronization;
    }

    private final List<String> m_readers;
    private final byte[] m_pin;
    private final int m_pinTries;
    private int m_triesLeft;
    private final String m_pinAid;
    private final String m_gcAid;
    private final int m_readTagListAcr;
    private final int m_readValueAcr;
    private final Map<Short, byte[]> m_values = new LinkedHashMap<>();
    private final String m_pkiAid;
    private final int m_keyLen;
    private final int m_computeAcr;
    private final short m_keyId;
    private final PrivateKey m_privateKey;

    private final Map<Integer, Connection> m_connections = new HashMap<>();
    private int m_nextHandle = 1;
    private String m_lastError = "";

    // Loads the card; its RSA key is generated now
    public GSCBSI() throws BSIException
    {
        Properties card = new Properties();
        String path = System.getProperty("bsi.card");
        try (InputStream in = path != null ? new FileInputStream(path) : GSCBSI.class.getResourceAsStream("/bsi-card.properties"))
        {
            card.load(in);
        }
        catch (IOException e)
        {
            throw error(BSI_CARD_FILE, "Cannot read the card file: " + e.getMessage());
        }

        m_readers = Arrays.asList(card.getProperty("readers").split("\\s*,\\s*"));
        m_pin = card.getProperty("pin").getBytes(StandardCharsets.US_ASCII);
        m_pinTries = Integer.parseInt(card.getProperty("pin.tries"));
        m_triesLeft = m_pinTries;
        m_pinAid = card.getProperty("pin.aid").toUpperCase();
        m_gcAid = card.getProperty("gc.aid").toUpperCase();
        m_readTagListAcr = Integer.parseInt(card.getProperty("gc.acr.readTagList"));
        m_readValueAcr = Integer.parseInt(card.getProperty("gc.acr.readValue"));
        for (String tag : card.getProperty("gc.tags").split("\\s*,\\s*"))
            m_values.put(Short.decode(tag), card.getProperty("gc.value." + tag).getBytes(StandardCharsets.UTF_8));
        m_pkiAid = card.getProperty("pki.aid").toUpperCase();
        m_keyLen = Integer.parseInt(card.getProperty("pki.keyLen"));
        m_computeAcr = Integer.parseInt(card.getProperty("pki.acr.compute"));
        m_keyId = Short.parseShort(card.getProperty("pki.keyId"));

        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(m_keyLen * 8);
            m_privateKey = generator.generateKeyPair().getPrivate();
        }
        catch (GeneralSecurityException e)
        {
            throw error(BSI_CARD_FILE, "Cannot make the card's key: " + e.getMessage());
        }
    }

    public String gscBsiUtilGetVersion()
    {
        // Always this fixed text in this stub, whereas the real library reports the version of its
        // own installed build.
        return "2.1 (stand-in)";
    }

    public Vector gscBsiUtilGetReaderList()
    {
        // The reader names come from the card file's readers list, whereas the real library lists
        // the card readers attached to the system.
        return new Vector<>(m_readers);
    }

    public int gscBsiUtilConnect(String readerName) throws BSIException
    {
        if (!m_readers.contains(readerName))
            throw error(BSI_UNKNOWN_READER, "Unknown reader: " + readerName);

        m_connections.put(m_nextHandle, new Connection());
        return m_nextHandle++;
    }

    public void gscBsiUtilDisconnect(int hCard) throws BSIException
    {
        connection(hCard);
        m_connections.remove(hCard);
    }

    // The text of the last error, whatever the handle
    public String gscBsiUtilGetExtendedErrorText(int hCard)
    {
        return m_lastError;
    }

    public void gscBsiUtilAcquireContext(int hCard, String aid, Vector authenticators) throws BSIException
    {
        Connection connection = connection(hCard);
        applet(aid);
        for (Object item : authenticators)
        {
            BSIAuthenticator authenticator = (BSIAuthenticator) item;
            if (authenticator.m_accessMethodType != BSI_AM_PIN)
                throw error(BSI_BAD_AUTH, "Unsupported access method type " + authenticator.m_accessMethodType);
            if (m_triesLeft == 0)
                throw error(BSI_PIN_BLOCKED, "The PIN is blocked");
            if (!Arrays.equals(fromHex(authenticator.m_authValue), m_pin))
            {
                m_triesLeft--;
                throw error(BSI_BAD_AUTH, "Wrong PIN, " + m_triesLeft + " tries left");
            }
            m_triesLeft = m_pinTries;
            connection.m_pinVerified = true;
        }
    }

    public void gscBsiUtilReleaseContext(int hCard, String aid) throws BSIException
    {
        Connection connection = connection(hCard);
        applet(aid);
        connection.m_pinVerified = false;
    }

    public void gscBsiUtilBeginTransaction(int hCard, boolean reset) throws BSIException
    {
        connection(hCard).m_inTransaction = true;
    }

    public void gscBsiUtilEndTransaction(int hCard) throws BSIException
    {
        Connection connection = connection(hCard);
        if (!connection.m_inTransaction)
            throw error(BSI_NOT_BEGUN, "No transaction was begun");
        connection.m_inTransaction = false;
    }

    public void gscXsiNotifySynchronizationStart(int hCard) throws BSIException
    {
        connection(hCard).m_inSynchronization = true;
    }

    public void gscXsiNotifySynchronizationEnd(int hCard) throws BSIException
    {
        Connection connection = connection(hCard);
        if (!connection.m_inSynchronization)
            throw error(BSI_NOT_BEGUN, "No synchronization was started");
        connection.m_inSynchronization = false;
    }

    // Sends an APDU, given as hex text, and returns the card's status word
    public byte[] gscBsiUtilPassthru(int hCard, byte[] apdu) throws BSIException
    {
        Connection connection = connection(hCard);
        byte[] command = fromHex(apdu);
        if (command.length < 4)
            throw error(BSI_BAD_PARAM, "An APDU has at least 4 bytes");

        // SELECT by AID: 00 A4 04 00 Lc AID
        if (command[1] == (byte) 0xA4 && command[2] == 0x04 && command.length > 5)
        {
            String aid = HexFormat.of().withUpperCase().formatHex(command, 5, command.length);
            boolean held = (command[4] & 0xFF) == command.length - 5 && holds(aid);
            return held ? new byte[] { (byte) 0x90, 0x00 } : new byte[] { 0x6A, (byte) 0x82 };
        }

        // VERIFY without data asks whether the PIN is verified
        if (command[1] == 0x20 && (command.length == 4 || command.length == 5 && command[4] == 0))
            return connection.m_pinVerified ? new byte[] { (byte) 0x90, 0x00 } : new byte[] { 0x63, (byte) (0xC0 | m_triesLeft) };

        // Any APDU other than these two answers 6D 00 in this stub, whereas the real library
        // passes every APDU to the card and returns the card's own response.
        return new byte[] { 0x6D, 0x00 };
    }

    public CryptoProperties gscBsiGetCryptoProperties(int hCard, String aid) throws BSIException
    {
        connection(hCard);
        pkiContainer(aid);
        return new CryptoProperties(m_keyLen, new CRYPTOacr(new BSIAcr(m_computeAcr)));
    }

    public ContainerProperties gscBsiGcGetContainerProperties(int hCard, String aid) throws BSIException
    {
        connection(hCard);
        gcContainer(aid);
        return new ContainerProperties(new GCacr(new BSIAcr(m_readTagListAcr), new BSIAcr(m_readValueAcr)));
    }

    public short[] gscBsiGcReadTagList(int hCard, String aid) throws BSIException
    {
        Connection connection = connection(hCard);
        gcContainer(aid);
        checkAcr(connection, m_readTagListAcr);

        short[] tags = new short[m_values.size()];
        int i = 0;
        for (short tag : m_values.keySet())
            tags[i++] = tag;
        return tags;
    }

    public byte[] gscBsiGcReadValue(int hCard, String aid, short tag) throws BSIException
    {
        Connection connection = connection(hCard);
        gcContainer(aid);
        checkAcr(connection, m_readValueAcr);

        byte[] value = m_values.get(tag);
        if (value == null)
            throw error(BSI_BAD_PARAM, "No tag " + tag + " in the container");
        return value.clone();
    }

    // The raw RSA private-key operation on a block of key length bytes, given as hex text
    public byte[] gscBsiPkiCompute(int hCard, String aid, short keyId, byte[] data) throws BSIException
    {
        Connection connection = connection(hCard);
        pkiContainer(aid);
        if (keyId != m_keyId)
            throw error(BSI_BAD_PARAM, "No key " + keyId + " in the container");
        checkAcr(connection, m_computeAcr);

        byte[] block = fromHex(data);
        if (block.length != m_keyLen)
            throw error(BSI_BAD_PARAM, "The block has " + block.length + " bytes, the key " + m_keyLen);

        try
        {
            Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
            rsa.init(Cipher.ENCRYPT_MODE, m_privateKey);
            return rsa.doFinal(block);
        }
        catch (GeneralSecurityException e)
        {
            throw error(BSI_BAD_PARAM, "The key refused the block: " + e.getMessage());
        }
    }

    private Connection connection(int hCard) throws BSIException
    {
        Connection connection = m_connections.get(hCard);
        if (connection == null)
            throw error(BSI_BAD_HANDLE, "Invalid card handle " + hCard);
        return connection;
    }

    private boolean holds(String aid)
    {
        String id = aid.toUpperCase();
        return id.equals(m_pinAid) || id.equals(m_gcAid) || id.equals(m_pkiAid);
    }

    private void applet(String aid) throws BSIException
    {
        if (!holds(aid))
            throw error(BSI_BAD_AID, "The card holds no applet " + aid);
    }

    private void gcContainer(String aid) throws BSIException
    {
        if (!aid.equalsIgnoreCase(m_gcAid))
            throw error(BSI_BAD_AID, "The card holds no generic container " + aid);
    }

    private void pkiContainer(String aid) throws BSIException
    {
        if (!aid.equalsIgnoreCase(m_pkiAid))
            throw error(BSI_BAD_AID, "The card holds no PKI container " + aid);
    }

    // 0 lets anyone in; 3, 5 and 6 need the PIN verified on the connection; the others refuse
    private void checkAcr(Connection connection, int acr) throws BSIException
    {
        boolean pinAcr = acr == 3 || acr == 5 || acr == 6;
        if (acr != 0 && !(pinAcr && connection.m_pinVerified))
            throw error(BSI_ACCESS_DENIED, pinAcr ? "The PIN is not verified" : "Access rule " + acr + " refuses");
    }

    private byte[] fromHex(byte[] text) throws BSIException
    {
        try
        {
            return HexFormat.of().parseHex(new String(text, StandardCharsets.US_ASCII));
        }
        catch (IllegalArgumentException e)
        {
            throw error(BSI_BAD_PARAM, "Not hex text: " + e.getMessage());
        }
    }

    private BSIException error(int code, String text)
    {
        m_lastError = text;
        return new BSIException(code);
    }
}

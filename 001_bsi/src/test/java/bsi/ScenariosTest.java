/*
 * JUnit tests that drive the BSI sample through SampleDriver against the card that GSCBSI
 * simulates. Each test gives a scenario, chosen by index, its dialog answers in order, then checks
 * the prompts shown and the log. The helper start optionally puts the sample on a card file with
 * changed settings, and close clears that setting so the next test gets the shipped card again.
 */
package bsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import ui.SampleDriver;

public class ScenariosTest
{
    /**
     * The tests expect the shipped card file to list this reader and hold this PIN, with the PIN,
     * generic container and PKI applets under these IDs; GSCBSI compares AIDs without regard to
     * case.
     */
    private static final String READER = "Stand-in Reader 0";
    private static final String PIN = "123456";
    private static final String PIN_AID = "A0000000000001";
    private static final String GC_AID = "A0000000000002";
    private static final String PKI_AID = "A0000000000003";

    private SampleDriver m_sample;

    @After
    public void close() throws Exception
    {
        m_sample.close();
        // GSCBSI loads the file that bsi.card names in place of the shipped one, so clearing the
        // property puts the next test without settings back on the shipped card.
        System.clearProperty("bsi.card");
    }

    // Starts the sample on the shipped card, or on a copy with the settings changed
    private void start(String... cardSettings) throws Exception
    {
        // Settings come as key and value pairs, as in unsupportedComputeAcrStopsBeforeThePin; a
        // test with none leaves bsi.card unset.
        if (cardSettings.length > 0)
            SampleDriver.useCard("bsi.card", "/bsi-card.properties", cardSettings);
        // The card settings go in before the sample starts, since GSCBSI reads bsi.card only in
        // its constructor.
        m_sample = SampleDriver.start(Scenarios::new);
    }

    @Test
    public void startListsTheScenariosAndShowsTheVersion() throws Exception
    {
        start();

        assertTrue(m_sample.title().endsWith("BSI API Java sample"));
        // The index that run takes follows this order: 0 signs data, 1 reads data items, 2 sends
        // APDUs.
        assertEquals(Arrays.asList("Data signature", "Data items read", "APDUs sending"), m_sample.scenarioNames());
        assertTrue(m_sample.log().contains("BSI API Java Sample\n"));
        // The quoted text is what GSCBSI.gscBsiUtilGetVersion returns.
        assertTrue(m_sample.prompts().get(0).contains("BSI API version 2.1 (\"2.1 (stand-in)\")"));
    }

    @Test
    public void dataSignatureSignsTheBlockWithTheCardKey() throws Exception
    {
        start();
        // The answers go to the prompts in the order asserted below: reader, PKI applet, PIN
        // applet, then PIN.
        String log = m_sample.run(0, READER, PKI_AID, PIN_AID, PIN);

        assertEquals(Arrays.asList("Select the reader", "Enter PKI Applet ID:", "Enter PIN Applet ID:", "Enter PIN:"),
                m_sample.prompts());
        // A key length of 128 bytes makes GSCBSI generate a 1024-bit key (128 × 8), and the
        // compute rule needs the PIN, so the PIN prompts follow.
        assertTrue(log.contains("RSA Key length   = 128\nPKICompute ACR     = BSI.BSI_ACR_PIN\n"));
        // the hex text of the block: 00 01, then FF
        assertTrue(log.contains("data to be signed (hex): 30 30 30 31 46 46 "));
        // ending with a zero byte and the digest info's bytes
        String blockEnd = "FF003020300C06082A864886F70D020505000410818C6E601A24F72750DA0F6C9B8EBE28";
        // The log shows the bytes of the block's hex text, so 30 30 30 31 46 46 are the characters
        // 0001FF, and the expected end is turned into bytes the same way before formatting. The
        // block fills the key length: 00 01, then 91 FF bytes, one zero byte and the 34 bytes of
        // the digest info, 2 + 91 + 1 + 34 = 128.
        assertTrue(log.contains(Helper.byteArrayToASCIIString(blockEnd.getBytes()) + "\n"));
        // a 1024-bit signature, 128 bytes
        assertTrue(Pattern.compile("Data signature succeeded.\nsignature \\(hex\\): ([0-9A-F]{2} ){127}[0-9A-F]{2}\n")
                .matcher(log).find());
        // Logout appears because this scenario logged in; compare
        // containerOpenToAllIsReadWithoutPin, whose log has no Logout line.
        assertTrue(log.contains("Logout succeeded\nDisconnected from reader\nEnd of Data Sign scenario.\n"));
    }

    @Test
    public void dataItemsReadListsEveryTagAndValue() throws Exception
    {
        start();
        // Answers: reader, generic container applet, PIN applet, then PIN.
        String log = m_sample.run(1, READER, GC_AID, PIN_AID, PIN);

        assertTrue(log.contains("Read Tag List ACR    = BSI_ACR_ALWAYS\nRead Tag Value ACR   = BSI.BSI_ACR_PIN\n"));
        // GSCBSI keeps the tags in a LinkedHashMap filled in the order of the card file's gc.tags,
        // so they are listed in that order, each value logged as hex of its bytes.
        assertTrue(log.contains("Login succeeded\nReading applet's tags ...\nFound 3 tags\nReading tag values:\n"
                + "tag # 0 = 257\nValue =4A 61 6E 65 20 44 6F 65\n"
                + "tag # 1 = 258\nValue =45 6E 67 69 6E 65 65 72 69 6E 67\n"
                + "tag # 2 = 259\nValue =32 30 33 31 2D 31 32 2D 33 31\n"
                + "Logout succeeded\nDisconnected from reader\nEnd of Read Data Items scenario.\n"));
    }

    @Test
    public void apdusSendingSelectsAndAsksThePinState() throws Exception
    {
        start();
        String log = m_sample.run(2, READER, PIN_AID);

        // The select APDU is 00 A4 04 00, then Lc 07 for the 7 bytes that the 14 hex digits of
        // PIN_AID make; GSCBSI answers 90 00 when Lc matches the data length and it holds the AID.
        // The next APDU is VERIFY with Lc 00, which asks the PIN state without giving a PIN. No
        // PIN was verified, so the answer is 63, then 0xC0 | tries left: 0xC0 | 3 = 0xC3.
        assertTrue(log.contains("Started BSI Notify Synchronization\nStarted BSI transaction\n"
                + "Send Select Applet APDU = 00A4040007" + PIN_AID + "\nSelect Applet APDU sent successfully\nResponse = 90 00\n"
                + "Send PIN Verified APDU=8020000000\nIsPINVerified APDU sent successfully\nResponse = 63 C3\n"
                + "Ended BSI transaction\nEnded BSI Notify Synchronization\nDisconnected from reader\n"
                + "End of Send APDUs scenario.\n"));
    }

    @Test
    public void selectOfAnAppletTheCardLacksIsRefused() throws Exception
    {
        start();
        // This AID has 14 digits, so Lc matches, but the card holds no applet under it, so the
        // select answer is 6A 82.
        String log = m_sample.run(2, READER, "A0000000000009");

        assertTrue(log.contains("Select Applet APDU sent successfully\nResponse = 6A 82\n"));

        // an AID of an odd number of digits makes no APDU, and the card is still released
        log = m_sample.run(2, READER, "A000000000001");
        assertTrue(log.endsWith("Ended BSI transaction\nEnded BSI Notify Synchronization\nDisconnected from reader\n"
                + "End of Send APDUs scenario.\n"));
    }

    @Test
    public void wrongPinAndCancelledDialogsEndTheScenario() throws Exception
    {
        start();

        // A wrong PIN costs one try, and GSCBSI's error text names what is left: 2 out of the 3
        // that the 63 C3 answer shows.
        String log = m_sample.run(0, READER, PKI_AID, PIN_AID, "654321");
        assertTrue(log.contains("Wrong PIN, 2 tries left\nDisconnected from reader\nEnd of Data Sign scenario.\n"));
        // No signing is attempted after the failed login.
        assertFalse(log.contains("signature (hex)"));

        // A null answer cancels that dialog, here the PKI AID prompt, so no further answers are
        // needed.
        log = m_sample.run(0, READER, null);
        assertTrue(log.endsWith("Operation (PKI AID) canceled\nDisconnected from reader\nEnd of Data Sign scenario.\n"));

        log = m_sample.run(1, READER, GC_AID, PIN_AID, null);
        assertTrue(log.endsWith("Operation (PIN) canceled\nDisconnected from reader\nEnd of Read Data Items scenario.\n"));

        // The cast makes the varargs call pass one null answer, cancelling the reader dialog,
        // rather than a null array; with no reader connected the log has no Disconnected line.
        log = m_sample.run(2, (String) null);
        assertTrue(log.endsWith("Try connecting to reader ...\nEnd of Send APDUs scenario.\n"));
    }

    @Test
    public void unsupportedComputeAcrStopsBeforeThePin() throws Exception
    {
        // Compute rule 1 is refused by GSCBSI's checkAcr and logged as BSI_ACR_NEVER, so the
        // sample stops before asking for the PIN applet or PIN.
        start("pki.acr.compute", "1");
        String log = m_sample.run(0, READER, PKI_AID);

        assertEquals(Arrays.asList("Select the reader", "Enter PKI Applet ID:"), m_sample.prompts());
        assertTrue(log.endsWith("PKICompute ACR     = BSI_ACR_NEVER\nUnsupported ACR for data signature\n"
                + "Disconnected from reader\nEnd of Data Sign scenario.\n"));
    }

    @Test
    public void containerOpenToAllIsReadWithoutPin() throws Exception
    {
        // Read value rule 0 lets anyone read, and the tag list rule is already BSI_ACR_ALWAYS, so
        // the sample asks for neither PIN applet nor PIN.
        start("gc.acr.readValue", "0");
        String log = m_sample.run(1, READER, GC_AID);

        assertEquals(Arrays.asList("Select the reader", "Enter GC Applet ID:"), m_sample.prompts());
        assertTrue(log.contains("Found 3 tags\n"));
        // No Login or Logout lines here: the log goes from the last value straight to
        // Disconnected.
        assertTrue(log.endsWith("Value =32 30 33 31 2D 31 32 2D 33 31\nDisconnected from reader\n"
                + "End of Read Data Items scenario.\n"));
    }
}

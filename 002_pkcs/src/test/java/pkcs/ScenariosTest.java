/*
 * JUnit tests that drive the PKCS#11 sample through SampleDriver against a simulated token read
 * from pkcs11-card.properties. Each test starts the sample, optionally on a card file with changed
 * settings, runs scenarios by index with their dialog answers in order, and checks the prompts and
 * log. The token's state, such as PIN tries and the OTP counter, carries from one run to the next
 * within a test, and close clears the card property so the next test starts on the shipped card.
 */
package pkcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import ui.SampleDriver;

public class ScenariosTest {
    /**
     * The names the shipped card is expected to offer: its reader, the certificate shown in the
     * selection dialog, and its user PIN.
     */
    private static final String READER = "Stand-in Reader 0";
    private static final String CERTIFICATE = "Signature certificate";
    private static final String PIN = "123456";

    private SampleDriver m_sample;

    @After
    public void close() throws Exception {
        // Cleared before close, so a close that throws still leaves the next test on the shipped
        // card.
        System.clearProperty("pkcs11.card");
        m_sample.close();
    }

    // Starts the sample on the shipped card, or on a copy with the settings changed
    private void start(String... cardSettings) throws Exception {
        // Settings come as key and value pairs, as in lockedPinUnlocksByChallenge.
        if (cardSettings.length > 0) {
            SampleDriver.useCard("pkcs11.card", "/pkcs11-card.properties", cardSettings);
        }
        m_sample = SampleDriver.start(Scenarios::new);
    }

    @Test
    public void startListsTheScenariosAndShowsTheVersion() throws Exception {
        start();

        assertTrue(m_sample.title().endsWith("PKCS API Java sample for IAIK"));
        // The index that run takes follows this order, 0 to 3.
        assertEquals(Arrays.asList("Data signature", "Login", "Secret key usage", "OTP generation"), m_sample.scenarioNames());
        assertTrue(m_sample.log().contains("PKCS#11 API Java Sample for IAIK\n"));
        assertTrue(m_sample.prompts().get(0).contains("PKCS #11 API version \"2.40\""));
    }

    @Test
    public void moduleThatCannotLoadIsReportedAndScenariosAbort() throws Exception {
        // Set directly rather than through useCard, to a path with no file, so the card cannot be
        // loaded.
        System.setProperty("pkcs11.card", "/nonexistent/pkcs11-card.properties");
        start();

        // The load failure is logged with the path, the version shows as null, and a scenario then
        // finds no reader with a card.
        assertTrue(m_sample.log().contains("Exception : /nonexistent/pkcs11-card.properties"));
        assertTrue(m_sample.prompts().get(0).contains("PKCS #11 API version \"null\""));
        assertTrue(m_sample.run(1).endsWith("No card reader with a card inserted was detected.\nLogin scenario aborted!\n"));
    }

    @Test
    public void dataSignatureSignsTwiceAndVerifies() throws Exception {
        start();
        String log = m_sample.run(0, READER, CERTIFICATE, PIN);

        assertEquals(Arrays.asList("Select the reader", "Select the certificate", "Enter PIN:"), m_sample.prompts());
        // Each signature is 128 bytes: 127 groups of two hex digits and a space, then two digits.
        String signature = "(([0-9A-F]{2} ){127}[0-9A-F]{2})\n";
        // The back-reference requires the second signature to equal the first, and the closing
        // anchor requires the completion line to end the log.
        assertTrue(Pattern.compile("Signed data:\n" + signature + "Signed data:\n\\1\nData signature scenario completed.\n$")
                .matcher(log).find());
    }

    @Test
    public void loginLogsInWithThePin() throws Exception {
        start();
        String log = m_sample.run(1, READER, PIN);

        // The PIN length range the token reports, 4 to 8, is logged before the login.
        assertTrue(log.endsWith("Min PIN length : 4\nMax PIN length : 8\nLogin successful.\nLogin scenario completed.\n"));
    }

    @Test
    public void secretKeyIsWrittenUsedAndDeleted() throws Exception {
        start();
        String log = m_sample.run(2, READER, PIN, PIN, PIN);

        // Four bytes go in and 8 bytes of cipher text come out; decrypting them gives the same 4
        // bytes back.
        assertTrue(Pattern.compile("Encrypted data:\n([0-9A-F]{2} ){7}[0-9A-F]{2}\nDecrypted data:\n01 02 03 04\n"
                + "Secret key usage scenario completed.\n$").matcher(log).find());
    }

    @Test
    public void otpGenerationGivesTheNextPasswordEachRun() throws Exception {
        start();

        // HOTP of the card's secret (that of RFC 4226's test vectors) at counters 0 and 1
        assertTrue(m_sample.run(3, READER, PIN).endsWith("Generated OTP:\n37 35 35 32 32 34\nOTP generation scenario completed.\n"));
        // The same run twice gives a different password because the token's counter advances
        // between runs within one test; each password is six bytes, the character codes of its
        // digits.
        assertTrue(m_sample.run(3, READER, PIN).endsWith("Generated OTP:\n32 38 37 30 38 32\nOTP generation scenario completed.\n"));
    }

    @Test
    public void wrongPinsLockThePinAndUnlockAsksForTheAnswer() throws Exception {
        start();

        // The token keeps its count of wrong PINs across runs: the first wrong PIN is refused as
        // incorrect, and by the third the answer is CKR_PIN_LOCKED.
        assertTrue(m_sample.run(1, READER, "000000").endsWith("C_Login failed with error CKR_PIN_INCORRECT\nLogin scenario aborted!\n"));
        m_sample.run(1, READER, "000000");
        assertTrue(m_sample.run(1, READER, "000000").endsWith("C_Login failed with error CKR_PIN_LOCKED\nLogin scenario aborted!\n"));

        // With the PIN locked, the sample asks for an unlock code and a new PIN twice, then
        // reports that unlocking needs a custom wrapper, so the login still fails as locked.
        String log = m_sample.run(1, READER, "1234-5678", "654321", "654321");
        assertEquals(Arrays.asList("Select the reader", "Enter the unlock code", "Enter new PIN", "Confirm new PIN"), m_sample.prompts());
        assertTrue(log.endsWith("Unsupported features. A custom wrapper is needed.\nC_Login failed with error CKR_PIN_LOCKED\n"
                + "Login scenario aborted!\n"));

        // an unlock code that is not hex ends the scenario before the new PIN
        m_sample.run(1, READER, "not hex");
        assertEquals(Arrays.asList("Select the reader", "Enter the unlock code"), m_sample.prompts());
    }

    @Test
    public void lockedPinUnlocksByChallenge() throws Exception {
        // Unlock type 2 replaces the unlock code with a response to a challenge, which is logged
        // as 8 bytes.
        start("pin.locked", "true", "unlock.type", "2");
        String log = m_sample.run(1, READER, "0A0B", "654321", "654321");

        assertEquals(Arrays.asList("Select the reader", "Enter the challenge response", "Enter new PIN", "Confirm new PIN"),
                m_sample.prompts());
        assertTrue(Pattern.compile("Challenge = ([0-9A-F]{2} ){7}[0-9A-F]{2}\nUnsupported features").matcher(log).find());
    }

    @Test
    public void pinDueForChangeRefusesAMismatchedConfirmation() throws Exception {
        start("pin.toBeChanged", "true");
        // With a PIN due for change, the sample asks for the current PIN, then the new one twice,
        // and stops when the two differ, here in the last digit.
        String log = m_sample.run(1, READER, PIN, "654321", "654322");

        assertEquals(Arrays.asList("Select the reader", "Enter your PIN", "Enter new PIN", "Confirm new PIN"), m_sample.prompts());
        assertTrue(log.endsWith("PINs do not match.\nLogin scenario aborted!\n"));
    }

    @Test
    public void keyThatNeedsThePinPerSignatureAsksForItEachTime() throws Exception {
        start("key.alwaysAuthenticate", "true");
        // One PIN for the login and one for each of the two signatures the scenario makes: three
        // PIN prompts in all.
        String log = m_sample.run(0, READER, CERTIFICATE, PIN, PIN, PIN);

        assertEquals(Arrays.asList("Select the reader", "Select the certificate", "Enter PIN:", "Enter PIN:", "Enter PIN:"),
                m_sample.prompts());
        assertTrue(log.endsWith("Data signature scenario completed.\n"));

        // The login PIN is right and the PIN for the first signature is wrong, which ends the
        // scenario.
        log = m_sample.run(0, READER, CERTIFICATE, PIN, "000000");
        assertTrue(log.endsWith("C_Login failed with error CKR_PIN_INCORRECT\nData signature scenario aborted!\n"));
    }

    @Test
    public void otpKeyThatRequiresAChallengeIsRefused() throws Exception {
        start("otp.challengeRequirement", "2");
        String log = m_sample.run(3, READER, PIN);

        // The sample refuses a key whose challenge requirement is 2 before generating anything.
        assertTrue(log.endsWith("Only synchronous OTP generation is supported by this sample.\nOTP generation scenario aborted!\n"));
    }

    @Test
    public void cancelledDialogsEndTheScenario() throws Exception {
        start();

        // The cast passes one null answer: here it cancels the PIN prompt, and in the next run it
        // cancels the reader selection right after the scenario starts.
        assertTrue(m_sample.run(1, READER, (String) null).endsWith("Operation canceled\nLogin scenario aborted!\n"));
        assertTrue(m_sample.run(0, (String) null).endsWith("Starting Data signature scenario...\nData signature scenario aborted!\n"));
    }
}

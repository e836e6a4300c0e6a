package pkcs;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ui.MainWindow;
import ui.ScenarioInterface;

public class Scenarios implements ScenarioInterface
{
	public static String hidProductName 	= "ActivClient";
	public static String hidCopyrightYear 	= "2019";
	
	private byte [] m_dataToSign; // data to be signed
	private byte [] m_signedData; // signed data
	private byte [] m_unlockCode;

	private PKCS11 m_pkcsInst;
	private String m_sPkcsSP			= "acpkcs211.dll";
	private String m_sPkcsWrapper		= "C:\\Program Files\\HID Global\\ActivClient\\pkcs11wrapper.dll";

	private byte [] m_dataToEncrypt = {0x01, 0x02, 0x03, 0x04};

	private long    m_sessionHandle;
	private long	m_unlockObjHandle;
    private long    m_privateKeyHandle;
    private long    m_publicKeyHandle;
    private long    m_secretKeyHandle;
    private long    m_otpKeyHandle;
    private final String m_secretKeyLabel = "label";

    private byte[]  m_encryptedData;
    private String [] m_readerList = null; // list of the reader(s) connected to the computer
    private String [] m_certList = null;// list of certificates, for the combo box
    private long [] m_slotsIDList = null; // list of slots on the card reader
    private long    m_selectedSlot = 0; // selected slot
    private long    m_selectedCertificate = 0;
    private long [] m_certHandleList = null;// list of certificate handles on the PKCS#11 compatible device, for the combo box
    private byte  [] m_selectedCertID = null;
    private boolean m_privateKeyIsPINAlways;
    private boolean m_cardCanBeUnblocked;

    private CK_TOKEN_INFO  m_tokenInfo = null;
    private CK_MECHANISM   m_mechanism = null;

    private MainWindow m_mainWindow;

    /* UTF-8 flag passed to the wrapper calls. */
    private boolean useUtf8 = true;

    /**
     * A failed UTF-8 encoding ends the process; a failed module load is only logged, leaving
     * m_pkcsInst null, so no version is read and no reader is listed.
     */
    public Scenarios() {
		try {
			// test data to be signed
            m_dataToSign = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.".getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			m_dataToSign = null;
			e.printStackTrace();
			System.exit(-1);
		}

    	m_mainWindow = new MainWindow(this, new String[] { "Data signature", "Login","Secret key usage", "OTP generation" }, "Example Corp PKCS API Java sample for IAIK");
    	m_mainWindow.print("------------------------------------------------------------------------------------");
		m_mainWindow.print("Example Corp PKCS#11 API Java Sample for IAIK");
		m_mainWindow.print("Copyright \u00a9 " + hidCopyrightYear + " Example Corp. All rights reserved.");
		m_mainWindow.print("------------------------------------------------------------------------------------");

		// create an instance of the iaik.pkcs.pkcs11.wrapper.PKCS11 class.
        try {
            m_pkcsInst = PKCS11Connector.connectToPKCS11Module(m_sPkcsSP, m_sPkcsWrapper);
            m_pkcsInst.C_Initialize(null, useUtf8);

        } catch (IOException e) {
            m_mainWindow.print("Exception : " + e.getMessage(), MainWindow.LogType.ScenarioError);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("Exception : " + e.getMessage(), MainWindow.LogType.ScenarioError);
        }

        // version stays null when the module did not load or C_GetInfo fails, and the message then
        // prints "null".
        String version = null;

        try {
            // Get PKCS#11 API version (major & minor)
            if (m_pkcsInst != null) {
                CK_INFO info = m_pkcsInst.C_GetInfo();
                version = Integer.toString(info.cryptokiVersion.major) + "." + Integer.toString(info.cryptokiVersion.minor);
            }

        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_GetInfo failed with error " + e.getMessage(), MainWindow.LogType.APIError);
        }

        String message;

		message = "This sample demonstrates how to use the PKCS #11 API version \""
                + version
                + "\" provided by "
                + hidProductName
                + " from a Java program.\n"
                + "It implements following scenarios:\n"
                + "        -    How to use a signature key to sign some data.\n"
                + "        -    How to login to the card.\n"
                + "        -    How to write a secret key on the card, use it to encrypt or decrypt some data and then delete it.\n"
                + "        -    How to generate an OTP.\n";

		m_mainWindow.showMessageDialog(message);
	}

    /**
     * The login scenario:
	 * - Get the token PIN properties.
	 * - If the PIN is locked, look for a PIN unlock object. If one exists, get the unlock code and unblock the card.
	 * - Otherwise, if the PIN must be changed, ask for the current and the new PIN.
	 * - Otherwise, log the user in.
	 */
    public void loginScenario() {
        /* Step 0. Initialize the scenario. */
        m_mainWindow.print("Starting login scenario...", MainWindow.LogType.ScenarioBoundary);

        // On a failed preamble or openSession no session exists, so postamble is told neither to
        // close a session nor to log out.
        if (!preamble() || !openSession(false)) {
            postamble(false, false);
            m_mainWindow.print("Login scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        /* Step 1. Get token PIN properties. */
        if (!getPINProperties()) {
            // Past this point a session is open, so every abort path closes it; logout is
            // requested only where a login has happened.
            postamble(true, false);
            m_mainWindow.print("Login scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 2. Check whether the token is locked or not (CKF_USER_PIN_LOCKED).
        if ((m_tokenInfo.flags & 0x40000L) == 0x40000L) {
            /* 2.1 Token is locked, get unlock properties. */
            if (!isCardCanBeUnblocked()) {
                postamble(true, false);
                m_mainWindow.print("Login scenario aborted!", MainWindow.LogType.ScenarioBoundary);

                return;
            }

            /* 2.2 Card can be unlocked. */
            if (m_cardCanBeUnblocked) {
                /* 2.2.1 Request the user to enter the unlock code. */
                if (!getUnlockCode()) {
                    postamble(true, false);
                    m_mainWindow.print("Login scenario aborted!", MainWindow.LogType.ScenarioBoundary);

                    return;
                }

                /* 2.2.2 Unlock the PIN. */
                if (!unblockCard()) {
                    postamble(true, false);
                    m_mainWindow.print("Login scenario aborted!", MainWindow.LogType.ScenarioBoundary);

                    return;
                }
            }
        } else {
            // Step 3. Check whether the token requires a PIN change or not (CKF_USER_PIN_TO_BE_CHANGED).
            if ((m_tokenInfo.flags & 0x80000L) == 0x80000L) {
                /* 3.1 Change User PIN. */
                if (!changePIN()) {
                    postamble(true, false);
                    m_mainWindow.print("Login scenario aborted!", MainWindow.LogType.ScenarioBoundary);

                    return;
                }
            } else { // Step 4. Login to the slot with provided PIN.

                // Login runs only when the PIN is neither locked nor due for a change; the other
                // two branches end without this plain login.
                if (!logIntoCardApplication(false)) {
                    postamble(true, false);
                    m_mainWindow.print("Login scenario aborted!", MainWindow.LogType.ScenarioBoundary);

                    return;
                } else {
                    m_mainWindow.print("Login successful.", MainWindow.LogType.ScenarioInfo);
                }
            }
        }

        /* Step 5. Logout from the token and close session. */
        postamble(true, true);

        m_mainWindow.print("Login scenario completed.", MainWindow.LogType.ScenarioBoundary);
    }

    public void dataSignatureScenario() {
        // Step 0. Initialize the scenario.
        m_mainWindow.print("Starting Data signature scenario...", MainWindow.LogType.ScenarioBoundary);

        if (!preamble() || !openSession(false)) {
            postamble(false, false);
            m_mainWindow.print("Data signature scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 1. Read current certificate(key pair).
        if (!getSelectedCertificate() || !getCertificateID() || !logIntoCardApplication(false)) {
            postamble(true, false);
            m_mainWindow.print("Data signature scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 2. Find signature pair object for selected certificate.
        if (!findPrivateKey() || !signData()) {
            // Login succeeded by now, so the abort path also logs out before closing the session.
            postamble(true, true);
            m_mainWindow.print("Data signature scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 3. Find corresponding public key object and check provided data signature.
        if (!findPublicKey() || !verifySignature()) {
            postamble(true, true);
            m_mainWindow.print("Data signature scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 4. Disconnect from card.
        postamble(true, true);

        m_mainWindow.print("Data signature scenario completed.", MainWindow.LogType.ScenarioBoundary);
    }

    public void otpGenerationScenario() {
        // Step 0. Initialize the scenario.
        m_mainWindow.print("Starting OTP generation scenario...", MainWindow.LogType.ScenarioBoundary);

        if(!preamble() || !openSession(false)) {
            postamble(false, false);
            m_mainWindow.print("OTP generation scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 1. Login to card application.
        if (!logIntoCardApplication(false)) {
            postamble(true, false);
            m_mainWindow.print("OTP generation scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 2. Find generated OTP key object.
        if (!findOTPKey() || !checkOTPGenerationType() || !getOTP()) {
            postamble(true, true);
            m_mainWindow.print("OTP generation scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 3. Disconnect from card.
        postamble(true, true);

        m_mainWindow.print("OTP generation scenario completed.", MainWindow.LogType.ScenarioBoundary);
    }

    public void secretKeyUsageScenario() {
        // Step 0. Initialize the scenario.
		m_mainWindow.print("Starting Secret key usage scenario...", MainWindow.LogType.ScenarioBoundary);

        // The session is opened read-write because createObject writes a token object and
        // destroyObject removes it.
        if (!preamble() || !openSession(true)) {
            postamble(false, false);
            m_mainWindow.print("Secret key usage scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 1. Create secret key object in card memory.
        if (!createObject() || !logIntoCardApplication(false)) {
            postamble(true, false);
            m_mainWindow.print("Secret key usage scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 2.Encrypt data using created secret key.
        if (!findSecretKey() || !encrypt() || !decrypt() || !logoutOfCardApplication()) {
            postamble(true, true);
            m_mainWindow.print("Secret key usage scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        // Step 3. Remove secret key object from card memory.
        if (!logIntoCardApplication(false)) {
            postamble(true, false);
            m_mainWindow.print("Secret key usage scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        if (!destroyObject()) {
            postamble(true, true);
            m_mainWindow.print("Secret key usage scenario aborted!", MainWindow.LogType.ScenarioBoundary);

            return;
        }

        //Step 4. Disconnect from card.
        postamble(true, true);

        m_mainWindow.print("Secret key usage scenario completed.", MainWindow.LogType.ScenarioBoundary);
	}



    /**
     * Logout is attempted before the session closes, because C_Logout needs a live session handle.
     */
    public void postamble(boolean disconnectAfter, boolean logoutAfter) {
        // Step 1. Logout if we logged in
        if (logoutAfter) {
            logoutOfCardApplication();
        }

        // Step 2. Disconnect from card if we connected
        if (disconnectAfter) {
            disconnect();
        }
    }

    public boolean getPINProperties() {
        // Step 1. Get PIN properties of the token.
        try {
            m_tokenInfo = m_pkcsInst.C_GetTokenInfo(m_selectedSlot);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_GetTokenInfo failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        m_mainWindow.print("Min PIN length : " + m_tokenInfo.ulMinPinLen);
        m_mainWindow.print("Max PIN length : " + m_tokenInfo.ulMaxPinLen);

        return true;
    }

    /**
     * m_cardCanBeUnblocked is set anew on each search, true only when this run finds an unlock
     * object.
     */
    public boolean isCardCanBeUnblocked() {
        long[] newObjHandle;

        // Step 1. Create an attribute template to restrain the FindObject command to return only the PIN unlock key.
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[1];

        template[0]     = new CK_ATTRIBUTE();
        template[0].type    = 0L; // CKA_CLASS
        template[0].pValue  = 2147485706L; // vendor-specific PIN unlock object class

        // Step 2. Find all PIN unlock object corresponding to the attribute template.
        try {
            m_pkcsInst.C_FindObjectsInit(m_sessionHandle, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        try {
            // Only the first matching object is requested, so one unlock object is enough and any
            // others are ignored.
            newObjHandle = m_pkcsInst.C_FindObjects(m_sessionHandle, 1);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjects failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        // When nothing matches, the method still returns true; the caller reads
        // m_cardCanBeUnblocked to tell the cases apart.
        m_cardCanBeUnblocked = false;
        if (newObjHandle.length > 0) {
            m_unlockObjHandle = newObjHandle[0];
            m_cardCanBeUnblocked = true;
        }

        // Step 3. End the search.
        try {
            m_pkcsInst.C_FindObjectsFinal(m_sessionHandle);
        }
        catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsFinal failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }
        return true;
    }

    /**
     * The unlock object handle must already be set by isCardCanBeUnblocked, since both attribute
     * reads here use it.
     */
    public boolean getUnlockCode() {
        // Options for the unlock technique.
        final byte BY_ANSWER     = 0; // unlock by answer, a code is required to unlock the card.
        final byte BY_CHALLENGE  = 2; // unlock by challenge, a challenge generated in the card have to be processed.

        byte[] challengeData;
        String response;
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[1];

        // Step 1. Get back the challenge requirement value of the unlock key object.
        template[0]     		= new CK_ATTRIBUTE();
        template[0].type    	= 2147484480L;

        try {
            m_pkcsInst.C_GetAttributeValue(m_sessionHandle, m_unlockObjHandle, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_GetAttributeValue failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        // Step 2. Depending on challenge requirement following steps shall be executed:
        // BY_ANSWER:
        //     -ask user for an unlock code.
        // BY_CHALLENGE:
        //     -obtain challenge.
        //     -display challenge to the user.
        //     -ask user for a response to the challenge.
        //     -prepare mechanism which will be used for response production.
        switch(((byte[])template[0].pValue)[0])
        {
            case BY_ANSWER:
                // Ask user for unlock code
                response = m_mainWindow.showPINDialog("Enter the unlock code");

                if (response == null) {
                    m_mainWindow.print("Operation canceled");

                    return false;
                }

                // Vendor-specific answer response mechanism
                m_mechanism                         = new CK_MECHANISM();
                m_mechanism.mechanism               = 2147485697L;
                break;

            case BY_CHALLENGE:
                // Obtain the challenge
                template[0].type = 2147484481L;

                try {
                    m_pkcsInst.C_GetAttributeValue(m_sessionHandle, m_unlockObjHandle, template, useUtf8);
                } catch (PKCS11Exception e) {
                    m_mainWindow.print("C_GetAttributeValue failed with error " + e.getMessage(), MainWindow.LogType.APIError);

                    return false;
                }

            challengeData = (byte[]) template[0].pValue;

                // Display challenge to the user
                m_mainWindow.print("Challenge = " + Helper.byteArrayToASCIIString(challengeData));

                // Ask user for the response
                response = m_mainWindow.showPINDialog("Enter the challenge response");

                if (response == null) {
                    m_mainWindow.print("Operation canceled");

                    return false;
                }

                // Vendor-specific challenge response mechanism
                m_mechanism                         = new CK_MECHANISM();
                m_mechanism.mechanism               = 2147485698L;

                break;

            default:
                m_mainWindow.print("Unknown Challenge Requirement value.", MainWindow.LogType.ScenarioError);

                return false;
        }

        // Step 3. Convert response or unlock code to internal binary representation.
        m_unlockCode = Helper.convAsciiHexToBin(response.replace("-", ""));

        if (m_unlockCode == null) {
            return false;
        }
        return true;
    }

    /**
     * The confirmation is compared with equals on the first entry, so a cancelled confirmation
     * (null) counts as a mismatch and not as a crash.
     */
    public boolean unblockCard() {
        String newPIN;

        // Step 1. Have user enter the new PIN
        newPIN		= m_mainWindow.showPINDialog("Enter new PIN");

        if (newPIN == null) {
            m_mainWindow.print("Operation canceled");

            return false;
        }

        String forVerification = m_mainWindow.showPINDialog("Confirm new PIN");

        if (!newPIN.equals(forVerification)) {
            m_mainWindow.print("PINs do not match.", MainWindow.LogType.ScenarioError);

            return false;
        }

        // Unblocking itself is not available through this wrapper; the user is logged in with the new PIN.
        m_mainWindow.print("Unsupported features. A custom wrapper is needed.", MainWindow.LogType.ScenarioError);

        try {
            // This logs in as the normal user with the new PIN; nothing here changes the PIN on
            // the card.
            m_pkcsInst.C_Login(m_sessionHandle, 1L, newPIN.toCharArray(), useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_Login failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        return true;
    }

    /**
     * The current PIN is asked for but its value is dropped, and a matching new PIN only returns
     * true; nothing is sent to the token here.
     */
    public boolean changePIN() {
        String newPIN;

        // Step 1. Have user enter current PIN.
        m_mainWindow.showPINDialog("Enter your PIN");

        // Step 2. Have user enter new PIN.
        newPIN		= m_mainWindow.showPINDialog("Enter new PIN");

        if (newPIN == null) {
            m_mainWindow.print("Operation canceled");

            return false;
        }

        String forVerification = m_mainWindow.showPINDialog("Confirm new PIN");

        if (!newPIN.equals(forVerification)) {
            m_mainWindow.print("PINs do not match.", MainWindow.LogType.ScenarioError);

            return false;
        }

        return true;
    }

    /**
     * m_readerList and m_slotsIDList are filled together by listReaders, so the index chosen in
     * the dialog is also a valid index into the slot IDs.
     */
    public boolean preamble() {
        // Step 1. List reader(s).
        listReaders();

        // A failed listing leaves m_readerList null.
        if (m_readerList == null || m_readerList.length == 0) {
            m_mainWindow.print("No card reader with a card inserted was detected.", MainWindow.LogType.ScenarioInfo);

            return false;
        }

        // Step 2. Select a specific reader.
        int selectedSlot = m_mainWindow.showSelectionDialog("Select the reader", m_readerList);

        // The selection dialog returns -1 when the user makes no choice.
        if (selectedSlot == -1) {
            return false;
        }

        m_selectedSlot = m_slotsIDList[selectedSlot];
        return true;
    }

    /**
     * Matching on CKA_ID with the certificate ID pairs the key with the selected certificate;
     * m_selectedCertID must be set first by getCertificateID.
     */
    public boolean findPrivateKey() {
        long [] objHandleList;
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[4];

        // Step 1. Set template parameters (token, private, private key class and corresponding certificate ID).
        template[0]     		= new CK_ATTRIBUTE();
        template[0].type    	= 1L; // CKA_TOKEN
        template[0].pValue  	= new Boolean(true);

        template[1]     		= new CK_ATTRIBUTE();
        template[1].type    	= 2L; // CKA_PRIVATE
        template[1].pValue  	= new Boolean(true);

        template[2]     		= new CK_ATTRIBUTE();
        template[2].type    	= 0L; // CKA_CLASS
        template[2].pValue  	= 3L; // CKO_PRIVATE_KEY

        template[3]     		= new CK_ATTRIBUTE();
        template[3].type    	= 258L; // CKA_ID
        template[3].pValue  	= m_selectedCertID;

        // Step 2. Find the signature pair object corresponding to the template.
        try {
            m_pkcsInst.C_FindObjectsInit(m_sessionHandle, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        try {
            objHandleList = m_pkcsInst.C_FindObjects(m_sessionHandle, 1);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjects failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        // Returning here skips C_FindObjectsFinal, so the find operation stays open on the session
        // until it is closed.
        if (objHandleList.length == 0) {
            m_mainWindow.print("Private key not found.", MainWindow.LogType.ScenarioError);

            return false;
        }

        m_privateKeyHandle = objHandleList[0];

        // Step 3. Stop searching.
        try {
            m_pkcsInst.C_FindObjectsFinal(m_sessionHandle);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsFinal failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }
        return true;
    }

    /**
     * Only the label is matched, so any object on the token with this label is found, and the
     * first match is used.
     */
    public boolean findSecretKey() {
        long [] objHandleList;
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[1];

        // Step 1. Set template parameter (with label).
        template[0]     		= new CK_ATTRIBUTE();
        template[0].type    	= 3L; // CKA_LABEL
        template[0].pValue  	= m_secretKeyLabel;

        // Step 2. Find the secret key object corresponding to the template.
        try {
            m_pkcsInst.C_FindObjectsInit(m_sessionHandle, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        try {
            objHandleList = m_pkcsInst.C_FindObjects(m_sessionHandle, 1);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjects failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        if (objHandleList.length == 0) {
            m_mainWindow.print("Secret key not found.", MainWindow.LogType.ScenarioError);

            return false;
        }

        m_secretKeyHandle = objHandleList[0];

        // Step 3. Stop searching.
        try {
            m_pkcsInst.C_FindObjectsFinal(m_sessionHandle);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsFinal failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }
        return true;
    }

    public boolean checkOTPGenerationType() {
        final byte CKP_SYNCHRO = 0x00;

        // Step 1. Get back the OTP generation type attribute of the OTP key object.
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[1];
        template[0]     		= new CK_ATTRIBUTE();
        template[0].type    	= 548L;

        try {
            m_pkcsInst.C_GetAttributeValue(m_sessionHandle, m_otpKeyHandle, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_GetAttributeValue failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        // Step 2. Only synchronous generation is supported by this sample application.
        if(((byte[])template[0].pValue)[0] != CKP_SYNCHRO) {
            m_mainWindow.print("Only synchronous OTP generation is supported by this sample.", MainWindow.LogType.ScenarioError);

            return false;
        }
        return true;
    }

    public boolean findPublicKey() {
        long [] objHandleList;
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[4];

        // Step 1. Set template parameters (token, allow verify, public key class and pair ID).
        template[0]     		= new CK_ATTRIBUTE();
        template[0].type    	= 1L; // CKA_TOKEN
        template[0].pValue  	= new Boolean(true);

        template[1]     		= new CK_ATTRIBUTE();
        template[1].type    	= 266L; // CKA_VERIFY
        template[1].pValue  	= new Boolean(true);

        template[2]     		= new CK_ATTRIBUTE();
        template[2].type    	= 0L; // CKA_CLASS
        template[2].pValue  	= 2L; // CKO_PUBLIC_KEY

        template[3]     		= new CK_ATTRIBUTE();
        template[3].type    	= 258L; // CKA_ID
        template[3].pValue  	= m_selectedCertID;

        // Step 2. Find the signature pair object corresponding to the template.
        try {
            m_pkcsInst.C_FindObjectsInit(m_sessionHandle, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        try {
            objHandleList = m_pkcsInst.C_FindObjects(m_sessionHandle, 1);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjects failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        if (objHandleList.length == 0) {
            m_mainWindow.print("Public key not found.", MainWindow.LogType.ScenarioError);

            return false;
        }

        m_publicKeyHandle = objHandleList[0];

        // Step 3. Stop searching.
        try {
            m_pkcsInst.C_FindObjectsFinal(m_sessionHandle);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsFinal failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }
        return true;
    }

    public boolean findOTPKey() {
        // Step 1. Find all OTP object corresponding to the template (CKA_CLASS = CKO_OTP_KEY).
        long [] newOTPKeyHandle;
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[2];
        template[0]     		= new CK_ATTRIBUTE();
        template[0].type    	= 0L; // CKA_CLASS
        // This value is boxed as an Integer, not a Long like the other class values, so its
        // encoding depends on how the wrapper converts Integer.
        template[0].pValue  	= 8; // CKO_OTP_KEY

        template[1]             = new CK_ATTRIBUTE();
        template[1].type        = 1L; // CKA_TOKEN
        template[1].pValue      = new Boolean(true);

        try {
            m_pkcsInst.C_FindObjectsInit(m_sessionHandle, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        try {
            newOTPKeyHandle = m_pkcsInst.C_FindObjects(m_sessionHandle, 1);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjects failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }

        if (newOTPKeyHandle.length == 0) {
            m_mainWindow.print("No OTP objects were found on the card.", MainWindow.LogType.ScenarioError);

            return false;
        }

        m_otpKeyHandle = newOTPKeyHandle[0];

        // Step 2. Search ends.
        try {
            m_pkcsInst.C_FindObjectsFinal(m_sessionHandle);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsFinal failed with error " + e.getMessage(), MainWindow.LogType.APIError);

            return false;
        }
        return true;
    }

    /**
     * Encrypt and decrypt must use the same mechanism and the same IV, or the round-trip check in
     * decrypt fails.
     */
    public boolean encrypt() {
        CK_MECHANISM mechanism = new CK_MECHANISM();
        // Use dummy IV for sample
        byte[] dummyIV = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        mechanism.mechanism 					= 310L; // CKM_DES3_CBC_PAD
        mechanism.pParameter 					= dummyIV;

        // Step 1. Initialize encrypt session.
        try {
            m_pkcsInst.C_EncryptInit(m_sessionHandle, mechanism, m_secretKeyHandle, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_EncryptInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // Step 2. Encrypt data.
        try {
            // With a padding CBC mechanism the 4 input bytes come back padded to one 8-byte DES
            // block, so m_encryptedData is 8 bytes long.
            m_encryptedData = m_pkcsInst.C_Encrypt(m_sessionHandle, m_dataToEncrypt);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_Encrypt failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // Displays encrypted data.
        m_mainWindow.print("Encrypted data:", MainWindow.LogType.ScenarioInfo);

        m_mainWindow.print(Helper.byteArrayToASCIIString(m_encryptedData), MainWindow.LogType.APIInfo);

        return true;
    }

    public boolean decrypt() {
        CK_MECHANISM mechanism = new CK_MECHANISM();
        // Use dummy IV for sample
        byte[] dummyIV = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        mechanism.mechanism 					= 310L; // CKM_DES3_CBC_PAD
        mechanism.pParameter 					= dummyIV;
        byte[] decryptedData;

        // Step 1. Initialize decrypt session.
        try {
            m_pkcsInst.C_DecryptInit(m_sessionHandle, mechanism, m_secretKeyHandle, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_DecryptInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // Step 2. Decrypt data.
        try {
            decryptedData = m_pkcsInst.C_Decrypt(m_sessionHandle, m_encryptedData);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_Decrypt failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // Displays decrypted data.
        m_mainWindow.print("Decrypted data:", MainWindow.LogType.ScenarioInfo);

        m_mainWindow.print(Helper.byteArrayToASCIIString(decryptedData), MainWindow.LogType.APIInfo);

        // The result must match the 4-byte plaintext exactly, which shows the padding was removed
        // and the key is the same one.
        if (!Helper.compareArrays(decryptedData, m_dataToEncrypt)) {
            m_mainWindow.print("Decrypted data and initial data are not equal!", MainWindow.LogType.ScenarioError);
            return false;
        }
        return true;
    }

    public boolean getSelectedCertificate() {
        // Step 1. Get the list of certificates.
        if (!listCertificates()) {
            return false;
        }

        if (m_certList == null || m_certList.length == 0) {
            m_mainWindow.print("No certificate found on the card."); // the list might be empty
            return false;
        }

        // Step 2. Choose certificate
        int selectedCertificate = m_mainWindow.showSelectionDialog("Select the certificate", m_certList);

        if (selectedCertificate == -1) {
            return false;
        }

        // m_certHandleList and m_certList share indexes, which are filled in the same loop in
        // listCertificates.
        m_selectedCertificate = m_certHandleList[selectedCertificate];

        return true;
    }

    public boolean createObject() {
        // Step 1. Logon to the slot with the user PIN.
        if (!logIntoCardApplication(false)) {
            return false;
        }

        // 24 bytes are three 8-byte DES keys, the length a DES3 key needs; CKA_VALUE_LEN below is
        // set from this same length.
        byte[] keyData = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28};
        // Step 2. Build the secret key template.
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[8];
        template[0]     		= new CK_ATTRIBUTE();
        template[0].type    	= 1L; // CKA_TOKEN
        template[0].pValue		= new Boolean(true);

        template[1]     		= new CK_ATTRIBUTE();
        template[1].type    	= 2L; // CKA_PRIVATE
        template[1].pValue 		= new Boolean(true);

        template[2]     		= new CK_ATTRIBUTE();
        template[2].type    	= 0L; // CKA_CLASS
        template[2].pValue  	= 4L; // CKO_SECRET_KEY

        template[3]     		= new CK_ATTRIBUTE();
        template[3].type    	= 3L; // CKA_LABEL
        template[3].pValue  	= m_secretKeyLabel;

        template[4]     		= new CK_ATTRIBUTE();
        template[4].type    	= 256L; // CKA_KEY_TYPE
        template[4].pValue  	= 21L; // CKK_DES3

        template[5]     		= new CK_ATTRIBUTE();
        template[5].type    	= 262L;
        template[5].pValue  	= (byte)0x01;// TRUE

        template[6]     		= new CK_ATTRIBUTE();
        template[6].type    	= 17L; // CKA_VALUE
        template[6].pValue  	= keyData;

        template[7]             = new CK_ATTRIBUTE();
        template[7].type        = 353L; // CKA_VALUE_LEN
        template[7].pValue      = keyData.length;

        // Step 3. Create the DES3 secret key in card memory.
        try {
            m_secretKeyHandle = m_pkcsInst.C_CreateObject(m_sessionHandle, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_CreateObject failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // Step 4. Logout of the slot.
        if (!logoutOfCardApplication()) {
            return false;
        }

        return true;
    }

    public boolean destroyObject() {
        // Step 1. Destroy key object in card memory.
        try {
            m_pkcsInst.C_DestroyObject(m_sessionHandle, m_secretKeyHandle);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_DestroyObject failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        return true;
    }

    public boolean getCertificateID() {
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[1];
        template[0]     		= new CK_ATTRIBUTE();
        template[0].type    	= 258L; // CKA_ID

        try {
            m_pkcsInst.C_GetAttributeValue(m_sessionHandle, m_selectedCertificate, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_GetAttributeValue failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // The ID is kept as raw bytes and used as is as the CKA_ID value in both key searches.
        m_selectedCertID = (byte[]) template[0].pValue;
        return true;
    }

    public boolean getOTP() {
        CK_MECHANISM mechanism = new CK_MECHANISM();
        mechanism.mechanism 					= 672L;

        // Step 1. Initialize signature session.
        try {
            m_pkcsInst.C_SignInit(m_sessionHandle, mechanism, m_otpKeyHandle, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_SignInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // Step 2. Generate the OTP.
        byte[] dataBuffer;

        try {
            // No input data is passed: the OTP is produced from the key state alone, so a failure
            // is reported by the exception.
            dataBuffer = m_pkcsInst.C_Sign(m_sessionHandle, null);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_Sign failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        m_mainWindow.print("Generated OTP:");
        m_mainWindow.print(Helper.byteArrayToASCIIString(dataBuffer), MainWindow.LogType.APIInfo);

        return true;
    }

    public void listReaders() {
        // No module is loaded, so there is no reader to list.
        if (m_pkcsInst == null) {
            return;
        }

        try {
            // Passing true lists only slots with a token present, so readers without a card are
            // never offered.
            m_slotsIDList = m_pkcsInst.C_GetSlotList(true); // list the reader(s) with a card present

            m_readerList = new String [m_slotsIDList.length];
            for (int i = 0; i < m_slotsIDList.length; ++i) {
                CK_SLOT_INFO info = m_pkcsInst.C_GetSlotInfo(m_slotsIDList[i]);
                // The slot description is a fixed-width field, so the string may carry trailing
                // padding.
                m_readerList[i] = new String(info.slotDescription);
            }
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_GetSlotInfo failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            m_readerList = null;
        }
    }

    public boolean openSession(boolean rw){
        long flags;

        if (rw) {
            // Example: 6 is 4 | 2, that is the serial flag plus the read-write flag; the serial
            // flag is set in both cases.
            flags = 6L; // CKF_SERIAL_SESSION | CKF_RW_SESSION
        } else {
            flags = 4L; // CKF_SERIAL_SESSION
        }

        // Open a session to the token.
        try {
            m_sessionHandle = m_pkcsInst.C_OpenSession(m_selectedSlot, flags, null, null);
            return true;
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_OpenSession failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }
    }

    public boolean logoutOfCardApplication() {
        // Logout from the reader, we'll be able to authenticate again.
        try {
            m_pkcsInst.C_Logout(m_sessionHandle);
            return true;
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_Logout failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }
    }

    /**
     * A failure to close is only printed to the console, so the scenario still reports success.
     */
    public void disconnect() {
        try {
            m_pkcsInst.C_CloseSession(m_sessionHandle);
        } catch (PKCS11Exception e) {
            e.printStackTrace();
        }
    }

    public boolean signData() {
        CK_MECHANISM mechanism = new CK_MECHANISM();
        mechanism.mechanism 					= 5L; // CKM_MD5_RSA_PKCS

        //Get CKA_ALWAYS_AUTHENTICATE attribute value
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[1];
        template[0]     		= new CK_ATTRIBUTE();
        template[0].type    	= 514L; // CKA_ALWAYS_AUTHENTICATE

        try {
            m_pkcsInst.C_GetAttributeValue(m_sessionHandle, m_privateKeyHandle, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_GetAttributeValue failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // This unboxing throws if the token returns no Boolean for the attribute, so the cast
        // relies on the wrapper mapping CKA_ALWAYS_AUTHENTICATE to a Boolean.
        m_privateKeyIsPINAlways = (Boolean)template[0].pValue;

        // The loop signs twice with the same key; when the key needs a PIN per signature, the PIN
        // is asked on each pass and every pass overwrites m_signedData, so only the last signature
        // reaches verifySignature.
        for(int i = 0; i < 2; ++i)
        {
            // Initialize signature session.
            try {
                m_pkcsInst.C_SignInit(m_sessionHandle, mechanism, m_privateKeyHandle, useUtf8);
            } catch (PKCS11Exception e) {
                m_mainWindow.print("C_SignInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);
                return false;
            }

            if(m_privateKeyIsPINAlways) {
                // The context-specific login has to come after C_SignInit and before C_Sign,
                // because it authorizes only the operation that was just initialized.
                if (!logIntoCardApplication(true)) {
                    return false;
                }
            }

            // Sign the data. The signature is computed on the card.
            try {
                m_signedData = m_pkcsInst.C_Sign(m_sessionHandle, m_dataToSign);
            } catch (PKCS11Exception e) {
                m_mainWindow.print("C_Sign failed with error " + e.getMessage(), MainWindow.LogType.APIError);
                return false;
            }

            m_mainWindow.print("Signed data:");
            m_mainWindow.print(Helper.byteArrayToASCIIString(m_signedData), MainWindow.LogType.APIInfo);
        }

        return true;
    }

    public boolean listCertificates() {
        // Fill list with all certificates present on the token.

        // Step 1. Initialize certificate find.
        CK_ATTRIBUTE [] template = new CK_ATTRIBUTE[3];
        template[0]     		= new CK_ATTRIBUTE();
        template[0].type    	= 0L; // CKA_CLASS
        template[0].pValue  	= 1L; // CKO_CERTIFICATE

        template[1]     		= new CK_ATTRIBUTE();
        template[1].type    	= 1L; // CKA_TOKEN
        template[1].pValue		= new Boolean(true);

        template[2]     		= new CK_ATTRIBUTE();
        template[2].type    	= 135L;
        template[2].pValue  	= 1;

        try {
            m_pkcsInst.C_FindObjectsInit(m_sessionHandle, template, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // Step 2. Find certificates.
        try {
            // At most 100 certificate handles are fetched in one call; any beyond that are not
            // listed.
            m_certHandleList = m_pkcsInst.C_FindObjects(m_sessionHandle, 100);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjects failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        m_certList = new String [m_certHandleList.length];

        // Step 3. Get certificates label.
        CK_ATTRIBUTE [] templateLabel = new CK_ATTRIBUTE[1];
        templateLabel[0]     		= new CK_ATTRIBUTE();
        templateLabel[0].type    	= 3L; // CKA_LABEL

        try {
            for(int i = 0; i < m_certHandleList.length; ++i) {
                m_pkcsInst.C_GetAttributeValue(m_sessionHandle, m_certHandleList[i], templateLabel, useUtf8);
                // The label comes back as a char array and is used as the combo-box text, in the
                // same order as the handles.
                m_certList[i] = new String((char[]) templateLabel[0].pValue);
            }
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_GetAttributeValue failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // Step 4. Stop searching.
        try {
            m_pkcsInst.C_FindObjectsFinal(m_sessionHandle);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_FindObjectsFinal failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        return true;
    }

    /**
     * true selects a context-specific login for one operation, false a normal user login for the
     * session.
     */
    public boolean logIntoCardApplication(boolean userType) {
        String	pin	= m_mainWindow.showPINDialog();

        if (pin == null) {
            m_mainWindow.print("Operation canceled");
            return false;
        }

        long pkcsUserType;
        if (userType) {
            pkcsUserType = 2L; // CKU_CONTEXT_SPECIFIC
        } else {
            pkcsUserType = 1L; // CKU_USER
        }

        try {
            m_pkcsInst.C_Login(m_sessionHandle, pkcsUserType, pin.toCharArray(), useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_Login failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }
        return true;
    }

	@Override
	public void runScenario(int index) {
		// The indexes follow the order of scenario names passed to MainWindow in the constructor;
		// keep the two lists in step.
		switch(index)
		{
			case 0:
				dataSignatureScenario();
				break;
			case 1:
				loginScenario();
				break;
			case 2:
				secretKeyUsageScenario();
				break;
			case 3:
				otpGenerationScenario();
				break;
			default:
				m_mainWindow.print("Combo box state corrupt", MainWindow.LogType.ScenarioError);
		}
	}

    public boolean verifySignature() {
        CK_MECHANISM mechanism = new CK_MECHANISM();
        mechanism.mechanism 					= 5L; // CKM_MD5_RSA_PKCS

        // Step 1. Initialize verify session.
        try {
            m_pkcsInst.C_VerifyInit(m_sessionHandle, mechanism, m_publicKeyHandle, useUtf8);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_VerifyInit failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }

        // Step 2. Verify the signature.
        try {
            m_pkcsInst.C_Verify(m_sessionHandle, m_dataToSign, m_signedData);
        } catch (PKCS11Exception e) {
            m_mainWindow.print("C_Verify failed with error " + e.getMessage(), MainWindow.LogType.APIError);
            return false;
        }
        return true;
    }
}

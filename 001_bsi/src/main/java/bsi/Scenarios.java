/*
 * Runs three smart-card demonstration scenarios picked from a window: computing over a padded
 * digest block with a card key, reading every tagged data item of a container applet, and sending
 * raw command APDUs inside a transaction. Each scenario starts with preamble, which lists readers,
 * lets the user pick one and connects, storing the card handle in m_hCard. Every helper reads that
 * handle, and disconnect resets it to -1. The user then supplies applet IDs, the container's
 * access rules decide whether a PIN login is needed, and the card operation runs. Every exit after
 * a successful preamble goes through postamble, which logs out only after a successful login and
 * then disconnects; helpers report failure by returning false after logging the exception and the
 * library's extended error text.
 */
package bsi;

import gov.gsc.classes.BSIAuthenticator;
import gov.gsc.classes.BSIException;
import gov.gsc.classes.ContainerProperties;
import gov.gsc.classes.CryptoProperties;
import gov.gsc.classes.GSCBSI;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Vector;

import ui.MainWindow;
import ui.MainWindow.LogType;
import ui.ScenarioInterface;

/**
 * Passes itself to the window as its ScenarioInterface; runScenario maps indexes 0 to 2 to the
 * three scenarios in the same order as the names given to the window.
 */
public class Scenarios implements ScenarioInterface
{
    /**
     * Carries results of the access-rule methods back to the scenario that called them.
     */
    class AccessInfo
    {
        /**
         * Set to 6 by the access-rule methods when a PIN login is needed; otherwise it keeps the 0
         * the scenario stores before the call.
         */
        public int typeAuth;
        /**
         * Key length read from the crypto properties; stays -1 until getPKIContainerAccessRules
         * stores it, and the signing scenario sizes its data block from it.
         */
        public int keylen;
    }

    // -1 marks an invalid card handle
    private int m_hCard = -1;
    /**
     * Filled by listReaders and indexed with the reader dialog's result in preamble; null until
     * the first reader query that returns a list.
     */
    private String m_readerList[] = null;

    private MainWindow m_mainWindow;
    /**
     * Created once in the constructor; every card call in this class goes through it together with
     * m_hCard.
     */
    public GSCBSI m_bsi = null;

    /**
     * Builds the window with the three scenario names, whose order must match the cases in
     * runScenario, then creates the library object and reads its version for the welcome dialog. A
     * failure in either step ends the process with status -1, so the scenario methods never run
     * without m_bsi.
     */
    public Scenarios()
    {
        // Create objects
        m_mainWindow = new MainWindow(this, new String[]
            { "Data signature", "Data items read", "APDUs sending" }, "HID Global BSI API Java sample");
    
        // Create bsi object
        try
        {
            m_bsi = new GSCBSI();
            if (m_bsi == null)
                m_mainWindow.print("Failed to initialize BSI API", LogType.ScenarioError);
            else
            {
                m_mainWindow.print("------------------------------------------------------------------------------------");
                m_mainWindow.print("HID Global BSI API Java Sample");
                m_mainWindow.print("Copyright \u00a9 2016 HID Global Corporation/ASSA ABLOY AB. All rights reserved.");

                m_mainWindow.print("------------------------------------------------------------------------------------");
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.ScenarioError);
            System.exit(-1);
        }

        String sVersion = null;
        try
        {
            // The version string is used only in the dialog text below.
            sVersion = m_bsi.gscBsiUtilGetVersion();
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.ScenarioError);
            System.exit(-1);
        }
        
        String Message = "This sample demonstrates how to use the BSI API version 2.1 (\"" + sVersion + "\") provided by ActivClient 7.1 from a Java program.\n"
                        + "It implements following scenarios:\n"
                        + "        -    How to use a private key to sign some data.\n"
                        + "        -    How to read data items from the card.\n"
                        + "        -    How to send APDUs to an applet instance.\n";

        m_mainWindow.showMessageDialog(Message);
    }

    /**
     * Connects, asks for the key container's applet ID, reads its access rules and key length,
     * logs in with a PIN only if the rules need one, then builds a block as long as the key, asks
     * the card to compute over it with a fixed key ID, and cleans up. bIsCardApplicationLoggedIn
     * turns true only after a successful login, so every postamble before that point only
     * disconnects.
     */
    public void scenarioSignData()
    {
        String pkiAid = "";
        String pinAppletAID = "";
        AccessInfo accessInfo = new AccessInfo();
        // Defaults before the rules are read: typeAuth 0 means no login unless
        // getPKIContainerAccessRules sets 6.
        accessInfo.typeAuth = 0;
        accessInfo.keylen = -1;
        boolean bIsCardApplicationLoggedIn = false;

        m_mainWindow.print("Starting Data Sign scenario.", LogType.ScenarioBoundary);

        // establish card connection
        m_mainWindow.print("Try connecting to reader ...", LogType.ScenarioInfo);
        // preamble failed before a connection was stored, so this exit skips postamble.
        if (preamble() == false)
        {
            m_mainWindow.print("End of Data Sign scenario.", LogType.ScenarioBoundary);
            return;
        }

        // Prompt user for PKI applet ID
        pkiAid = m_mainWindow.showAIDDialog("Enter PKI Applet ID:");
        m_mainWindow.print("pki AID: " + pkiAid);
        
        // The dialog gives null on cancel; the AID is printed before this check, so a cancel logs
        // the text null.
        if (pkiAid == null)
        {
            m_mainWindow.print("Operation (PKI AID) canceled");
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Data Sign scenario.", LogType.ScenarioBoundary);
            return;
        }
        
        // obtain the PKI container access rules
        if (getPKIContainerAccessRules(pkiAid, accessInfo) == false)
        {
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Data Sign scenario.", LogType.ScenarioBoundary);
            return;
        }

        // Read here because the block below is sized from it.
        int keylen = accessInfo.keylen;
        // 6 = PIN required
        if (accessInfo.typeAuth == 6)
        {
            // Prompt user for PIN applet ID
            pinAppletAID = m_mainWindow.showAIDDialog("Enter PIN Applet ID:");

            if (pinAppletAID == null)
            {
                m_mainWindow.print("Operation (Pin AID) canceled");
                postamble(bIsCardApplicationLoggedIn, pinAppletAID);
                m_mainWindow.print("End of Data Sign scenario.", LogType.ScenarioBoundary);
                return;
            }

            // do login into the applet
            if (logIntoCardApplication(pinAppletAID) == false)
            {
                postamble(bIsCardApplicationLoggedIn, pinAppletAID);
                m_mainWindow.print("End of Data Sign scenario.", LogType.ScenarioBoundary);
                return;
            }

            bIsCardApplicationLoggedIn = true;
        }

        // make a digest info value
        String digestInfo = "3020300c06082a864886f70d020505000410" + "818c6e601a24f72750da0f6c9b8ebe28";
        
        // The block is keylen bytes long, so keylen must be at least 35 (the 34 bytes of
        // digestInfo and the zero byte before them). Otherwise an unchecked exception is thrown
        // that nothing here catches. keylen is never -1 here, because getPKIContainerAccessRules
        // stores the key length before it can return true.
        byte [] dataToSign = new byte[keylen];

        // The block is filled with 0xFF first, so every byte between the two leading bytes and the
        // zero byte before the copied digest keeps 0xFF.
        Arrays.fill(dataToSign, (byte) 0xFF);
        dataToSign[0] = 0x0;
        dataToSign[1] = 0x1;
        // The digest info's bytes, decoded from the hex string, go at the end of the block after a
        // zero byte. For example, with keylen 128 they fill bytes 94 to 127.
        byte[] digestInfoBytes = HexFormat.of().parseHex(digestInfo);
        // The zero byte sits right before the digest: index = length - digest length - 1. For
        // example, with keylen 256 and the 34 digest bytes, the zero goes at 221 and the digest
        // fills 222 to 255.
        dataToSign[dataToSign.length - digestInfoBytes.length - 1] = 0x0;
        System.arraycopy(digestInfoBytes, 0, dataToSign, dataToSign.length - digestInfoBytes.length, digestInfoBytes.length);

        // The card receives the text produced by Helper.bytesToHex as that string's bytes, not the
        // raw block bytes.
        String sAsciiData = Helper.bytesToHex(dataToSign);

        m_mainWindow.print("data to be signed (hex): " + Helper.byteArrayToASCIIString(sAsciiData.getBytes()), LogType.APIInfo);

        final short keyid = 163;
        byte[] signatureData = null;

        try
        {
            // The catch below takes any exception, so a failed compute still reaches postamble.
            signatureData = m_bsi.gscBsiPkiCompute(m_hCard, pkiAid, keyid, sAsciiData.getBytes());
            m_mainWindow.print("Data signature succeeded.");
            
            m_mainWindow.print("signature (hex): " + Helper.byteArrayToASCIIString(signatureData), LogType.APIInfo);
        }
        catch (Exception e)
        {
            m_mainWindow.print(e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Data Sign scenario.", LogType.ScenarioBoundary);
            return;
        }

        postamble(bIsCardApplicationLoggedIn, pinAppletAID);
        m_mainWindow.print("End of Data Sign scenario.", LogType.ScenarioBoundary);
    }

    /**
     * Follows the same connect, applet-ID, access-rule and optional-login path as the signing
     * scenario, but for a container applet: it then reads the applet's tag list and reads each
     * tag's value in list order, printing index, tag and value.
     */
    public void scenarioReadDataItems()
    {
        String gcAid = "";
        String pinAppletAID = "";
        boolean bIsCardApplicationLoggedIn = false;
        AccessInfo accessInfo = new AccessInfo();
        accessInfo.typeAuth = 0;
        accessInfo.keylen = -1;

        m_mainWindow.print("Starting Read Data Items scenario.", LogType.ScenarioBoundary);

        // establish card connection
        m_mainWindow.print("Try connecting to reader ...", LogType.APIInfo);
        if (preamble() == false)
        {
            m_mainWindow.print("End of Read Data Items scenario.", LogType.ScenarioBoundary);
            return;
        }
        // Printed after preamble succeeded, so this shows the handle connect stored.
        m_mainWindow.print("m_hCard: " + m_hCard);

        // Prompt user for GC applet ID
        gcAid = m_mainWindow.showAIDDialog("Enter GC Applet ID:");

        m_mainWindow.print("GC AID: " + gcAid);

        if (gcAid == null)
        {
            m_mainWindow.print("Operation (GC AID) canceled");
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Read Data Items scenario.", LogType.ScenarioBoundary);
            return;
        }

        // obtain GC container access rules
        if (getGCContainerAccessRules(gcAid, accessInfo) == false)
        {
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Read Data Items scenario.", LogType.ScenarioBoundary);
            return;
        }

        // 6 = PIN required
        if (accessInfo.typeAuth == 6)
        {
            pinAppletAID = m_mainWindow.showAIDDialog("Enter PIN Applet ID:");

            if (pinAppletAID == null)
            {
                m_mainWindow.print("Operation (Pin AID) canceled");
                postamble(bIsCardApplicationLoggedIn, pinAppletAID);
                m_mainWindow.print("End of Read Data Items scenario.", LogType.ScenarioBoundary);
                return;
            }

            // do login into the applet
            if (logIntoCardApplication(pinAppletAID) == false)
            {
                postamble(bIsCardApplicationLoggedIn, pinAppletAID);
                m_mainWindow.print("End of Read Data Items scenario.", LogType.ScenarioBoundary);
                return;
            }

            bIsCardApplicationLoggedIn = true;
        }

        short tags[] = null;
        m_mainWindow.print("Reading applet's tags ...");

        try
        {
            tags = m_bsi.gscBsiGcReadTagList(m_hCard, gcAid);
        }
        catch (BSIException e)
        {
            m_mainWindow.print("BSI Exception: " + e.toString(), LogType.APIInfo);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Read Data Items scenario.", LogType.ScenarioBoundary);
            return;
        }

        // A null list counts as no tags; the loop condition below also checks for null, so no
        // reads run.
        if (tags == null)
            m_mainWindow.print("No tags found.");
        else
            m_mainWindow.print("Found " + tags.length + " tags");
        
        m_mainWindow.print("Reading tag values:");

        for (int i = 0; tags != null && i < tags.length; i++)
        {
            byte value[] = null;

            try
            {
                // Any single tag read failure ends the whole scenario. Values read before it have
                // already been printed.
                value = m_bsi.gscBsiGcReadValue(m_hCard, gcAid, tags[i]);
            }
            catch (BSIException e)
            {
                m_mainWindow.print("Exception: " + e.toString(), LogType.APIInfo);
                m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
                postamble(bIsCardApplicationLoggedIn, pinAppletAID);
                m_mainWindow.print("End of Read Data Items scenario.", LogType.ScenarioBoundary);
                return;
            }

            // tags[i] is a Java short and prints as signed decimal; for example a tag 0x8001
            // prints as -32767.
            m_mainWindow.print("tag # " + i + " = " + tags[i]);
            m_mainWindow.print("Value =" + Helper.byteArrayToASCIIString(value));
        }

        postamble(bIsCardApplicationLoggedIn, pinAppletAID);
        m_mainWindow.print("End of Read Data Items scenario.", LogType.ScenarioBoundary);
    }

    /**
     * Sends two raw command APDUs to a PIN applet inside a synchronization block that wraps a
     * transaction. Steps nest as start synchronization, begin transaction, select, verify, end
     * transaction, end synchronization; each failure closes what is already open, transaction
     * before synchronization, and then calls postamble. No login happens here, so
     * bIsCardApplicationLoggedIn stays false and postamble only disconnects.
     */
    public void scenarioSendAPDUs()
    {
        String pinAppletAID = "";
        boolean bIsCardApplicationLoggedIn = false;

        m_mainWindow.print("Starting Send APDUs scenario.", LogType.ScenarioBoundary);

        // establish card connection
        m_mainWindow.print("Try connecting to reader ...", LogType.APIInfo);
        if (preamble() == false)
        {
            m_mainWindow.print("End of Send APDUs scenario.", LogType.ScenarioBoundary);
            return;
        }
        m_mainWindow.print("m_hCard: " + m_hCard);

        // Prompt user for PIN applet ID
        pinAppletAID = m_mainWindow.showAIDDialog("Enter PIN Applet ID:");
        m_mainWindow.print("PIN applet AID: " + pinAppletAID);
        if (pinAppletAID == null)
        {
            m_mainWindow.print("Operation (PIN AID) canceled");
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Send APDUs scenario.", LogType.ScenarioBoundary);
            return;
        }

        // BeginSynchronization
        if (gscXsiNotifySynchronizationStart() == false)
        {
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Send APDUs scenario.", LogType.ScenarioBoundary);
            return;
        }

        // BeginTransaction
        if (bsiUtilBeginTransaction() == false)
        {
            // Only the synchronization block is open at this point, so only it is closed.
            gscXsiNotifySynchronizationEnd();
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Send APDUs scenario.", LogType.ScenarioBoundary);
            return;
        }

        // Select Applet
        if (sendAPDUSelectApplet(pinAppletAID) == false)
        {
            // Both blocks are open; the transaction opened inside the synchronization block is
            // closed first.
            bsiUtilEndTransaction();
            gscXsiNotifySynchronizationEnd();
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Send APDUs scenario.", LogType.ScenarioBoundary);
            return;
        }

        // Verify PIN
        if (sendAPDUPINVerified() == false)
        {
            bsiUtilEndTransaction();
            gscXsiNotifySynchronizationEnd();
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Send APDUs scenario.", LogType.ScenarioBoundary);
            return;
        }

        // EndTransaction
        if (bsiUtilEndTransaction() == false)
        {
            // The transaction end failed, so only the synchronization block remains to close.
            gscXsiNotifySynchronizationEnd();
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Send APDUs scenario.", LogType.ScenarioBoundary);
            return;
        }

        // EndSynchronization
        if (gscXsiNotifySynchronizationEnd() == false)
        {
            postamble(bIsCardApplicationLoggedIn, pinAppletAID);
            m_mainWindow.print("End of Send APDUs scenario.", LogType.ScenarioBoundary);
            return;
        }

        postamble(bIsCardApplicationLoggedIn, pinAppletAID);
        m_mainWindow.print("End of Send APDUs scenario.", LogType.ScenarioBoundary);
    }

    // Begins a BSI transaction on the card
    public boolean bsiUtilBeginTransaction()
    {
        // Returns false without any card call when no handle is stored, and false after logging
        // when the library throws; reset is passed to the library as true.
        boolean bReturn = true;
        
        try
        {
            boolean reset = true;

            if (m_hCard != -1)
            {
                m_bsi.gscBsiUtilBeginTransaction(m_hCard, reset);
                m_mainWindow.print("Started BSI transaction");
            }
            else
            {
                m_mainWindow.print("No BSIConnection", LogType.ScenarioError);
                bReturn = false;
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            bReturn = false;
        }
        
        return bReturn;
    }

    // Ends a BSI transaction on the card
    public boolean bsiUtilEndTransaction()
    {
        // Same pattern as bsiUtilBeginTransaction: no call without a handle, false on any
        // exception.
        boolean bReturn = true;
        
        try
        {
            if (m_hCard != -1)
            {
                m_bsi.gscBsiUtilEndTransaction(m_hCard);
                m_mainWindow.print("Ended BSI transaction");
            }
            else
            {
                m_mainWindow.print("No BSIConnection", LogType.ScenarioError);
                bReturn = false;
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            bReturn = false;
        }

        return bReturn;
    }

    // [XSI] Notifies the start of a synchronization block
    public boolean gscXsiNotifySynchronizationStart()
    {
        // Opens the outer block of the APDU scenario; false without a handle or on any exception.
        boolean bReturn = true;
        
        try
        {
            if (m_hCard != -1)
            {
                m_bsi.gscXsiNotifySynchronizationStart(m_hCard);
                m_mainWindow.print("Started BSI Notify Synchronization");
            }
            else
            {
                m_mainWindow.print("No BSIConnection", LogType.ScenarioError);
                bReturn = false;
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            bReturn = false;
        }

        return bReturn;
    }

    // [XSI] Notifies the end of a synchronization block
    public boolean gscXsiNotifySynchronizationEnd()
    {
        // Closes the outer block; the APDU scenario calls it on every exit path after the start
        // succeeded.
        boolean bReturn = true;

        try
        {
            if (m_hCard != -1)
            {
                m_bsi.gscXsiNotifySynchronizationEnd(m_hCard);
                m_mainWindow.print("Ended BSI Notify Synchronization");
            }
            else
            {
                m_mainWindow.print("No BSIConnection", LogType.ScenarioError);
                bReturn = false;
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            bReturn = false;
        }
        
        return bReturn;
    }

    // Send a select of the pin applet
    public boolean sendAPDUSelectApplet(String sPinAppletAID)
    {
        // Builds the command text by appending the AID text entered by the user to a fixed prefix,
        // hands that text's bytes to the passthrough call and prints the response through Helper.
        boolean bReturn = true;
        String sSelectAppletCmd = "";

        try
        {
            if (m_hCard != -1)
            {
                sSelectAppletCmd = "00A4040007" + sPinAppletAID;
                m_mainWindow.print("Send Select Applet APDU = " + sSelectAppletCmd);
                byte[] sSelectAppletResponse = m_bsi.gscBsiUtilPassthru(m_hCard, sSelectAppletCmd.getBytes());
                m_mainWindow.print("Select Applet APDU sent successfully");
                m_mainWindow.print("Response = " + Helper.byteArrayToASCIIString(sSelectAppletResponse));
            }
            else
            {
                m_mainWindow.print("No BSIConnection", LogType.ScenarioError);
                return false;
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            bReturn = false;
        }
        
        return bReturn;
    }

    // Send a verify PIN
    public boolean sendAPDUPINVerified()
    {
        boolean bReturn = true;
        
        try
        {
            if (m_hCard != -1)
            {
                // Fixed command text sent unchanged; no PIN value is added to it in this method.
                String sVerifyPIN = "8020000000";

                m_mainWindow.print("Send PIN Verified APDU=" + sVerifyPIN);
                byte[] sVerifyPINResponse = m_bsi.gscBsiUtilPassthru(m_hCard, sVerifyPIN.getBytes());
                m_mainWindow.print("IsPINVerified APDU sent successfully");
                m_mainWindow.print("Response = " + Helper.byteArrayToASCIIString(sVerifyPINResponse));
            }
            else
            {
                m_mainWindow.print("No BSIConnection", LogType.ScenarioError);
                bReturn = false;
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            bReturn = false;
        }
        
        return bReturn;
    }

    // closes down the resources acquired in the preamble
    public void postamble(boolean bIsCardApplicationLoggedIn, String pinAppletAID)
    {
        // if the card application is logged in then do a logout
        if (bIsCardApplicationLoggedIn)
            logoutOfCardApplication(pinAppletAID);

        // disconnect from the card
        disconnect();
    }

    // Preamble function
    public boolean preamble()
    {
        // lists the readers
        listReaders();

        // no card reader found
        if (m_readerList == null || m_readerList.length == 0)
        {
            // Reached when no list was ever stored or the library reported zero readers.
            m_mainWindow.print("No card reader detected.", LogType.APIInfo);
            return false;
        }

        // select the reader
        int idx = m_mainWindow.showSelectionDialog("Select the reader", m_readerList);

        // -1 from the dialog means no reader was chosen; the || stops before the array is indexed
        // with it.
        if (idx == -1 || connect(m_readerList[idx]) == false)
            return false;

        return true;
    }

    // list the reader available
    public void listReaders()
    {
        try
        {
            // If this call throws or returns null, m_readerList keeps whatever an earlier call
            // stored.
            Vector readersList = m_bsi.gscBsiUtilGetReaderList();

            if (readersList != null)
            {
                // Replaced with a new array of the same size, so readers from an earlier query do
                // not linger.
                m_readerList = new String[readersList.size()];

                for (int idx = 0; idx < readersList.size(); ++idx)
                    m_readerList[idx] = (String) readersList.elementAt(idx);
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
        }
    }

    // connects to the card in the given reader and keeps its card handle
    public boolean connect(String sCardReader)
    {
        m_mainWindow.print("Connect to reader: " + sCardReader);

        try
        {
            // The returned handle overwrites m_hCard even when it is -1, so after a failed connect
            // every helper sees no connection.
            m_hCard = m_bsi.gscBsiUtilConnect(sCardReader);

            if (m_hCard != -1)
            {
                m_mainWindow.print("Connection to reader succeeded");
                return true;
            }
            else
            {
                m_mainWindow.print("Failed to connect to card.", LogType.APIError);
                return false;
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
        }

        return false;
    }

    // Logs out of the given applet
    public void logoutOfCardApplication(String AppletID)
    {
        // Releases the context logIntoCardApplication acquired for the same applet ID; it needs a
        // valid handle, which is why postamble calls it before disconnect clears m_hCard.
        if (m_hCard == -1)
        {
            m_mainWindow.print("Invalid card handle", LogType.ScenarioError);
            return;
        }

        try
        {
            m_bsi.gscBsiUtilReleaseContext(m_hCard, AppletID);
            m_mainWindow.print("Logout succeeded");
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            return;
        }
    }

    // closes the card connection
    public void disconnect()
    {
        if (m_hCard == -1)
        {
            m_mainWindow.print("Invalid card handle", LogType.ScenarioError);
            return;
        }

        try
        {
            m_bsi.gscBsiUtilDisconnect(m_hCard);
            // Cleared only after the library call returns; if the disconnect throws, m_hCard keeps
            // the old handle.
            m_hCard = -1;
            m_mainWindow.print("Disconnected from reader");
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            return;
        }
    }

    // acquires authentication data associated with a user in the context of a specified applet
    public boolean logIntoCardApplication(String AppletID)
    {
        // Asks for the PIN, turns its bytes into text with Helper.bytesToHex and passes the bytes
        // of that text as the value of a single authenticator to acquire a context on the applet.
        // Returns false when no handle is stored, on cancel or on any library exception; only a
        // true result lets a scenario set its logged-in flag.
        Vector authValuesList = new Vector();

        if (m_hCard == -1)
        {
            m_mainWindow.print("Invalid card handle", LogType.ScenarioError);
            return false;
        }

        // prompt for pin code
        String sPIN = m_mainWindow.showPINDialog();

        if (sPIN == null)
        {
            m_mainWindow.print("Operation (PIN) canceled", LogType.ScenarioError);
            return false;
        }

        try
        {
            // getBytes uses the platform default charset, so the bytes of a non-ASCII PIN depend
            // on it.
            String hexPIN = Helper.bytesToHex(sPIN.getBytes());

            // PIN authenticator (6) in satisfied state (1)
            authValuesList.add(new BSIAuthenticator(6, 1, hexPIN.getBytes()));

            m_bsi.gscBsiUtilAcquireContext(m_hCard, AppletID, authValuesList);
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            return false;
        }

        m_mainWindow.print("Login succeeded");
        return true;
    }

    // Retrieves the properties of the PKI container of the PKI applet on the card
    public boolean getPKIContainerAccessRules(String pkiAid, AccessInfo accessInfo)
    {
        // Reads the applet's crypto properties, stores the key length into accessInfo before
        // looking at the compute rule, and sets typeAuth to 6 for rule codes 6, 3 or 5. Code 0
        // leaves typeAuth as the caller set it and returns true; any other code returns false. For
        // example, code 2 (BSI_ACR_XAUTH) logs the unsupported message and returns false with
        // keylen already stored.
        boolean bReturn = true;
        try
        {
            if (m_hCard != -1)
            {
                m_mainWindow.print("Reading PKI Applet ACRs ...");
                CryptoProperties Cryptoprop = m_bsi.gscBsiGetCryptoProperties(m_hCard, pkiAid);
                m_mainWindow.print("RSA Key length   = " + Cryptoprop.getKeyLen());
                accessInfo.keylen = Cryptoprop.getKeyLen();

                m_mainWindow.print("PKICompute ACR     = " + ACRtoString(Cryptoprop.getCRYPTOacr().getPkiComputeACR().getACRType()));

                // PIN, XAUTH_OR_PIN or PIN_ALWAYS need a PIN login; ALWAYS needs nothing
                if (Cryptoprop.getCRYPTOacr().getPkiComputeACR().getACRType() == 6
                        || Cryptoprop.getCRYPTOacr().getPkiComputeACR().getACRType() == 3
                        || Cryptoprop.getCRYPTOacr().getPkiComputeACR().getACRType() == 5)
                    accessInfo.typeAuth = 6;
                else if (Cryptoprop.getCRYPTOacr().getPkiComputeACR().getACRType() != 0)
                {
                    m_mainWindow.print("Unsupported ACR for data signature", LogType.ScenarioError);
                    bReturn = false;
                }
            }
            else
            {
                m_mainWindow.print("No BSIConnection", LogType.ScenarioError);
                bReturn = false;
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            bReturn = false;
        }
        return bReturn;
    }

    // Get the name of an ACR
    public String ACRtoString(int acrInt)
    {
        // Maps numeric rule codes to names for logging only; no decision in this class reads the
        // returned text. Code 10 and every code outside 0 to 11 give the default text.
        switch (acrInt)
        {
        case 0:
            return "BSI_ACR_ALWAYS";

        case 1:
            return "BSI_ACR_NEVER";

        case 2:
            return "BSI_ACR_XAUTH";

        case 3:
            return "BSI_ACR_XAUTH_OR_PIN";

        case 4:
            return "BSI_SECURE_CHANNEL_GP";

        case 5:
            return "BSI_ACR_PIN_ALWAYS";

        case 6:
            return "BSI.BSI_ACR_PIN";

        case 7:
            return "BSI.BSI_ACR_XAUTH_THEN_PIN\t";

        case 8:
            return "BSI_ACR_UPDATE_ONCE";

        case 9:
            return "BSI_ACR_PIN_THEN_XAUTH";

        case 11:
            return "BSI_SECURE_CHANNEL_ISO";

        default:
            return "Unknow ACR";
        }
    }

    // Retrieves the properties of the GC container of the GC applet on the card
    public boolean getGCContainerAccessRules(String gcAid, AccessInfo accessInfo)
    {
        // Checks the tag-list rule and the value rule separately with the same codes as the key
        // check: 6, 5 or 3 need a PIN and 0 needs nothing. Either rule can set typeAuth to 6 or
        // make the result false, and the second check runs even after the first fails. Example:
        // tag-list 0 and value 6 give typeAuth 6 and true; tag-list 1 and value 6 give typeAuth 6
        // but false, so the caller stops before any login.
        boolean bReturn = true;
        try
        {
            if (m_hCard != -1)
            {
                // GC application
                m_mainWindow.print("Reading GC Applet ACRs ...");
                ContainerProperties containerProperties = m_bsi.gscBsiGcGetContainerProperties(m_hCard, gcAid);
                m_mainWindow.print("Read Tag List ACR    = " + ACRtoString(containerProperties.getGCacr().getReadTagListACR().getACRType()));
                m_mainWindow.print("Read Tag Value ACR   = " + ACRtoString(containerProperties.getGCacr().getReadValueACR().getACRType()));

                // PIN, PIN_ALWAYS or XAUTH_OR_PIN need a PIN login; ALWAYS needs nothing
                if (containerProperties.getGCacr().getReadTagListACR().getACRType() == 6
                        || containerProperties.getGCacr().getReadTagListACR().getACRType() == 5
                        || containerProperties.getGCacr().getReadTagListACR().getACRType() == 3)
                {
                    accessInfo.typeAuth = 6;
                }
                else if (containerProperties.getGCacr().getReadTagListACR().getACRType() != 0)
                {
                    m_mainWindow.print("Unsupported ACR for Read Tag List", LogType.ScenarioError);
                    bReturn = false;
                }

                if (containerProperties.getGCacr().getReadValueACR().getACRType() == 6
                        || containerProperties.getGCacr().getReadValueACR().getACRType() == 5
                        || containerProperties.getGCacr().getReadValueACR().getACRType() == 3)
                {
                    accessInfo.typeAuth = 6;
                }
                else if (containerProperties.getGCacr().getReadValueACR().getACRType() != 0)
                {
                    m_mainWindow.print("Unsupported ACR for Read Tag Value", LogType.ScenarioError);
                    bReturn = false;
                }
            }
            else
            {
                m_mainWindow.print("No BSIConnection");
                bReturn = false;
            }
        }
        catch (Exception e)
        {
            m_mainWindow.print("BSI Exception : " + e.toString(), LogType.APIError);
            m_mainWindow.print(gscBsiUtilGetExtendedErrorText(), LogType.APIError);
            bReturn = false;
        }
        return bReturn;
    }

    // Returns the extended error text of the last error on the card
    public String gscBsiUtilGetExtendedErrorText()
    {
        // Called from the catch blocks throughout this class to add the library's text for the
        // last error on m_hCard; if that query itself throws, the exception is logged and the
        // empty initial value is returned.
        String strException = "";
        try
        {
            strException = m_bsi.gscBsiUtilGetExtendedErrorText(m_hCard);
        }
        catch (Exception e)
        {
            m_mainWindow.print("Exception : " + e.toString(), LogType.APIError);
        }
        return strException;
    }

    @Override
    public void runScenario(int nScenarioIndex)
    {
        // Index 0 computes over data, 1 reads data items, 2 sends APDUs, matching the order of the
        // names passed to MainWindow in the constructor; any other index is only logged.
        switch (nScenarioIndex)
        {
        case 0:
            scenarioSignData();
            break;

        case 1:
            scenarioReadDataItems();
            break;

        case 2:
            scenarioSendAPDUs();
            break;

        default:
            m_mainWindow.print("Combo box state corrupt", LogType.ScenarioError);
            break;
        }
    }
}

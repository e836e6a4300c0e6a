/*
 * Stand-in for the vendor's PKCS#11 module and its smart card, for the PKCS#11 sample: a
 * simulated token read from a properties file, the shipped pkcs11-card.properties or the file
 * that the system property "pkcs11.card" names. It holds only the PKCS#11 functions that the
 * sample calls; PKCS11Connector hands it out behind the PKCS11 interface.
 */
package iaik.pkcs.pkcs11.wrapper;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class StandInToken {
    static final long SLOT_ID = 1L;
    // vendor class of the PIN unlock object, and its unlock type and challenge attributes
    static final long CKO_PIN_UNLOCK = 0x8000080AL;
    static final long CKA_UNLOCK_TYPE = 0x80000340L;
    static final long CKA_UNLOCK_CHALLENGE = 0x80000341L;

    private static final int NONE = 0;
    private static final int ENCRYPT = Cipher.ENCRYPT_MODE;
    private static final int DECRYPT = Cipher.DECRYPT_MODE;
    private static final int SIGN = 5;
    private static final int VERIFY = 6;

    private static class Session {
        boolean m_rw;
        List<Long> m_found;
        int m_operation = NONE;
        CK_MECHANISM m_mechanism;
        long m_key;
        boolean m_contextLogin;
    }

    boolean m_initialized;

    private final String m_reader;
    private final char[] m_pin;
    private final long m_minPinLen;
    private final long m_maxPinLen;
    private final int m_pinTries;
    private int m_triesLeft;
    private boolean m_locked;
    private final boolean m_toBeChanged;
    private final byte[] m_otpSecret;
    private long m_otpCounter;
    private final KeyPair m_keyPair;

    private final Map<Long, Map<Long, Object>> m_objects = new LinkedHashMap<>();
    private final Map<Long, Session> m_sessions = new HashMap<>();
    private long m_nextHandle = 1;
    private boolean m_loggedIn;

    StandInToken() throws IOException {
        Properties card = new Properties();
        String path = System.getProperty("pkcs11.card");
        try (InputStream in = path != null ? new FileInputStream(path) : StandInToken.class.getResourceAsStream("/pkcs11-card.properties")) {
            card.load(in);
        }

        m_reader = card.getProperty("reader");
        m_pin = card.getProperty("pin").toCharArray();
        m_minPinLen = Long.parseLong(card.getProperty("pin.min"));
        m_maxPinLen = Long.parseLong(card.getProperty("pin.max"));
        m_pinTries = Integer.parseInt(card.getProperty("pin.tries"));
        m_triesLeft = m_pinTries;
        m_locked = Boolean.parseBoolean(card.getProperty("pin.locked"));
        m_toBeChanged = Boolean.parseBoolean(card.getProperty("pin.toBeChanged"));
        m_otpSecret = HexFormat.of().parseHex(card.getProperty("otp.secret"));

        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            m_keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        byte[] id = HexFormat.of().parseHex(card.getProperty("cert.id"));
        addObject(CKA_CLASS, CKO_CERTIFICATE, CKA_TOKEN, true, CKA_CERTIFICATE_CATEGORY, 1, CKA_LABEL, card.getProperty("cert.label"), CKA_ID, id);
        addObject(CKA_CLASS, CKO_PRIVATE_KEY, CKA_TOKEN, true, CKA_PRIVATE, true, CKA_ID, id,
                CKA_ALWAYS_AUTHENTICATE, Boolean.parseBoolean(card.getProperty("key.alwaysAuthenticate")));
        addObject(CKA_CLASS, CKO_PUBLIC_KEY, CKA_TOKEN, true, CKA_VERIFY, true, CKA_ID, id);
        addObject(CKA_CLASS, CKO_OTP_KEY, CKA_TOKEN, true, CKA_PRIVATE, true,
                CKA_OTP_CHALLENGE_REQUIREMENT, new byte[] { Byte.parseByte(card.getProperty("otp.challengeRequirement")) });
        if (Boolean.parseBoolean(card.getProperty("unlock.present"))) {
            byte[] challenge = new byte[8];
            new SecureRandom().nextBytes(challenge);
            addObject(CKA_CLASS, CKO_PIN_UNLOCK, CKA_TOKEN, true,
                    CKA_UNLOCK_TYPE, new byte[] { Byte.parseByte(card.getProperty("unlock.type")) }, CKA_UNLOCK_CHALLENGE, challenge);
        }
    }

    /**
     * Arguments are ignored and a second call simply succeeds again in this stub, unlike PKCS#11,
     * where a second C_Initialize returns CKR_CRYPTOKI_ALREADY_INITIALIZED; the functions below
     * also never check m_initialized, where a PKCS#11 module answers CKR_CRYPTOKI_NOT_INITIALIZED.
     */
    public void C_Initialize(Object initArgs, boolean useUtf8) {
        m_initialized = true;
    }

    public CK_INFO C_GetInfo() {
        // Only the Cryptoki version is filled in; the other fields of CK_INFO stay at their
        // defaults, whereas a PKCS#11 module fills in the whole structure.
        CK_INFO info = new CK_INFO();
        info.cryptokiVersion = new CK_VERSION();
        info.cryptokiVersion.major = 2;
        info.cryptokiVersion.minor = 40;
        return info;
    }

    // The one slot holds the card
    public long[] C_GetSlotList(boolean tokenPresent) {
        // tokenPresent is ignored here.
        return new long[] { SLOT_ID };
    }

    public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
        slot(slotID);
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        // Only the description is set, so the flags stay 0 and CKF_TOKEN_PRESENT is not reported,
        // though a PKCS#11 slot that holds a token sets it.
        info.slotDescription = m_reader.toCharArray();
        return info;
    }

    public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
        slot(slotID);
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        // Only these two flags and the PIN lengths are set; the label and the other fields stay
        // unset, and flags that a PKCS#11 token normally reports, such as CKF_TOKEN_INITIALIZED or
        // CKF_LOGIN_REQUIRED, are never raised.
        info.flags = (m_locked ? CKF_USER_PIN_LOCKED : 0) | (m_toBeChanged ? CKF_USER_PIN_TO_BE_CHANGED : 0);
        info.ulMinPinLen = m_minPinLen;
        info.ulMaxPinLen = m_maxPinLen;
        return info;
    }

    public long C_OpenSession(long slotID, long flags, Object application, CK_NOTIFY notify) throws PKCS11Exception {
        slot(slotID);
        if ((flags & CKF_SERIAL_SESSION) == 0) {
            throw new PKCS11Exception(CKR_SESSION_PARALLEL_NOT_SUPPORTED);
        }
        Session session = new Session();
        session.m_rw = (flags & CKF_RW_SESSION) != 0;
        m_sessions.put(m_nextHandle, session);
        return m_nextHandle++;
    }

    // Closing the last session logs the user out
    public void C_CloseSession(long hSession) throws PKCS11Exception {
        session(hSession);
        m_sessions.remove(hSession);
        m_loggedIn &= !m_sessions.isEmpty();
    }

    // CKU_USER logs the token in; CKU_CONTEXT_SPECIFIC allows the signature just initialized
    public void C_Login(long hSession, long userType, char[] pin, boolean useUtf8) throws PKCS11Exception {
        Session session = session(hSession);
        // CKU_SO is refused as an invalid user type in this stub, and a second CKU_USER login
        // succeeds again, where PKCS#11 answers CKR_USER_ALREADY_LOGGED_IN.
        if (userType != CKU_USER && userType != CKU_CONTEXT_SPECIFIC) {
            throw new PKCS11Exception(CKR_USER_TYPE_INVALID);
        }
        if (userType == CKU_CONTEXT_SPECIFIC && session.m_operation != SIGN) {
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        }
        if (m_locked) {
            throw new PKCS11Exception(CKR_PIN_LOCKED);
        }
        if (!Arrays.equals(pin, m_pin)) {
            m_locked = --m_triesLeft == 0;
            throw new PKCS11Exception(m_locked ? CKR_PIN_LOCKED : CKR_PIN_INCORRECT);
        }
        m_triesLeft = m_pinTries;
        if (userType == CKU_USER) {
            m_loggedIn = true;
        } else {
            session.m_contextLogin = true;
        }
    }

    public void C_Logout(long hSession) throws PKCS11Exception {
        session(hSession);
        if (!m_loggedIn) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        m_loggedIn = false;
    }

    public long C_CreateObject(long hSession, CK_ATTRIBUTE[] template, boolean useUtf8) throws PKCS11Exception {
        Session session = session(hSession);
        Map<Long, Object> object = new HashMap<>();
        // The template is stored as given, with none of the PKCS#11 checks that would give
        // CKR_TEMPLATE_INCOMPLETE or CKR_ATTRIBUTE_VALUE_INVALID.
        for (CK_ATTRIBUTE attribute : template) {
            object.put(attribute.type, stored(attribute.pValue));
        }
        if (Boolean.TRUE.equals(object.get(CKA_TOKEN)) && !session.m_rw) {
            throw new PKCS11Exception(CKR_SESSION_READ_ONLY);
        }
        if (Boolean.TRUE.equals(object.get(CKA_PRIVATE)) && !m_loggedIn) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        m_objects.put(m_nextHandle, object);
        return m_nextHandle++;
    }

    public void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
        Session session = session(hSession);
        Map<Long, Object> object = object(hObject, CKR_OBJECT_HANDLE_INVALID);
        if (Boolean.TRUE.equals(object.get(CKA_TOKEN)) && !session.m_rw) {
            throw new PKCS11Exception(CKR_SESSION_READ_ONLY);
        }
        m_objects.remove(hObject);
    }

    public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template, boolean useUtf8) throws PKCS11Exception {
        session(hSession);
        Map<Long, Object> object = object(hObject, CKR_OBJECT_HANDLE_INVALID);
        for (CK_ATTRIBUTE attribute : template) {
            // The first attribute that the object lacks ends the call and leaves the later ones
            // unfilled; PKCS#11 instead marks each such attribute unavailable, fills in the rest
            // and only then returns CKR_ATTRIBUTE_TYPE_INVALID.
            if (!object.containsKey(attribute.type)) {
                throw new PKCS11Exception(CKR_ATTRIBUTE_TYPE_INVALID);
            }
            attribute.pValue = object.get(attribute.type);
        }
    }

    public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] template, boolean useUtf8) throws PKCS11Exception {
        Session session = session(hSession);
        if (session.m_found != null) {
            throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
        }
        session.m_found = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, Object>> object : m_objects.entrySet()) {
            boolean matches = visible(object.getValue());
            for (CK_ATTRIBUTE attribute : template) {
                matches &= Objects.deepEquals(stored(attribute.pValue), object.getValue().get(attribute.type));
            }
            if (matches) {
                session.m_found.add(object.getKey());
            }
        }
    }

    public long[] C_FindObjects(long hSession, long maxObjectCount) throws PKCS11Exception {
        Session session = session(hSession);
        if (session.m_found == null) {
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        }
        List<Long> taken = session.m_found.subList(0, (int) Math.min(maxObjectCount, session.m_found.size()));
        long[] handles = taken.stream().mapToLong(Long::longValue).toArray();
        taken.clear();
        return handles;
    }

    public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
        Session session = session(hSession);
        if (session.m_found == null) {
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        }
        session.m_found = null;
    }

    public void C_SignInit(long hSession, CK_MECHANISM mechanism, long hKey, boolean useUtf8) throws PKCS11Exception {
        begin(hSession, SIGN, mechanism, hKey);
    }

    // An RSA signature of the data, or with the OTP key the next one-time password
    public byte[] C_Sign(long hSession, byte[] data) throws PKCS11Exception {
        Session session = finish(hSession, SIGN);
        try {
            if (session.m_mechanism.mechanism == CKM_ACTI) {
                return hotp();
            }
            if (Boolean.TRUE.equals(m_objects.get(session.m_key).get(CKA_ALWAYS_AUTHENTICATE)) && !session.m_contextLogin) {
                throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
            }
            // The mechanism's parameters are ignored, and the signature uses the RSA pair
            // generated when the token was built rather than any value held by the private key
            // object, so it differs on each run.
            Signature signer = Signature.getInstance("MD5withRSA");
            signer.initSign(m_keyPair.getPrivate());
            signer.update(data);
            return signer.sign();
        } catch (GeneralSecurityException e) {
            throw new PKCS11Exception(CKR_FUNCTION_FAILED);
        }
    }

    public void C_VerifyInit(long hSession, CK_MECHANISM mechanism, long hKey, boolean useUtf8) throws PKCS11Exception {
        begin(hSession, VERIFY, mechanism, hKey);
    }

    public void C_Verify(long hSession, byte[] data, byte[] signature) throws PKCS11Exception {
        finish(hSession, VERIFY);
        boolean valid;
        try {
            // The key handle passed to C_VerifyInit is not used; the signature is always checked
            // against the generated public key.
            Signature verifier = Signature.getInstance("MD5withRSA");
            verifier.initVerify(m_keyPair.getPublic());
            verifier.update(data);
            valid = verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            valid = false;
        }
        if (!valid) {
            throw new PKCS11Exception(CKR_SIGNATURE_INVALID);
        }
    }

    public void C_EncryptInit(long hSession, CK_MECHANISM mechanism, long hKey, boolean useUtf8) throws PKCS11Exception {
        begin(hSession, ENCRYPT, mechanism, hKey);
    }

    public byte[] C_Encrypt(long hSession, byte[] data) throws PKCS11Exception {
        return crypt(hSession, ENCRYPT, data);
    }

    public void C_DecryptInit(long hSession, CK_MECHANISM mechanism, long hKey, boolean useUtf8) throws PKCS11Exception {
        begin(hSession, DECRYPT, mechanism, hKey);
    }

    public byte[] C_Decrypt(long hSession, byte[] data) throws PKCS11Exception {
        return crypt(hSession, DECRYPT, data);
    }

    // DES3 in CBC mode with padding, the key's CKA_VALUE and the IV of the mechanism
    private byte[] crypt(long hSession, int operation, byte[] data) throws PKCS11Exception {
        Session session = finish(hSession, operation);
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(operation, new SecretKeySpec((byte[]) m_objects.get(session.m_key).get(CKA_VALUE), "DESede"),
                    new IvParameterSpec((byte[]) session.m_mechanism.pParameter));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new PKCS11Exception(operation == DECRYPT ? CKR_ENCRYPTED_DATA_INVALID : CKR_FUNCTION_FAILED);
        }
    }

    // HOTP (RFC 4226): six digits from the HMAC-SHA1 of the counter, which then moves on
    private byte[] hotp() throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(m_otpSecret, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(m_otpCounter++).array());
        int code = ByteBuffer.wrap(hash, hash[hash.length - 1] & 0xF, 4).getInt() & 0x7FFFFFFF;
        return String.format("%06d", code % 1000000).getBytes(StandardCharsets.US_ASCII);
    }

    private void begin(long hSession, int operation, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception {
        Session session = session(hSession);
        if (session.m_operation != NONE) {
            throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
        }
        Map<Long, Object> key = object(hKey, CKR_KEY_HANDLE_INVALID);
        long keyClass = keyClassFor(operation, mechanism.mechanism);
        if (keyClass < 0) {
            throw new PKCS11Exception(CKR_MECHANISM_INVALID);
        }
        if (!key.get(CKA_CLASS).equals(keyClass)) {
            throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
        }
        session.m_operation = operation;
        session.m_mechanism = mechanism;
        session.m_key = hKey;
        session.m_contextLogin = false;
    }

    // The class of key that the operation takes with the mechanism, or -1 when it has none
    private static long keyClassFor(int operation, long mechanism) {
        if (mechanism == CKM_MD5_RSA_PKCS && operation == SIGN) {
            return CKO_PRIVATE_KEY;
        }
        if (mechanism == CKM_MD5_RSA_PKCS && operation == VERIFY) {
            return CKO_PUBLIC_KEY;
        }
        if (mechanism == CKM_ACTI && operation == SIGN) {
            return CKO_OTP_KEY;
        }
        if (mechanism == CKM_DES3_CBC_PAD && (operation == ENCRYPT || operation == DECRYPT)) {
            return CKO_SECRET_KEY;
        }
        return -1;
    }

    private Session finish(long hSession, int operation) throws PKCS11Exception {
        Session session = session(hSession);
        if (session.m_operation != operation) {
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        }
        session.m_operation = NONE;
        return session;
    }

    private Session session(long hSession) throws PKCS11Exception {
        Session session = m_sessions.get(hSession);
        if (session == null) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }
        return session;
    }

    private static void slot(long slotID) throws PKCS11Exception {
        if (slotID != SLOT_ID) {
            throw new PKCS11Exception(CKR_SLOT_ID_INVALID);
        }
    }

    // The object of the handle, if it is visible; else the error given
    private Map<Long, Object> object(long hObject, long error) throws PKCS11Exception {
        Map<Long, Object> object = m_objects.get(hObject);
        if (!visible(object)) {
            throw new PKCS11Exception(error);
        }
        return object;
    }

    // Private objects are seen only when the user is logged in
    private boolean visible(Map<Long, Object> object) {
        return object != null && (m_loggedIn || !Boolean.TRUE.equals(object.get(CKA_PRIVATE)));
    }

    private void addObject(Object... typesAndValues) {
        Map<Long, Object> object = new HashMap<>();
        for (int i = 0; i < typesAndValues.length; i += 2) {
            object.put((Long) typesAndValues[i], stored(typesAndValues[i + 1]));
        }
        m_objects.put(m_nextHandle++, object);
    }

    // Numbers are kept as Long and text as char[], so that a value matches whatever its box
    private static Object stored(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value instanceof String ? ((String) value).toCharArray() : value;
    }
}

/*
 * Stand-in for the card middleware's BSI library, for the BSI sample: see GSCBSI.
 */
package gov.gsc.classes;

/**
 * The properties of a PKI container: its RSA key length in bytes and its access control rules.
 */
public class CryptoProperties
{
    private final int m_keyLen;
    private final CRYPTOacr m_cryptoAcr;

    CryptoProperties(int keyLen, CRYPTOacr cryptoAcr)
    {
        m_keyLen = keyLen;
        m_cryptoAcr = cryptoAcr;
    }

    public int getKeyLen()
    {
        return m_keyLen;
    }

    public CRYPTOacr getCRYPTOacr()
    {
        return m_cryptoAcr;
    }
}

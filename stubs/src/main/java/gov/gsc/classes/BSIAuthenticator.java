/*
 * Stand-in for the card middleware's BSI library, for the BSI sample: see GSCBSI.
 */
package gov.gsc.classes;

/**
 * An authenticator for gscBsiUtilAcquireContext: its access method type (6 for a PIN) and its
 * value (a PIN as hex text). The stand-in takes the state (1, satisfied) and does not keep it.
 */
public class BSIAuthenticator
{
    final int m_accessMethodType;
    final byte[] m_authValue;

    public BSIAuthenticator(int accessMethodType, int state, byte[] authValue)
    {
        m_accessMethodType = accessMethodType;
        m_authValue = authValue;
    }
}

/*
 * Stand-in for the card middleware's BSI library, for the BSI sample: see GSCBSI.
 */
package gov.gsc.classes;

/**
 * The access control rules of a PKI container.
 */
public class CRYPTOacr
{
    private final BSIAcr m_pkiComputeACR;

    CRYPTOacr(BSIAcr pkiComputeACR)
    {
        m_pkiComputeACR = pkiComputeACR;
    }

    public BSIAcr getPkiComputeACR()
    {
        return m_pkiComputeACR;
    }
}

/*
 * Stand-in for the card middleware's BSI library, for the BSI sample: see GSCBSI.
 */
package gov.gsc.classes;

/**
 * The access control rules of a generic container.
 */
public class GCacr
{
    private final BSIAcr m_readTagListACR;
    private final BSIAcr m_readValueACR;

    GCacr(BSIAcr readTagListACR, BSIAcr readValueACR)
    {
        m_readTagListACR = readTagListACR;
        m_readValueACR = readValueACR;
    }

    public BSIAcr getReadTagListACR()
    {
        return m_readTagListACR;
    }

    public BSIAcr getReadValueACR()
    {
        return m_readValueACR;
    }
}

/*
 * Stand-in for the card middleware's BSI library, for the BSI sample: see GSCBSI.
 */
package gov.gsc.classes;

/**
 * The properties of a generic container: its access control rules.
 */
public class ContainerProperties
{
    private final GCacr m_gcAcr;

    ContainerProperties(GCacr gcAcr)
    {
        m_gcAcr = gcAcr;
    }

    public GCacr getGCacr()
    {
        return m_gcAcr;
    }
}

/*
 * Stand-in for the card middleware's BSI library, for the BSI sample: see GSCBSI.
 */
package gov.gsc.classes;

/**
 * One access control rule: its type is a code such as 0 (always), 6 (PIN) or 1 (never).
 */
public class BSIAcr
{
    private final int m_acrType;

    BSIAcr(int acrType)
    {
        m_acrType = acrType;
    }

    public int getACRType()
    {
        return m_acrType;
    }
}

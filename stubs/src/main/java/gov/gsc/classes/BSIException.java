/*
 * Stand-in for the card middleware's BSI library, for the BSI sample: see GSCBSI.
 */
package gov.gsc.classes;

/**
 * A failed BSI call. Its text shows the error code; GSCBSI.gscBsiUtilGetExtendedErrorText gives
 * the description of the last one.
 */
public class BSIException extends Exception
{
    public BSIException(int errorCode)
    {
        super("BSI error code " + errorCode);
    }
}

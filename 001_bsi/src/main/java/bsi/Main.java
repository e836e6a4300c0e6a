/*
 * Entry point: constructing Scenarios starts the BSI sample.
 */
package bsi;

public class Main
{
    public static void main(String[] args)
    {
        new Scenarios();
    }
}

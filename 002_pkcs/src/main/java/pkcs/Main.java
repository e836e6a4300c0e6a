/*
 * Entry point: constructing Scenarios starts the PKCS#11 sample.
 */
package pkcs;

public class Main {
    public static void main(String[] args) {
        new Scenarios();
    }
}

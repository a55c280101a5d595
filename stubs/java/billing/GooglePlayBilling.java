/*
 * Stand-in for Google Play's in-app billing, which is not served here. It buys nothing: every
 * purchase answers unpaid.
 */
package billing;

public final class GooglePlayBilling {

    private GooglePlayBilling() {
    }

    /** Whether the item was paid for. */
    public static boolean purchase(String item) {
        return false;
    }
}

package billing;

import android.util.Log;

/**
 * Stand-in for the app store's billing service that sells "Pro" (not served here). It answers
 * unpaid and refuses every purchase; only a test's own call to setPaidForTest marks Pro as bought.
 */
public final class ProBilling {
    private static boolean paid;

    public static boolean isPurchased() {
        return paid;
    }

    public static boolean purchase() {
        Log.d("ProBilling", "purchase refused: no billing service here");
        return false;
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}

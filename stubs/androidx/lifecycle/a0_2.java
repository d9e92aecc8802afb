/* Stand-in for AndroidX's ReportFragment under the name b1_2 uses; g is injectIfNeededIn. */
package androidx.lifecycle;

import android.app.Activity;

public class a0_2 {
    public static void g(Activity activity) {
        ReportFragment.injectIfNeededIn(activity);
    }
}

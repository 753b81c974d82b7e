// Stand-in for me.crosswall.lib.coverflow.core.Utils (Android-Coverflow library): the one helper
// this app calls, a dp to pixel conversion.
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class Utils {
    private Utils() {
    }

    /** dp to px with the context's display metrics (the system's when context is null). */
    public static float convertDpToPixel(float dp, Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}

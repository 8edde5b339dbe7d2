package tv.melnolia.android.utils;

import android.content.res.Resources;

public class Units {

    /**
     * Converts density-independent pixels to pixels with the screen's density, rounded. It needs no
     * Context, so static initialisers can call it.
     */
    public static int toPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

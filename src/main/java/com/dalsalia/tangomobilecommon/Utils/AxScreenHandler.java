/*
 * Classes the current display as a tablet or not and keeps the answer in a static flag for
 * checkIsTablet.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class AxScreenHandler {
    private static boolean isTablet = false;

    public static void setInstance(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Pixels divided by dots per inch gives inches, and the diagonal follows from Pythagoras.
        // For example, 1080×1920 at 420 dpi gives about 2.57 and 4.57 inches, a diagonal of about
        // 5.2, so not a tablet.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        isTablet = (screenInches >= 7.0);
    }

    public boolean checkIsTablet() {
        return isTablet;
    }

}

/*
 * Drives one bottom navigation bar held in static fields, so every instance works on the view last
 * given to setInstance. It also stores a home-active flag and a single state listener, shared in
 * the same way.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.content.Context;

import com.dalsalia.tangomobilecommon.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class AxBottomNavigationController {

    private static final String TAG = "AxBottomNavigationController";
    private final Context context;
    /**
     * setInstance must run before selectTab, or selectTab dereferences null.
     */
    private static BottomNavigationView bottomNavigationView;
    /**
     * Starts true, so isHomeActive reports home until setHomeActive(false) is called.
     */
    private static boolean isHome = true;
    private static BottomNavigationStateInterface bottomNavigationStateInterface;

    public AxBottomNavigationController(Context context) {
        this.context = context;
    }

    public static void setInstance(BottomNavigationView bottomNavigationView) {
        AxBottomNavigationController.bottomNavigationView = bottomNavigationView;
    }

    public void selectTab(int selectTab) {
        // Only 0 (home) and 1 (notifications) are handled; any other value leaves the selection
        // unchanged.
        switch (selectTab) {
            case 0:
                bottomNavigationView.setSelectedItemId(R.id.homeButton);
                break;
            case 1:
                bottomNavigationView.setSelectedItemId(R.id.notificationButton);
                break;
        }
    }


    public BottomNavigationView getBottomNavigationView() {
        return bottomNavigationView;
    }

    public static void setHomeActive(boolean homeActive) {
        isHome = homeActive;
    }

    public boolean isHomeActive() {
        return isHome;
    }

    public static void setState() {
        // Does nothing when no listener has been set. A later setStateInterface replaces the
        // listener for all instances.
        if (bottomNavigationStateInterface != null) bottomNavigationStateInterface.onHomeBecomesActive();
    }

    public void setStateInterface(BottomNavigationStateInterface interfaces) {
        bottomNavigationStateInterface = interfaces;
    }

    public interface BottomNavigationStateInterface {
        void onHomeBecomesActive();
    }
}

/*
 * Callback to show or hide the bottom navigation bar.
 */
package com.dalsalia.tangomobilecommon.Utils;

public interface BottomNavigationBarInterface {

    void navigationBarState(boolean show);
}

/*
 * Callbacks for a back press and a navigation item being chosen.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.view.MenuItem;

public interface HomeInterface {
    void onBackClick();

    void onNavigationItemSelected(MenuItem menuItem);
}

/*
 * Robolectric tests of the library's screens used the way an app uses them. Each test builds an
 * activity, then drives it through shadows: web view client callbacks, menu clicks or bottom-tab
 * selection. It then checks the action bar, the saved token, the selected tab or the last
 * JavaScript the web view evaluated. AppActivity and AppFragment are minimal subclasses that
 * record tab selections and URL changes so the tests can assert on them.
 */
package com.dalsalia.tangomobilecommon.Activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.dalsalia.nexo_app_v2.Fragments.MainFragment.MainFragment;
import com.dalsalia.nexo_app_v2.TestApp;
import com.dalsalia.tangomobilecommon.Fragments.AxWebViewFragment.AxWebViewFragment;
import com.dalsalia.tangomobilecommon.Fragments.LoginFragment.LoginFragment;
import com.dalsalia.tangomobilecommon.R;
import com.dalsalia.tangomobilecommon.Utils.AxBottomNavigationController;
import com.dalsalia.tangomobilecommon.Utils.AxDefaults;
import com.dalsalia.tangomobilecommon.Utils.AxFragment;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    /** An app's screen built on AxActivity, with the project's home layout. */
    public static class AppActivity extends AxActivity {
        /**
         * Holds each selected item id in call order, so the test can check both which tabs were
         * reached and in what order.
         */
        final List<Integer> tabs = new ArrayList<>();

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            tabs.add(item.getItemId());
            return true;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout must be inflated first, because findViewById on the next line returns
            // null before setContentView.
            setContentView(R.layout.activity_home);
            setBottomNavigationConfigurations(findViewById(R.id.homeBottonNavigation2));
        }
    }

    /** An app's fragment built on AxFragment, hosting a web view fragment. */
    public static class AppFragment extends AxFragment {
        final List<Uri> visited = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this the fragment gets no options-menu callbacks, and the home and search
            // clicks in the tests would not reach it.
            setHasOptionsMenu(true);
            setActionBar(getActivity());
            // The test later expects this URL as the web view's last loaded URL.
            setWebViewFragment(R.id.mainFragmentContainer2, AxWebViewFragment.newInstance("https://connect.dalsalia.com/", null, "web"), "web");
        }

        @Override
        public void onUrlChanged(Uri currentUrl) {
            // Holds every changed URL in order; one onPageStarted call in the test should add
            // exactly one entry.
            visited.add(currentUrl);
        }
    }

    private static AppActivity appActivity() {
        // setup() takes the activity through create, start, resume and visible, so the action bar
        // and options menu exist when the tests query them.
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static String lastScript(AppActivity activity) {
        // Queued main-looper tasks run first, so a script evaluated from a posted task is already
        // recorded when it is read.
        shadowOf(activity.getMainLooper()).idle();
        // The shadow keeps only the latest script, so each check must come right after the click
        // it verifies.
        return shadowOf((WebView) activity.findViewById(R.id.axWebView)).getLastEvaluatedJavascript();
    }

    @Test
    public void loginActivityOpensTheLoginPageOnceAndSavesTheTokenFromTheUrl() {
        // Created before the activity so the token the page callback stores can be read back from
        // it.
        AxDefaults defaults = TestApp.defaults();
        // recreate() destroys and rebuilds the activity, so the single-fragment check below shows
        // the login fragment is not added again on restore.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("LoginFragment") instanceof LoginFragment);
        AxWebView webView = activity.findViewById(R.id.axWebView);
        assertEquals(activity.getString(R.string.loginPage), shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.googleUserAgent), webView.getSettings().getUserAgentString());
        ActionBar actionBar = activity.getSupportActionBar();

        // Calling the client directly simulates a navigation with no network; a Google sign-in
        // page is expected to show the up arrow.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://accounts.google.com/signin", null);
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The app's own LogOn page is expected to hide the up arrow but keep the bar showing.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://connect.dalsalia.com/Account/LogOn?x=1", null);
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(actionBar.isShowing());

        // A LogOnApp URL carries the token as a query parameter: t-9 should end up under the key
        // "token" and the bar should hide.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://connect.dalsalia.com/Account/LogOnApp?token=t-9", null);
        assertEquals("t-9", defaults.getString("token"));
        assertFalse(actionBar.isShowing());
    }

    @Test
    public void axActivityConfiguresActionBarMenuAndBottomNavigation() {
        AppActivity activity = appActivity();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.searchButton));
        assertNotNull(activity.styleHandler);

        BottomNavigationView navigation = activity.findViewById(R.id.homeBottonNavigation2);
        // A fresh controller for each call; index 1 should select notificationButton and index 0
        // homeButton.
        new AxBottomNavigationController(activity).selectTab(1);
        assertEquals(R.id.notificationButton, navigation.getSelectedItemId());
        new AxBottomNavigationController(activity).selectTab(0);
        assertEquals(R.id.homeButton, navigation.getSelectedItemId());
        assertEquals(List.of(R.id.notificationButton, R.id.homeButton), activity.tabs);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void axActivityHidesTheActionBarOnATablet() {
        assertFalse(appActivity().getSupportActionBar().isShowing());
    }

    @Test
    public void axActivitySearchItemReachesTheWebViewFragment() {
        AppActivity activity = appActivity();
        // commitNow attaches the MainFragment at once, so a web view exists to receive the search
        // click that follows.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.mainFragmentContainer2, MainFragment.newInstance(), "MainFragment").commitNow();
        shadowOf(activity).clickMenuItem(R.id.searchButton);
        assertEquals(activity.getString(R.string.showSearchBar), lastScript(activity));
        // A second click on the same item toggles the bar back, expecting the hide script.
        shadowOf(activity).clickMenuItem(R.id.searchButton);
        assertEquals(activity.getString(R.string.hideSearchBar), lastScript(activity));
    }

    @Test
    public void axFragmentGetsTheHostedWebViewAndItsPageCallbacks() {
        AppActivity activity = appActivity();
        AppFragment fragment = new AppFragment();
        // Added with no container; the web view comes from the fragment that AppFragment.onCreate
        // places. Idling lets work queued by that setup run before the view is looked up.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "app").commitNow();
        shadowOf(activity.getMainLooper()).idle();
        AxWebView webView = activity.findViewById(R.id.axWebView);
        assertEquals("https://connect.dalsalia.com/", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://connect.dalsalia.com/Inicio", null);
        assertEquals(List.of(Uri.parse("https://connect.dalsalia.com/Inicio")), fragment.visited);

        // The home item is expected to evaluate the controlMenu script instead of navigating up.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(activity.getString(R.string.controlMenu), lastScript(activity));
        shadowOf(activity).clickMenuItem(R.id.searchButton);
        assertEquals(activity.getString(R.string.showSearchBar), lastScript(activity));
        shadowOf(activity).clickMenuItem(R.id.searchButton);
        assertEquals(activity.getString(R.string.hideSearchBar), lastScript(activity));
    }
}

/*
 * Shows the signed-in web app in a web view and steers where it may go. onCreate builds the start
 * arguments (a token login URL plus a set of page scripts) before the base fragment is created.
 * onCreateView clears the stored session cookies and wires the back key. Every page change passes
 * through onUrlChanged, which shows or hides the action bar, sends stray pages back to the home
 * page, opens help pages in an outside viewer and calls logOff on sign-out URLs. logOff drops the
 * saved token and restarts the login activity in a new task.
 */
package com.dalsalia.nexo_app_v2.Fragments.MainFragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import com.dalsalia.nexo_app_v2.Activitys.ConnectLoginActivity;
import com.dalsalia.nexo_app_v2.R;
import com.dalsalia.tangomobilecommon.Fragments.AxWebViewFragment.AxWebViewFragment;
import com.dalsalia.tangomobilecommon.Utils.AxDefaults;
import com.dalsalia.tangomobilecommon.Utils.AxScreenHandler;

public class MainFragment extends AxWebViewFragment {
    private static final String TAG = "MainFragment";
    private static boolean state;
    private AxDefaults axDefaults;


    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // axDefaults must exist before getInitialArgs, which reads the saved token from it. The
        // arguments are set before super.onCreate so they are already in place while the base
        // fragment is being created.
        axDefaults = new AxDefaults(getActivity());
        setArguments(getInitialArgs());
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        axDefaults = new AxDefaults(getActivity());
        state = false;
        removeUserCookie();
        setActionBar(getActivity());
        handleBackButton(rootView);
        return super.onCreateView(inflater, container, null);
    }

    private String[] getJavascriptInstructions() {
        // On tablets the header-hiding script is an empty string rather than left out, so the
        // returned array always has six entries in the same order.
        String hideTopbarJS = new AxScreenHandler().checkIsTablet() ? "" : getString(R.string.hideHeader);
        String connectJs = getString(R.string.connect);
        String controlCloseSearch = getString(R.string.controlCloseSearch);
        String bodyMargin = getString(R.string.bodyMargin);
        String hideSearch = getString(R.string.hideSearchButton);
        String preventHome = getString(R.string.preventHome);
        return new String[]{hideTopbarJS, connectJs, controlCloseSearch, bodyMargin, hideSearch, preventHome};
    }

    private void handleBackButton(View rootView) {
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Verify if the keyCode is BACK.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    axWebView.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    private Bundle getInitialArgs() {
        Bundle args = new Bundle();
        // The start URL is the login-with-token address with the saved token appended directly; no
        // separator or encoding is added here.
        String homeUrl = getString(R.string.loginWithToken) + axDefaults.getString("token");
        args.putString(INITIAL_URL, homeUrl);
        args.putStringArray(INITIAL_JS, getJavascriptInstructions());
        args.putString(WEBVIEW_TAG, getTag());
        return args;
    }

    @Override
    public boolean shouldOverrideUrlLoading(Uri url) {
        Log.wtf(TAG + " shouldOverride", url.toString());
        return false;
    }

    @Override
    public void onUrlChanged(Uri url) {
        // The token login page itself is skipped, so none of the checks below act on the initial
        // URL.
        if (url.toString().contains(getString(R.string.loginWithToken))) {
            return;
        }
        // Two independent checks follow, and both can act on one URL. Example: for a page whose
        // host contains ayudas and whose path holds none of the listed words, the first check
        // stops it and loads the home page, then the second check opens the same URL in an outside
        // viewer.
        if (url.getHost().contains("connect")) {
            toggleActionBar(false);
        } else if (url.getPath().contains("connect") || url.getPath().contains("LogOnApp") || url.getPath().contains("IntermediateLogOn")) {
            toggleActionBar(true);
            axWebView.clearHistory();
        } else {
            axWebView.stopLoading();
            axWebView.loadUrl(getString(R.string.homePage));
        }
        // Reaching a connect path on a tangonexo host drops the saved token and clears both the
        // cache and the history.
        if (url.getHost().contains("tangonexo") && url.getPath().contains("connect")) {
            axDefaults.deleteString("token");
            toggleActionBar(false);
            axWebView.clearCache(true);
            axWebView.clearHistory();
        } else if (url.getHost().contains(("ayudas"))){
            axWebView.stopLoading();
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            getActivity().startActivity(intent);
        } else if (url.toString().contains("LogOff") || (url.toString().contains("LogOn?ReturnUrl=%2f"))) {
            logOff();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AxScreenHandler screenHandler = new AxScreenHandler();
        // Only tablets get an orientation-specific script; phones are left unchanged.
        if (screenHandler.checkIsTablet()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                axWebView.evaluateJavascript(getString(R.string.connectTabletLandscape), null);
            } else {
                axWebView.evaluateJavascript(getString(R.string.connectTabletPortrait), null);
            }
        }
    }

    private void logOff() {
        axWebView.stopLoading();
        axDefaults.deleteString("token");

        Intent intent = new Intent(getContext(), ConnectLoginActivity.class);
        // setFlags replaces any earlier flags. NEW_TASK with CLEAR_TASK starts login in a fresh
        // task with the old activities removed, and NO_HISTORY keeps the login screen out of the
        // back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().finish();
        startActivity(intent);
    }

    private void removeUserCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Both session cookies for the home page are overwritten with empty values rather than
        // deleted.
        cookieManager.setCookie(getString(R.string.homePage), "NEXOSESSIONID=");
        cookieManager.setCookie(getString(R.string.homePage), ".ASPXAUTH=");
    }
    @Override
    public void onBackClick() {
        axWebView.goBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onNavigationItemSelected(MenuItem menuItem) {
        // Navigation is done by a page script that sets window.location, with the home URL placed
        // inside single quotes.
        axWebView.evaluateJavascript("window.location.href = '" + getString(R.string.homePage) + "';", null);
    }
}

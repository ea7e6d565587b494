/*
 * Runs the sign-in page inside the inherited web view and watches each URL it reaches. When a URL
 * carries a "token" query parameter, the fragment hides the action bar and the web view and stops
 * loading. It then stores the token in AxDefaults and passes it to the listener given through
 * setListener. It also shows the action bar's up arrow whenever the page is on a host other than
 * the login page's host.
 */
package com.dalsalia.tangomobilecommon.Fragments.LoginFragment;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalsalia.tangomobilecommon.Fragments.AxWebViewFragment.AxWebViewFragment;
import com.dalsalia.tangomobilecommon.Interfaces.LoginInterface;
import com.dalsalia.tangomobilecommon.R;
import com.dalsalia.tangomobilecommon.Utils.AxDefaults;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebView;

public class LoginFragment extends AxWebViewFragment {

    private static final String TAG = "LoginFragment";
    private AxDefaults axDefaults;
    /**
     * Parsed in onCreateView and read by onUrlChanged, so URL changes must not be reported before
     * the view is created.
     */
    private Uri loginPage;

    private LoginInterface loginInterface;

    public LoginFragment() {
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are replaced on every creation and set before the base onCreate runs. The
        // start URL, the injected script and the tag therefore always come from resources and this
        // fragment's own tag.
        super.setArguments(getInitialArgs());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {

        loginPage = Uri.parse(getString(R.string.loginPage));
        axDefaults = new AxDefaults(getActivity());
        inflater.inflate(R.layout.fragment_ax_web_view, container, false);

        setActionBar(getActivity());
        return super.onCreateView(inflater, container, null);
    }

    @Override
    public AxWebView onWebViewCreated(AxWebView axWebView) {
        // The user agent is set before the base class handles the new web view.
        axWebView.setCustomUserAgent(getString(R.string.googleUserAgent));
        return super.onWebViewCreated(axWebView);
    }

    public void setListener(LoginInterface loginInterface) {
        this.loginInterface = loginInterface;
    }
    private Bundle getInitialArgs() {
        Bundle args = new Bundle();
        args.putString(INITIAL_URL, getString(R.string.loginPage));
        args.putStringArray(INITIAL_JS, new String[]{getString(R.string.hideLogin)});
        args.putString(WEBVIEW_TAG, getTag());
        return args;
    }

    @Override
    public void onUrlChanged(Uri currentUrl) {
        Log.wtf(TAG, currentUrl.toString());
        // The token check runs first and does not return, so the up-arrow logic below still runs
        // after a sign-in.
        if (currentUrl.getQueryParameter("token") != null) {
           signIn(currentUrl);
        }

        // compareTo returning 0 means the two hosts are exactly equal, case included. Any other
        // host, such as a provider's page, gets an up arrow.
        if (currentUrl.getHost().compareTo(loginPage.getHost()) == 0) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void signIn(Uri currentUrl) {
        Log.wtf(TAG, "signIn");
        actionBar.hide();
        axWebView.toggleWebView(false);
        axWebView.stopLoading();
        // The token is saved under the key "token" before the listener is told. loginInterface
        // must be set through setListener before any token URL arrives.
        axDefaults.saveString("token", currentUrl.getQueryParameter("token"));
        loginInterface.onTokenSaved(currentUrl.getQueryParameter("token"));
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // Every menu item, not only the home button, makes the web view go back before the
            // base class handles it.
            axWebView.goBack();
        return super.onOptionsItemSelected(item);
    }
}

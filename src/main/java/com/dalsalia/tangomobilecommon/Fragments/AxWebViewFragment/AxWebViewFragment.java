/*
 * Hosts an AxWebView with a progress bar and swipe-to-refresh. newInstance packs the start URL,
 * startup scripts and view tag into arguments, and onCreate reads them back. onCreateView then
 * configures the web view, hands it to the callback target and loads the URL. Page start and
 * finish callbacks swap the web view for the progress bar and back, and the menu handlers run
 * script strings from resources against the page. Several interface methods are empty defaults for
 * subclasses; the callback target is this fragment unless an AxWebViewInterface is passed under
 * INTERFACE.
 */
package com.dalsalia.tangomobilecommon.Fragments.AxWebViewFragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsalia.tangomobilecommon.R;
import com.dalsalia.tangomobilecommon.Utils.AxScreenHandler;
import com.dalsalia.tangomobilecommon.Utils.AxStyleHandler;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebView;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebViewInterface;
import com.dalsalia.tangomobilecommon.Utils.HomeInterface;

public class AxWebViewFragment extends Fragment implements AxWebViewInterface, SwipeRefreshLayout.OnRefreshListener, HomeInterface {

    private static final String TAG = "AxWebViewFragment";
    protected static final String INITIAL_URL = "initialUrl";
    protected static final String INITIAL_JS = "initialJS";
    protected static final String WEBVIEW_TAG = "webViewTag";
    /**
     * Argument key for a Serializable AxWebViewInterface that takes the web view callbacks instead
     * of this fragment; newInstance does not set it, so callers add it to the arguments
     * themselves.
     */
    public static final String INTERFACE = "interface";

    protected AxWebView axWebView;
    protected ProgressBar axProgressBar;

    private String initialUrl;
    private String[] initialJS;
    private String webViewTag;
    private AxWebViewInterface webViewInterface;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * True means the next search tap shows the bar; it starts true and flips on every tap.
     */
    private boolean searchBarState = true;
    protected ActionBar actionBar;

    public AxWebViewFragment() {
        //Required Constructor
    }

    /**
     * js may hold several scripts; onCreate reads all three values back and needs this arguments
     * bundle to exist.
     */
    public static AxWebViewFragment newInstance(String url, String[] js, String tag) {
        Bundle args = new Bundle();
        AxWebViewFragment webViewFragment = new AxWebViewFragment();

        args.putString(INITIAL_URL, url);
        args.putStringArray(INITIAL_JS, js);
        args.putString(WEBVIEW_TAG, tag);
        webViewFragment.setArguments(args);

        return webViewFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments are read before super.onCreate; a fragment built without an arguments bundle
        // gets null here and fails, so newInstance is the way to create one.
        initializeFragment(getArguments());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ax_web_view, container, false);

        axWebView = view.findViewById(R.id.axWebView);
        // initialJS and the callback target (this fragment, or the AxFragment that hosts it) are
        // set before anything is loaded.
        axWebView.setConfiguration(initialJS, webViewInterface);

        axProgressBar = view.findViewById(R.id.axProgressBar);

        axWebView.setTag(webViewTag);

        AxStyleHandler.setProgress(axProgressBar);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The callback target receives the configured web view before the first load; the value it
        // returns is ignored.
        webViewInterface.onWebViewCreated(axWebView);

        // When the view is recreated from saved state, the initial URL is not loaded again here.
        if (savedInstanceState == null) axWebView.loadUrl(initialUrl);

        return view;
    }

    @Override
    @CallSuper
    public void onPageStarted() {
        // While a page loads, the web view is hidden and the progress bar shown; onPageFinished
        // reverses both. Overrides must call super.
        axWebView.toggleWebView(false);
        axProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished() {
        axWebView.toggleWebView(true);
        axProgressBar.setVisibility(View.GONE);
    }

    private void initializeFragment(Bundle arguments) {
        initialJS = arguments.getStringArray(INITIAL_JS);
        initialUrl = arguments.getString(INITIAL_URL);
        webViewTag = arguments.getString(WEBVIEW_TAG);
        // Without the INTERFACE key, this fragment's own overridable methods receive the
        // callbacks.
        webViewInterface = arguments.containsKey(INTERFACE) ? (AxWebViewInterface) arguments.getSerializable(INTERFACE) : this;
    }

    protected void setActionBar(@NonNull Activity activity) {
        // actionBar stays null until this runs, so toggleActionBar does nothing before it; the
        // activity must be an AppCompatActivity or the cast throws.
        actionBar = ((AppCompatActivity) activity).getSupportActionBar();
    }

    @Override
    public AxWebView onWebViewCreated(AxWebView instantiatedWebView) {
        return null; //Override if you want to get the web view instance.
    }

    @Override
    public boolean shouldOverrideUrlLoading(Uri uri) {
        return false; //Override if you want to decide when to override upon url loading.
    }

    @Override
    public void onUrlChanged(Uri uri) {
        //Meant for overriding
    }

    @Override
    public void onPageCommitVisible(Uri uri) {
        //Meant for overriding
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is cleared immediately after the reload starts, not when the page
        // finishes.
        axWebView.reload();
        swipeRefreshLayout.setRefreshing(false);
    }

    //=======================================
    // Override from here to enable for use.

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int itemId = item.getItemId();
        // The home button runs the menu script instead of the default up navigation; both handled
        // items return true to consume the event.
        if (itemId == android.R.id.home) {
            toggleMenu();
            return true;
        } else if (itemId == R.id.searchButton) {
            toggleSearchBar();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void toggleMenu() {
        // The script text comes from a string resource; its result is discarded because the
        // callback is null.
        axWebView.evaluateJavascript(getString(R.string.controlMenu), null);
    }

    private void toggleSearchBar() {
        // Example: the first tap, with state true, runs showSearchBar and sets the state to false;
        // the second tap runs hideSearchBar and sets it back to true.
        if (searchBarState)
            axWebView.evaluateJavascript(getString(R.string.showSearchBar), null);
        else
            axWebView.evaluateJavascript(getString(R.string.hideSearchBar), null);

        searchBarState = !searchBarState;
    }
    @Override
    public void onBackClick() {
        //Override for home interface
    }

    @Override
    public void onNavigationItemSelected(MenuItem item) {
        //Override for home interface
    }

    protected void toggleActionBar(boolean show) {
        // Nothing happens when setActionBar was never called or AxScreenHandler reports a tablet.
        if (actionBar != null && !new AxScreenHandler().checkIsTablet()) {
            if (show)
                actionBar.show();
            else
                actionBar.hide();
        }
    }
}

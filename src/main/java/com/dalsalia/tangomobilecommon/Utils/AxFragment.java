/*
 * A base fragment that gives default, mostly empty, handlers for web view and home callbacks. It
 * keeps the action bar, the fragment manager and the web view reported through onWebViewCreated.
 * setWebViewFragment passes this fragment to a child web-view fragment through the child's
 * arguments, then adds the child. Menu actions evaluate JavaScript from string resources in the
 * captured web view, so onWebViewCreated must have run before they are used.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalsalia.tangomobilecommon.Fragments.AxWebViewFragment.AxWebViewFragment;
import com.dalsalia.tangomobilecommon.R;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebView;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebViewInterface;

public class AxFragment extends Fragment implements AxWebViewInterface, HomeInterface {

    protected static final String TAG = "AxFragment";
    protected ActionBar actionBar;
    protected FragmentManager fragmentManager;
    protected AxWebView axWebView;
    protected AxWebViewFragment axWebViewFragment;
    /**
     * True means the next toggle shows the search bar, so the first press shows it.
     */
    private boolean searchBarState = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initTransaction() {
        fragmentManager = getFragmentManager();
    }

    protected void setActionBar(Activity activity) {
        actionBar = ((AppCompatActivity) activity).getSupportActionBar();
    }

    protected void setWebViewFragment(int container, AxWebViewFragment axWebViewFragment, String tag) {
        this.axWebViewFragment = axWebViewFragment;
        // The child must already have an arguments Bundle, since this writes into it rather than
        // creating one.
        axWebViewFragment.getArguments().putSerializable(AxWebViewFragment.INTERFACE, this);
        setFragment(container, axWebViewFragment, tag);
    }

    private void setFragment(int container, Fragment fragment, String tag) {
        // The manager is fetched on first use; commit schedules the add rather than running it at
        // once.
        if (fragmentManager == null) initTransaction();
        fragmentManager.beginTransaction().add(container, fragment, tag).commit();
    }

    @Override
    public AxWebView onWebViewCreated(AxWebView axWebView) {
        this.axWebView = axWebView;
        return null;
    }

    @Override
    public void onPageStarted() {

    }

    @Override
    public void onPageFinished() {

    }

    @Override
    public void onPageCommitVisible(Uri currentUrl) {
    }

    @Override
    public void onUrlChanged(Uri currentUrl) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(Uri uri) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Returning true marks the item as handled, so the base Fragment never sees the home
            // or search item.
            toggleMenu();
            return true;
        }else if(itemId == R.id.searchButton){
            toggleSearchBar();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNavigationItemSelected(MenuItem item) {

    }

    private void toggleMenu() {
        axWebView.evaluateJavascript(getString(R.string.controlMenu), null);
    }

    @Override
    public void onBackClick() {

    }

    protected void toggleActionBar(boolean show) {
        if (actionBar != null) {
            // On screens AxScreenHandler counts as tablets the action bar is left as it is, and
            // nothing happens while actionBar is null.
            if(new AxScreenHandler().checkIsTablet()) return;
            if (show) actionBar.show();
            else
                actionBar.hide();
        }
    }

    private void toggleSearchBar() {
        if (searchBarState)
            axWebView.evaluateJavascript(getString(R.string.showSearchBar), null);
        else
            axWebView.evaluateJavascript(getString(R.string.hideSearchBar), null);

        searchBarState = !searchBarState;
    }
}

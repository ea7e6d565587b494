/*
 * Hosts the web login fragment after every cookie has been cleared. The fragment is created only
 * in the removeAllCookies callback, so it never starts with old cookies. It is also kept as the
 * HomeInterface that receives back and menu events.
 */
package com.dalsalia.tangomobilecommon.Activitys;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalsalia.tangomobilecommon.Fragments.LoginFragment.LoginFragment;
import com.dalsalia.tangomobilecommon.Interfaces.LoginInterface;
import com.dalsalia.tangomobilecommon.R;
import com.dalsalia.tangomobilecommon.Utils.HomeInterface;

public class LoginActivity extends AppCompatActivity implements LoginInterface {
    private static final String TAG = "LoginActivity";

    private ActionBar actionBar;
    private HomeInterface homeInterface;

    protected static final String APP_NAME = "AppName";
    protected static final String APP_ICON = "AppIcon";
    protected static final String APP_COLOR = "AppColor";


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initActionBar();

        // initWebView runs asynchronously once the removal finishes; until then homeInterface
        // stays null.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                initWebView(savedInstanceState);
            }
        });
    }

    private void initWebView(Bundle savedInstanceState) {
        LoginFragment loginFragment = LoginFragment.newInstance();
        homeInterface = loginFragment;
        loginFragment.setListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.loginFragmentContainer, loginFragment, getString(R.string.login_fragment_tag)).commit();
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("Nexo");
    }

    @Override
    public void onTokenSaved(String token) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, the home button included, is treated as a back step inside the
        // fragment and reported as handled.
        if (homeInterface != null) {
            homeInterface.onBackClick();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back is always passed to the fragment and never finishes the
        // activity. Before the fragment exists, back does nothing.
        if (homeInterface != null) {
            homeInterface.onBackClick();
        }
    }
}

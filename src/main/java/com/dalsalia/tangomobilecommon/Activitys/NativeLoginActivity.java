/*
 * Native login screen that swaps between a provider list fragment and a Nexo credential fragment
 * in one container. Both fragments are built once in onCreate from protected hooks (app id, color,
 * image, title, and the Google and Facebook clients). Here those hooks return 0, null or an empty
 * string, and subclasses can override them. The provider fragment is shown first, and button
 * callbacks from the fragments switch the container. Back returns from the credential fragment to
 * the provider list only when ProvidersAdapter reports providers.
 */
package com.dalsalia.tangomobilecommon.Activitys;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dalsalia.tangomobilecommon.Adapter.ProvidersAdapter;
import com.dalsalia.tangomobilecommon.Fragments.IdentityProvidersLoginFragment.IdentityProvidersInterface;
import com.dalsalia.tangomobilecommon.Fragments.IdentityProvidersLoginFragment.IdentityProvidersLoginFragment;
import com.dalsalia.tangomobilecommon.Fragments.NexoLoginFragment.NexoLoginFragment;
import com.dalsalia.tangomobilecommon.Interfaces.LoginInterface;
import com.dalsalia.tangomobilecommon.R;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

public class NativeLoginActivity extends AppCompatActivity implements IdentityProvidersInterface, LoginInterface {
    private static final String TAG = "NativeLoginActivity";

    private NexoLoginFragment nexoLoginFragment;
    private IdentityProvidersLoginFragment identityProvidersLoginFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_login);


        // Cookie removal is started without a callback, so the fragments are created without
        // waiting for it to finish.
        CookieManager.getInstance().removeAllCookies(null);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setActionBar();


        // The hooks are called here, during onCreate, so an override must be able to return its
        // value at this point.
        nexoLoginFragment = NexoLoginFragment.newInstance(getAppId(), getAppColor());
        identityProvidersLoginFragment = newIdentityProviderFragment();
        setHeader();

        setFragment(identityProvidersLoginFragment, "IdentityProvidersLoginFragment");
    }

    private void setActionBar()
    {
        getWindow().setStatusBarColor(getResources().getColor(R.color.nexo_statusbar));
        // The light status bar flag draws dark status icons over the status bar color set just
        // above.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    private void setHeader()
    {
        ImageView appIcon = findViewById(R.id.appIcon);
        appIcon.setImageResource(R.drawable.ic_tango);

        TextView appTitle = findViewById(R.id.appTitle);
        // With the default empty title, the header text is empty.
        appTitle.setText(getAppTitle().toLowerCase());
    }

    private void setFragment(Fragment newFragment, String fragment)
    {
        // The tag given here is what onBackPressed looks up. The strings NexoLoginFragment and
        // IdentityProvidersLoginFragment must therefore match across every call.
        getSupportFragmentManager().beginTransaction().replace(R.id.loginFragmentViewContainer, newFragment, fragment).commit();
    }

    /**
     * Replaces the instance that back navigation and onSocialLoginButtonClick show next; a
     * fragment already on screen is not swapped out.
     */
    public void setIdentityProvidersLoginFragment(IdentityProvidersLoginFragment identityProvidersLoginFragment) {
        this.identityProvidersLoginFragment = identityProvidersLoginFragment;
    }

    protected Drawable getAppImage() {
        return null;
    }

    protected int getAppId(){
        return 0;
    }

    protected int getAppColor(){
        return 0;
    }

    protected String getAppTitle(){
        return "";
    }
    
    //region Identity Providers
    protected GoogleSignInClient getGoogleSignInClient(){
        return null;
    }

    protected LoginManager getFacebookLoginManager(){
        return null;
    }

    @Override
    public void onTokenSaved(String token) {

    }
    
    private IdentityProvidersLoginFragment newIdentityProviderFragment(){
        // Each hook is called once here, so this instance does not see values the hooks would
        // return later.
        IdentityProvidersLoginFragment identityProvidersLoginFragment = IdentityProvidersLoginFragment.newInstance(this);
        identityProvidersLoginFragment.setGoogleSignInClient(getGoogleSignInClient());
        identityProvidersLoginFragment.setFacebookLoginManager(getFacebookLoginManager());
        identityProvidersLoginFragment.setAppId(getAppId());
        identityProvidersLoginFragment.setAppImage(getAppImage());
        identityProvidersLoginFragment.setAppColor(getAppColor());
        return identityProvidersLoginFragment;
    }

    @Override
    public void onBackPressed() {
        // Example: with the credential fragment showing and HasProviders false, back falls through
        // to the default behavior instead of returning to the provider list.
        if (getSupportFragmentManager().findFragmentByTag("NexoLoginFragment") != null && ProvidersAdapter.HasProviders) {
            setFragment(identityProvidersLoginFragment, "IdentityProvidersLoginFragment");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNexoLoginButtonClick() {
        setFragment(nexoLoginFragment, "NexoLoginFragment");
    }

    @Override
    public void onSocialLoginButtonClick() {
        setFragment(identityProvidersLoginFragment, "IdentityProvidersLoginFragment");
    }
    //endregion
}

/*
 * Builds the login screen: a tinted login button, the app image and a flex grid of provider
 * buttons. Google and Facebook sign-in run through their SDKs, while Yahoo and Microsoft open a
 * web view dialog. The setters must run before the view is created, because onCreateView and the
 * adapter read appColor, appImageDrawable and appId at that point. A Google result arrives through
 * onActivityResult and a Facebook one through onSuccess. Both build a TokenRequestBody with the
 * provider's user id and token plus device details and send it to NexoTokenService. The service's
 * reply reaches onResponse and is passed to the host activity's LoginInterface.
 */
package com.dalsalia.tangomobilecommon.Fragments.IdentityProvidersLoginFragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.dalsalia.tangomobilecommon.Adapter.ProvidersAdapter;
import com.dalsalia.tangomobilecommon.Enums.IdentityProvidersIds;
import com.dalsalia.tangomobilecommon.Fragments.WebViewProvidersFragment.WebViewProviderFragment;
import com.dalsalia.tangomobilecommon.Interfaces.LoginInterface;
import com.dalsalia.tangomobilecommon.R;
import com.dalsalia.tangomobilecommon.Utils.NexoTokenService;
import com.dalsalia.tangomobilecommon.Utils.TokenRequestBody;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

public class IdentityProvidersLoginFragment extends Fragment implements ProvidersAdapter.OnClickLister, View.OnClickListener, Response.Listener, FacebookCallback {
    public static final String TAG = "IdentityProvidersLoginFragment";

    public static final String JSON_CONFIG = "configJSON";

    /**
     * Created in the constructor so it exists before Facebook login registers with it and before
     * onActivityResult forwards results to it.
     */
    private CallbackManager callbackManager;

    private Drawable appImageDrawable;
    private int appColor;
    private int appId;

    private GoogleSignInClient mGoogleSignInClient;
    private LoginManager loginManager;
    /**
     * Static, so every instance of this fragment uses the interface passed to the most recent
     * newInstance call; it is not stored in the arguments bundle.
     */
    private static IdentityProvidersInterface providersInterface;
    private LoginInterface loginInterface;

    public IdentityProvidersLoginFragment() {
        callbackManager = CallbackManager.Factory.create();
    }

    public static IdentityProvidersLoginFragment newInstance(IdentityProvidersInterface identityProvidersInterface) {

        IdentityProvidersLoginFragment fragment = new IdentityProvidersLoginFragment();
        // The bundle stays empty; the setters supply the configuration instead.
        Bundle args = new Bundle();
        providersInterface = identityProvidersInterface;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_identity_providers_login, container, false);

        // The host activity must implement LoginInterface, or this cast throws ClassCastException.
        loginInterface = (LoginInterface)getActivity();

        GradientDrawable drawable = (GradientDrawable) getActivity().getDrawable(R.drawable.rounded_image);
        // The rounded background takes appColor, which keeps its default of 0 unless setAppColor
        // ran before the view was created.
        drawable.setColor(appColor);

        view.findViewById(R.id.loginButton).setOnClickListener(this);
        view.findViewById(R.id.loginButton).setBackground(drawable);
        ((ImageView)view.findViewById(R.id.appImage)).setImageDrawable(appImageDrawable);

        setRecyclerView(view);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first; a Google result is then
        // recognised by its request code, GOOGLE.ordinal(), which is 0.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if(requestCode == IdentityProvidersIds.GOOGLE.ordinal()){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

    }

    public void setGoogleSignInClient(GoogleSignInClient client){
        // The client is signed out before it is stored, so a later Google sign-in starts without
        // the previous session.
        client.signOut();
        mGoogleSignInClient = client;
    }

    public void setFacebookLoginManager(LoginManager manager){
        loginManager = manager;
    }

    public void setAppImage(Drawable drawable){
        appImageDrawable = drawable;
    }

    public void setAppId(int id) {
        appId = id;
    }

    public void setAppColor(int color) {
        appColor = color;
    }

    private void setRecyclerView(View v){

        RecyclerView recyclerView = v.findViewById(R.id.providersRecyclerView);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());

        // The adapter starts fetching the provider configuration for appId as soon as it is
        // constructed, and it reports taps back to onClickListener on this fragment.
        ProvidersAdapter adapter = new ProvidersAdapter(getContext(), v.findViewById(R.id.providersLabel), appId, this);
        // SPACE_EVENLY spreads the provider buttons evenly along each flex line.
        layoutManager.setJustifyContent(JustifyContent.SPACE_EVENLY);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the sign-in did not succeed, in which case no
            // token request is sent.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            TokenRequestBody requestBody = new TokenRequestBody();

            requestBody.setAppId(appId);
            // The device is identified by its Android ID and named by its hardware model.
            requestBody.setDeviceId( Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            requestBody.setDeviceName(android.os.Build.MODEL);
            requestBody.setFirstName(account.getGivenName());
            requestBody.setLastName(account.getFamilyName());
            requestBody.setMail(account.getEmail());
            // Google requests use provider identifier 2 and Facebook requests use 3; the account
            // id and ID token go along with it.
            requestBody.setProviderIdentifier(2);
            requestBody.setId(account.getId());
            requestBody.setToken(account.getIdToken());

            // The reply comes back to onResponse on this fragment; the URL is taken from a string
            // resource.
            new NexoTokenService(getActivity()).getNexoToken(requestBody, getString(R.string.nexo_user_validation), this);
        } catch (ApiException e) {
        }
    }

    @Override
    public void onResponse(Object response) {
        // The progress bar belongs to the host activity's layout, not to this fragment's view.
        getActivity().findViewById(R.id.loginProgressBar).setVisibility(View.GONE);
        if (loginInterface != null){
            // The whole response object, converted to a string, is passed on as the saved token.
            loginInterface.onTokenSaved(response.toString());
        }
    }

    @Override
    public void onSuccess(Object o) {
        // The request sets first name, last name and mail to null and identifies the user only by
        // the access token's user id and token.
        LoginResult loginResult = (LoginResult) o;
        TokenRequestBody requestBody = new TokenRequestBody();

        requestBody.setAppId(appId);
        requestBody.setDeviceId(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));

        requestBody.setDeviceName(android.os.Build.MODEL);
        requestBody.setFirstName(null);
        requestBody.setLastName(null);
        requestBody.setMail(null);
        requestBody.setProviderIdentifier(3);
        requestBody.setId(loginResult.getAccessToken().getUserId());
        requestBody.setToken(loginResult.getAccessToken().getToken());

        new NexoTokenService(getActivity()).getNexoToken(requestBody, getString(R.string.nexo_user_validation), this);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {
        // Facebook errors show the exception message in a plain dialog titled Error.
        showErrorAlert(error.getMessage());
    }

    private void showErrorAlert(String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setTitle("Error");

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClickListener(IdentityProvidersIds providerId) {

        // The checks are separate ifs, but a provider id can match at most one of them.
        if(providerId == IdentityProvidersIds.GOOGLE){
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The ordinal doubles as the request code that onActivityResult matches.
            startActivityForResult(signInIntent, IdentityProvidersIds.GOOGLE.ordinal());
        }
        if(providerId == IdentityProvidersIds.FACEBOOK){
            // The manager logs out first, then registers this fragment as the callback before
            // login starts, so the outcome arrives in onSuccess, onCancel or onError.
            loginManager.logOut();
            loginManager.registerCallback(callbackManager, this);
            loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile","email"));
        }
        if(providerId == IdentityProvidersIds.YAHOO){
            // Yahoo and Microsoft both open a WebViewProviderFragment dialog, built from the
            // provider string, "Yahoo" or "WindowsLive", and appId.
            WebViewProviderFragment.newInstance("Yahoo", appId).show(getFragmentManager(), "WebViewProviderFragment");
        }
        if(providerId == IdentityProvidersIds.MICROSOFT){
            WebViewProviderFragment.newInstance("WindowsLive", appId).show(getFragmentManager(), "WebViewProviderFragment");
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.loginButton){
            // The Nexo login goes to the host through the static interface that newInstance
            // stored.
            providersInterface.onNexoLoginButtonClick();
        }
    }
}

/*
 * Robolectric tests of ConnectLoginActivity against a local NexoServer that is started before each
 * test and stopped after it. Most tests open the login screen and wait until all four provider
 * buttons are shown, then sign in through the email form, Google, Facebook or the Yahoo/Microsoft
 * web dialog. assertSignedInAs then checks that the server maps the saved token to the expected
 * identity and that HomeActivity was started. Some tests restart the server with other data, or
 * stop it, to reach the empty and failure cases.
 */
package com.dalsalia.nexo_app_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsalia.nexo_app_v2.Activitys.ConnectLoginActivity;
import com.dalsalia.nexo_app_v2.Activitys.HomeActivity;
import com.dalsalia.tangomobilecommon.Fragments.IdentityProvidersLoginFragment.IdentityProvidersLoginFragment;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebView;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import nexo.NexoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private NexoServer server;
    private ConnectLoginActivity activity;

    @Before
    public void startServer() throws Exception {
        server = NexoServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits until both the adapter count and the laid-out child count reach four, because
     * clickProvider reads the row views with getChildAt.
     */
    private void openLogin() throws InterruptedException {
        activity = TestApp.launch(ConnectLoginActivity.class).get();
        TestApp.waitFor(() -> providers().getAdapter().getItemCount() == 4 && providers().getChildCount() == 4);
    }

    private RecyclerView providers() {
        return activity.findViewById(com.dalsalia.tangomobilecommon.R.id.providersRecyclerView);
    }

    /**
     * The position is a child index in the RecyclerView. The image is checked by comparing
     * drawable constant states, which match when both come from the same resource, before the
     * click.
     */
    private void clickProvider(int position, int imageColor) {
        View button = providers().getChildAt(position).findViewById(R.id.btnProvider);
        assertEquals(activity.getDrawable(imageColor).getConstantState(), ((ImageView) button).getDrawable().getConstantState());
        button.performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private Fragment shown(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * On the provider screen, loginButton opens the email form. Inside the form the same id is the
     * submit button, which submit clicks.
     */
    private void openNexoForm() {
        activity.findViewById(R.id.loginButton).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Does not idle or wait, so callers can check the in-flight state before the reply arrives.
     */
    private void submit(String email, String password) {
        TextInputLayout emailLayout = activity.findViewById(R.id.emailLayout);
        TextInputLayout passwordLayout = activity.findViewById(R.id.passwordLayout);
        emailLayout.getEditText().setText(email);
        passwordLayout.getEditText().setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    /** The token that the server issued was saved and HomeActivity opened. */
    private void assertSignedInAs(String identity) throws InterruptedException {
        // Waiting for isFinishing means the reply has been handled before the token is read.
        TestApp.waitFor(() -> activity.isFinishing());
        String token = TestApp.defaults().getString("token");
        assertEquals(identity, server.identityOf(token));
        assertEquals(HomeActivity.class.getName(), TestApp.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void loginScreenShowsHeaderImageAndConfiguredProviders() throws Exception {
        openLogin();
        assertEquals("connect", ((TextView) activity.findViewById(R.id.appTitle)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.appImage)).getDrawable());
        assertEquals("Ingresar con Nexo", ((TextView) activity.findViewById(R.id.loginButton)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.providersLabel).getVisibility());
    }

    @Test
    public void withoutProvidersTheLabelAndSocialLinkAreHidden() throws Exception {
        // Restarts the server on a temporary data folder whose providers.json turns all four
        // providers off for app id 7, the id seen in the web dialog URL. users.json is copied over
        // so the email login data is unchanged.
        server.stop();
        File data = Files.createTempDirectory("nexo").toFile();
        Files.writeString(new File(data, "providers.json").toPath(), "{\"7\":{\"Google\":false,\"Facebook\":false,\"Yahoo\":false,\"Microsoft\":false}}");
        Files.copy(new File("stubs/data/users.json").toPath(), new File(data, "users.json").toPath());
        server = NexoServer.start(data.getPath());

        activity = TestApp.launch(ConnectLoginActivity.class).get();
        // With no providers, the label turns INVISIBLE (not GONE) and the list has no rows.
        TestApp.waitFor(() -> activity.findViewById(R.id.providersLabel).getVisibility() == View.INVISIBLE);
        assertEquals(0, providers().getChildCount());
        openNexoForm();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.socialLoginButton).getVisibility());
    }

    @Test
    public void nexoButtonOpensFormAndSocialLinkOrBackReturns() throws Exception {
        openLogin();
        openNexoForm();
        assertNotNull(shown("NexoLoginFragment"));
        // The social link leads back to the provider list. Pressing back in the form does the same
        // without finishing the activity.
        activity.findViewById(R.id.socialLoginButton).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertNotNull(shown("IdentityProvidersLoginFragment"));

        openNexoForm();
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        assertNotNull(shown("IdentityProvidersLoginFragment"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emailFormChecksItsFieldsThenSignsIn() throws Exception {
        openLogin();
        openNexoForm();
        TextInputLayout emailLayout = activity.findViewById(R.id.emailLayout);
        TextInputLayout passwordLayout = activity.findViewById(R.id.passwordLayout);

        // Both empty fields get the empty-field error, and the button stays enabled.
        submit("", "");
        assertEquals(activity.getString(R.string.login_error_empty_text), emailLayout.getError().toString());
        assertEquals(activity.getString(R.string.login_error_empty_text), passwordLayout.getError().toString());
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());

        // An address without a domain gets the character error, and the valid password clears its
        // earlier error to null.
        submit("usuario@", "Connect2026");
        assertEquals(activity.getString(R.string.login_error_character_error), emailLayout.getError().toString());
        assertNull(passwordLayout.getError());

        // Checked right after the click: while the request is running, the button is disabled and
        // the progress bar visible.
        submit("usuario@dalsalia.com", "Connect2026");
        assertFalse(activity.findViewById(R.id.loginButton).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginProgressBar).getVisibility());
        assertSignedInAs("usuario@dalsalia.com");
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        openLogin();
        openNexoForm();
        submit("usuario@dalsalia.com", "otra");
        // The button is enabled again once the server's refusal has been handled. The dialog then
        // shows the server's own text, no token is saved and the progress bar is gone.
        TestApp.waitFor(() -> activity.findViewById(R.id.loginButton).isEnabled());
        assertEquals("Usuario o contraseña incorrectos", TestApp.dialogMessage());
        assertNull(TestApp.defaults().getString("token"));
        assertEquals(View.GONE, activity.findViewById(R.id.loginProgressBar).getVisibility());
    }

    @Test
    public void withoutServerShowsNoConnection() throws Exception {
        openLogin();
        // The server is stopped after the providers have loaded, so only the sign-in request
        // fails. A new one is started at the end for the @After method to stop.
        server.stop();
        openNexoForm();
        submit("usuario@dalsalia.com", "Connect2026");
        TestApp.waitFor(() -> activity.findViewById(R.id.loginProgressBar).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.no_connection_error), TestApp.dialogMessage());
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
        server = NexoServer.start();
    }

    @Test
    public void googleAccountIsValidatedAndSignsIn() throws Exception {
        // The account carries a tokenId, and a valid one signs in as "google:" plus the account
        // id.
        signInWithGoogle("{\"id\":\"g-1\",\"tokenId\":\"id-token\",\"email\":\"ana@gmail.com\","
                + "\"givenName\":\"Ana\",\"familyName\":\"Paz\",\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}");
        assertSignedInAs("google:g-1");
    }

    @Test
    public void googleAccountThatValidationRefusesShowsItsMessage() throws Exception {
        // This account has no tokenId; validation refuses it and no token is saved.
        signInWithGoogle("{\"id\":\"g-1\",\"email\":\"ana@gmail.com\","
                + "\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}");
        TestApp.waitFor(() -> activity.findViewById(R.id.loginProgressBar).getVisibility() == View.GONE);
        assertEquals("No se pudo validar la cuenta", TestApp.dialogMessage());
        assertNull(TestApp.defaults().getString("token"));
    }

    /**
     * Presses the Google button and hands back the activity result that Google's sign-in activity
     * gives for a signed-in account (in its JSON form).
     */
    private void signInWithGoogle(String account) throws Exception {
        openLogin();
        clickProvider(0, R.drawable.ic_google);
        // The intent of the activity started for a result is returned to the activity with
        // RESULT_OK and the account under the "googleSignInAccount" extra.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(account)));
    }

    @Test
    public void facebookSuccessSignsInAndErrorShowsAlert() throws Exception {
        openLogin();
        clickProvider(1, R.drawable.ic_facebook);
        // Facebook's login activity is started for a result. The test then calls the fragment's
        // callback methods directly.
        assertEquals("com.facebook.FacebookActivity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        IdentityProvidersLoginFragment fragment = (IdentityProvidersLoginFragment) shown("IdentityProvidersLoginFragment");

        // The exception's message is shown as it is in a dialog.
        fragment.onError(new FacebookException("Inicio cancelado"));
        assertEquals("Inicio cancelado", TestApp.dialogMessage());

        // The token's user id, "fb-1", becomes the identity "facebook:fb-1".
        fragment.onSuccess(new LoginResult(new AccessToken("fb-token", "000000000000000", "fb-1",
                Collections.singleton("email"), null, null, null, null, null, null), Collections.singleton("email"), Collections.emptySet()));
        assertSignedInAs("facebook:fb-1");
    }

    @Test
    public void yahooAndMicrosoftSignInThroughTheWebDialog() throws Exception {
        // Map.of has no fixed iteration order, so each round stands alone. The key is the row
        // position and the value is the identifier in the login URL.
        Map<Integer, String> identifiers = Map.of(2, "Yahoo", 3, "WindowsLive");
        openLogin();
        for (Map.Entry<Integer, String> provider : identifiers.entrySet()) {
            clickProvider(provider.getKey(), provider.getKey() == 2 ? R.drawable.ic_yahoo : R.drawable.ic_microsoft);
            AxWebView webView = shown("WebViewProviderFragment").getView().findViewById(R.id.axWebView);
            assertEquals("https://login.service.example/Account/LoginOAuth?identifier=" + provider.getValue() + "&logOnType=1&appId=7&keep=False",
                    shadowOf(webView).getLastLoadedUrl());
            // a redirect without a token
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://login.service.example/Account/Error")));
            assertEquals(activity.getString(R.string.email_error), TestApp.dialogMessage());
            shadowOf(activity.getMainLooper()).idle();
        }

        clickProvider(2, R.drawable.ic_yahoo);
        AxWebView webView = shown("WebViewProviderFragment").getView().findViewById(R.id.axWebView);
        // Pages from the provider itself return false and stay in the dialog. A login-service URL
        // with a token query returns true, saves that token as it is and starts HomeActivity.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://yahoo.example/login")));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://login.service.example/?token=abc")));
        assertEquals("abc", TestApp.defaults().getString("token"));
        assertEquals(HomeActivity.class.getName(), TestApp.nextStarted(activity).getComponent().getClassName());
    }

    /**
     * A minimal main-frame GET request with a user gesture and no headers. It is package-private
     * so HomeTest can build requests with it too.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

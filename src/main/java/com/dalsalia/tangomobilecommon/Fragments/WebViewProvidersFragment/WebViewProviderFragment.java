/*
 * A dialog that runs a provider's OAuth login in an AxWebView, starting from the URL built by
 * getUrl. Cookies, history and cache are cleared first so the provider starts without an earlier
 * session. The dialog registers itself as the web view's listener and catches any navigation to
 * LOGIN_HOST. A token on that URL goes to the host activity's LoginInterface; without one an error
 * message is shown. The dialog closes in both cases.
 */
package com.dalsalia.tangomobilecommon.Fragments.WebViewProvidersFragment;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.dalsalia.tangomobilecommon.Interfaces.LoginInterface;
import com.dalsalia.tangomobilecommon.R;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebView;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebViewInterface;
import com.dalsalia.tangomobilecommon.Utils.NexoTokenService;

public class WebViewProviderFragment extends DialogFragment implements AxWebViewInterface {

    private static final String URL_KEY = "url";
    private static final String LOGIN_HOST = "login.service.example";
    public static final String TAG = "WebViewProviderFragment";
    private ProgressBar axProgressBar;


    public static WebViewProviderFragment newInstance(String identifier, int appId) {
        Bundle args = new Bundle();
        WebViewProviderFragment webViewProviderFragment = new WebViewProviderFragment();
        // The full login URL is built once and stored, so onCreateView only needs to load it.
        args.putString(URL_KEY, getUrl(identifier, appId));
        webViewProviderFragment.setArguments(args);
        return webViewProviderFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ax_web_view, container, false);
        AxWebView axWebView = view.findViewById(R.id.axWebView);
        axProgressBar = view.findViewById(R.id.axProgressBar);
        // removeAllCookies with a null callback clears the cookies without waiting for the result.
        CookieManager.getInstance().removeAllCookies(null);
        axWebView.clearHistory();
        axWebView.clearCache(true);
        // Passing this makes the dialog receive the page and URL callbacks below.
        axWebView.setConfiguration(null, this);
        axWebView.loadUrl(getArguments().getString(URL_KEY));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity(). getWindowManager(). getDefaultDisplay().getMetrics(metrics);
        int displayHeightPx = metrics.heightPixels;
        int displayWidthPx = metrics.widthPixels;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners));

        // The dialog is sized to 90% of the display width and 80% of its height. For example, a
        // 1080×1920 display gives a 972×1536 window. This runs in onResume, after the dialog
        // window exists.
        getDialog().getWindow().setLayout((int) (displayWidthPx*.9), (int) (displayHeightPx*.8));
    }

    @Override
    public AxWebView onWebViewCreated(AxWebView axWebView) {
        return null;
    }

    @Override
    public void onPageStarted() {
        axProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageCommitVisible(Uri currentUrl) {
        // The spinner is hidden when the new page first becomes visible, not when it finishes
        // loading.
        axProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageFinished() {

    }

    @Override
    public void onUrlChanged(Uri currentUrl) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(Uri uri) {
        // Any URL on the login host ends the dialog, with or without a token. Returning true keeps
        // the web view from loading that page, while false lets every other host load normally.
        if(isLoginHost(uri.getHost())) {

            if (uri.getQueryParameter("token") != null) {
                ((LoginInterface) getActivity()).onTokenSaved(uri.getQueryParameter("token"));
                dismiss();
            } else {
                NexoTokenService nexoTokenService = new NexoTokenService(getActivity());
                nexoTokenService.showErrorMessage(getString(R.string.email_error));
                dismiss();
            }
            return true;
        }
        else return false;
    }

    private static boolean isLoginHost(String host) {
        // A null host, as in a URL without an authority, never matches.
        if (host == null) return false;
        String lowerHost = host.toLowerCase(java.util.Locale.ROOT);
        // The lowercase copy makes the match case-insensitive. Only the exact host or a subdomain
        // separated by a dot matches, so a host like "xyz" followed directly by LOGIN_HOST does
        // not.
        return lowerHost.equals(LOGIN_HOST) || lowerHost.endsWith("." + LOGIN_HOST);
    }

    private static String getUrl(String provider, int appId) {
        // Uri.Builder encodes each query value. For provider "Google" and app id 7, the path and
        // query are /Account/LoginOAuth?identifier=Google&logOnType=1&appId=7&keep=False.
        return new Uri.Builder().scheme("https")
                .authority(LOGIN_HOST)
                .appendPath("Account")
                .appendPath("LoginOAuth")
                .appendQueryParameter("identifier", provider)
                .appendQueryParameter("logOnType", "1")
                .appendQueryParameter("appId", String.valueOf(appId))
                .appendQueryParameter("keep", "False")
                .toString();
    }

}

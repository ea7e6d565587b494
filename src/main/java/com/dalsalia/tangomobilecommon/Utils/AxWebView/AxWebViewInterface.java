/*
 * Callbacks a host implements to decide which URLs the client handles, and to hear each load's
 * start, commit, finish and URL change.
 */
package com.dalsalia.tangomobilecommon.Utils.AxWebView;

import android.net.Uri;

import java.io.Serializable;

public interface AxWebViewInterface extends Serializable {

    boolean shouldOverrideUrlLoading(Uri url);

    void onPageStarted();

    void onPageFinished();

    void onPageCommitVisible(Uri url);

    void onUrlChanged(Uri url);

    AxWebView onWebViewCreated(AxWebView newWebView);
}

/*
 * Console messages from the page return true, which marks them as handled. The AxWebViewInterface
 * passed in is stored, but no method here reads it.
 */
package com.dalsalia.tangomobilecommon.Utils.AxWebView;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class AxWebChromeClient extends WebChromeClient {
    private final AxWebViewInterface axWebViewInterface;

    public AxWebChromeClient(AxWebViewInterface axWebViewInterface) {
        this.axWebViewInterface = axWebViewInterface;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return true;
    }
}

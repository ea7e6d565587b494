/*
 * WebView subclass that every constructor sets up the same way. That setup turns on JavaScript and
 * DOM storage and registers the "Flutter" and "Android" script bridges. setConfiguration must be
 * called afterwards to join the startup script and install the chrome client, page client and
 * download listener. Until that call, none of the three is installed. Scrolling is reported to the
 * hosting activity when it implements BottomNavigationBarInterface. Touch and over-scroll events
 * switch a parent SwipeRefreshLayout off and on, so pull-to-refresh only works once the page is at
 * its edge.
 */
package com.dalsalia.tangomobilecommon.Utils.AxWebView;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsalia.tangomobilecommon.Utils.BottomNavigationBarInterface;

public class AxWebView extends WebView {
    private static final String TAG = "AxWebView";
    /**
     * Static, so it is shared by every AxWebView. Each setConfiguration call replaces it for views
     * configured later.
     */
    private static String initialJS;
    private AxWebViewInterface axWebViewInterface;
    private Context activity;
    /**
     * Every construction overwrites this with that view's default user agent, before any custom
     * one is set.
     */
    public static String UserAgent;
    private int scrollState;
    private BottomNavigationBarInterface bottomNavigationBarInterface;

    private BlobToFileInterface blobToFileInterface;

    public AxWebView(Context context) {
        super(context);
        this.activity = context;
        setConfigs();
    }

    public AxWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = context;
        setConfigs();
    }

    public AxWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.activity = context;
        setConfigs();
    }

    public AxWebView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.activity = context;
        setConfigs();
    }

    /**
     * defaultJS may be null, in which case the page client gets an empty script. Calling this
     * again replaces all three clients.
     */
    public void setConfiguration(String[] defaultJS, AxWebViewInterface axWebViewInterface) {
        initialJS = getInitialJS(defaultJS);
        this.axWebViewInterface = axWebViewInterface;
        if(activity instanceof BottomNavigationBarInterface) bottomNavigationBarInterface = (BottomNavigationBarInterface) activity;
        else bottomNavigationBarInterface = null;
        setClients();
    }

    /**
     * Page script reaches AxFileInterface as "Flutter" and BlobToFileInterface as "Android". The
     * blob bridge is also kept in a field of this view.
     */
    private void setInterface() {
        blobToFileInterface = new BlobToFileInterface(activity);
        addJavascriptInterface(new AxFileInterface(activity), "Flutter");
        addJavascriptInterface(blobToFileInterface, "Android");
    }

    private void setConfigs() {
        UserAgent = getSettings().getUserAgentString();
        // Pages can be inspected only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setInterface();
    }

    /**
     * Concatenates the snippets in order and wraps them in a jQuery ready handler. For example
     * ["a();","b();"] gives "$(document).ready(function() {a();b();});". A null array gives "",
     * but an empty array still gives the wrapper with an empty body.
     */
    private String getInitialJS(String[] defaultJS) {
        String initialDefaultJSString = "";
        if (defaultJS == null) return "";

        for (String js : defaultJS) {
            initialDefaultJSString += js;
        }
        initialDefaultJSString = "$(document).ready(function() {" +
                initialDefaultJSString +
                "});";

        return initialDefaultJSString;
    }

    private void setClients() {
        setWebChromeClient(new AxWebChromeClient(axWebViewInterface));
        setWebViewClient(new AxWebViewClient(activity, initialJS, axWebViewInterface));
        setDownloadListener(new AxDownloadManager(activity, this));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(bottomNavigationBarInterface != null) {
            // A positive difference means the page moved up toward its top, and then the bar is
            // shown. For example, scrollState 300 and t 250 give 50, so the bar is shown. Moving
            // down, or no movement, hides it. scrollState only changes when a listener is present.
            if(scrollState - t > 0) {
                bottomNavigationBarInterface.navigationBarState(true);
            } else {
                bottomNavigationBarInterface.navigationBarState(false);
            }
            scrollState = t;
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Reaching the scroll edge lets the parent's pull-to-refresh work again.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        ViewParent parent = getParent();
        if (parent instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) parent).setEnabled(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result of the superclass is ignored. Returning true claims every touch event for
        // this view, and each new press switches the parent's refresh off until the next
        // over-scroll.
        super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) parent).setEnabled(false);
            }
        }
        return true;
    }

    /**
     * Every instance returns this fixed string in place of any tag set through setTag.
     */
    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Returns null while no page has been loaded.
     */
    public Uri getUri() {
        return getUrl() == null ? null : Uri.parse(getUrl());
    }

    public void setCustomUserAgent(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }

    public void toggleWebView(boolean state) {
        // INVISIBLE hides the view but keeps its space in the layout, unlike GONE.
        setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }
}

/*
 * Handles downloads that the web view starts. A blob: URL only names data held inside the page, so
 * it is not fetched here: the URL that BlobToFileInterface.getBase64StringFromBlobUrl builds is
 * loaded back into the same web view. Any other URL is handed to the system DownloadManager, which
 * saves it under the file name worked out here in the public Downloads folder and sends along the
 * web view's cookies for that host.
 */
package com.dalsalia.tangomobilecommon.Utils.AxWebView;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

/**
 * Set as the web view's download listener by AxWebView.setClients, which passes that same web view
 * in as the target for blob handling.
 */
public class AxDownloadManager implements DownloadListener {
    private static final String TAG = "AxDownloadManager";
    private final Context activity;
    private final WebView webView;
    public AxDownloadManager(Context activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Log.wtf(TAG, url);
        if(url.startsWith("blob:")) {
            webView.loadUrl(BlobToFileInterface.getBase64StringFromBlobUrl(url, mimeType));
        } else {
            // Without a file name in the header, the name is taken from the URL and the MIME type.
            String filename = contentDisposition != null && contentDisposition.contains("filename=")
                    ? fileNameOf(contentDisposition.split("filename=")[1]) : URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType(mimeType);
            // The cookies the web view holds for this host go with the request, so a download that
            // needs the page's session gets it. Here the cookie store is looked up by host name
            // only.
            String cookies = CookieManager.getInstance().getCookie(uri.getHost());
            request.addRequestHeader("Cookie", cookies);
            request.setTitle(filename);
            request.setDescription("Se termino de descargar");
            // The notification is shown while the download runs and stays once it finishes, while
            // setVisibleInDownloadsUi(false) below asks that the file not be listed in the
            // Downloads app.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(false);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            manager.enqueue(request);
        }
    }

    /**
     * Turns the text after "filename=" into one path segment inside Downloads. Both slash kinds
     * become underscores, and a bare "." or ".." is replaced entirely. For example "a/b\c.pdf"
     * gives "a_b_c.pdf", and ".." gives "__".
     */
    private static String fileNameOf(String name) {
        String single = name.replace('/', '_').replace('\\', '_');
        if (single.equals(".") || single.equals("..")) {
            single = single.replace('.', '_');
        }
        return single;
    }
}

/*
 * Routes a WebView's navigation and page-load events to the right handler. Tel links are held
 * until the call permission result, WhatsApp links open in an outside app, and every other URL is
 * decided by the AxWebViewInterface callback. On each page start it picks a user agent by host and
 * reports the new URL. When the page is first drawn it runs the injected script, then the
 * hideHeader resource script, then the search setup, and only then reports the commit. On finish
 * it injects download helpers that hand file data to window.Flutter.blobData. The tel URL and
 * APP_TYPE are static, so every instance shares them.
 */
package com.dalsalia.tangomobilecommon.Utils.AxWebView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import com.dalsalia.tangomobilecommon.R;

public class AxWebViewClient extends  WebViewClient {
    private static final String TAG = "AxWebViewClient";

    /**
     * Script run on every page when it is first drawn, before the hideHeader script; it is set
     * once by the constructor.
     */
    private final String jsInstructions;
    /**
     * Used as a Context for resources, dialogs and startActivity, and cast to Activity when a tel
     * link asks for the phone permission, so it must be an Activity by then.
     */
    private final Context activity;

    private final AxWebViewInterface axWebViewInterface;

    /**
     * When non-null, this value is sent as the AX_APP_TYPE search header after each page commit;
     * it is static, so one value applies to all instances.
     */
    public static String APP_TYPE;
    /**
     * Holds the full tel: URL of the last tel link, not just its digits, from
     * requestPhonePermissions until makeCall reads it; a later tel link overwrites it.
     */
    private static String phoneNumber;

    AxWebViewClient(Context activity, String jsInstructions, AxWebViewInterface axWebViewInterface) {
        super();
        this.activity = activity;
        this.jsInstructions = jsInstructions;
        this.axWebViewInterface = axWebViewInterface;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String scheme = request.getUrl().getScheme();
        if("tel".equalsIgnoreCase(scheme)) {
            requestPhonePermissions(url);
            return true;
        } else if(url.contains("whatsapp") && isWhatsappScheme(scheme)){
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app on the device opens the link; it is left unopened.
            }
            // Returns true even when no app could open the link, so the WebView never loads it in
            // either case.
            return true;
        } else return axWebViewInterface.shouldOverrideUrlLoading(request.getUrl());
    }

    /**
     * The whatsapp test is a substring test on the whole URL, so this method only narrows it by
     * scheme: the whatsapp scheme or web links, ignoring case. A null scheme gives false.
     */
    private static boolean isWhatsappScheme(String scheme) {
        return "whatsapp".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme)
                || "http".equalsIgnoreCase(scheme);
    }

    /**
     * The user agent is set before the super call and chosen per URL, so each navigation can
     * switch agents; the interface hears of the URL change before onPageStarted.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        view.getSettings().setUserAgentString(getCustomUserAgent(url));
        axWebViewInterface.onUrlChanged(Uri.parse(url));
        axWebViewInterface.onPageStarted();
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Nothing dials here: it stores the URL and asks for CALL_PHONE, and makeCall reads the stored
     * URL later. The request code comes from the phonePermissions integer resource.
     */
    private void requestPhonePermissions(String phoneNumber) {
        AxWebViewClient.phoneNumber = phoneNumber;
        ActivityCompat.requestPermissions((Activity) activity, new String[]{ Manifest.permission.CALL_PHONE },
                activity.getResources().getInteger(R.integer.phonePermissions));
    }

    /**
     * ACTION_DIAL only fills in the number in the dialer; the user still presses call. Call this
     * only after a tel link has been handled, since a null phoneNumber makes Uri.parse throw
     * NullPointerException.
     */
    public static void makeCall(Activity activity){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(phoneNumber));
        activity.startActivity(intent);
    }

    /**
     * The interface is told before the download helpers are injected; they are defined again on
     * every finished page because each navigation starts a new JavaScript context.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        axWebViewInterface.onPageFinished();
        jsFileInstructions(view);
        super.onPageFinished(view, url);
    }

    /**
     * Runs when the new page is first drawn. The injected instructions go first.
     * configureSearchFilter and the interface callback wait in the ValueCallback until the
     * hideHeader script has returned, so both see the page after that script ran.
     */
    @Override
    public void onPageCommitVisible(final WebView view, final String url) {
        setJsInstructions(view);
        view.evaluateJavascript(activity.getString(R.string.hideHeader), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                configureSearchFilter(view);
                axWebViewInterface.onPageCommitVisible(Uri.parse(url));
            }
        });
        super.onPageCommitVisible(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // A page with an invalid certificate is never loaded: the load is cancelled at once and
        // the dialog only tells the user why.
        handler.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message = "Este sitio no es seguro.";
        builder.setMessage(message);
        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton("Aceptar", null);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setJsInstructions(WebView view){
        view.evaluateJavascript(jsInstructions, null);
    }

    /**
     * Does nothing while APP_TYPE is null. No callback is given, so a page without axNexo.search
     * fails only inside its own JavaScript.
     */
    private void configureSearchFilter(WebView view){
        if (APP_TYPE != null) {
            view.evaluateJavascript("axNexo.search.headers = { 'AX_APP_TYPE': '" + APP_TYPE + "' }; axNexo.search.init();", null);
        }
    }

    /**
     * Injects three scripts, and only from KitKat on, where evaluateJavascript exists; on older
     * versions nothing is injected. The second script defines SaveFile, a readyState handler that
     * forwards a non-empty 200 response, named by its nameFile header, to blobData. If the
     * response is not usable it shows an error modal, and on success it refreshes the named grid.
     */
    private void jsFileInstructions(WebView view){
        //Descargar template de excel en moviles
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On DOM ready, this reads the grid id out of the export button's onclick text by
            // stripping the exportToExcel call around it:
            // javascript:axNexo.dx.grid.exportToExcel('grid1') leaves grid1. It then replaces that
            // grid's fileSaving handler with one that cancels the browser save and reads the blob
            // as a data URL for blobData. The off call first keeps handlers from piling up when
            // this runs again.
            view.evaluateJavascript("$(document).ready(function(e){ \n" +
                            "var blob; const reader = new FileReader();\n" +
                            "var tempId = $('" + "#idBtnExportXLS" + "').attr('onclick');\n" +
                            "if(tempId != null){       \n" +
                            "\ttempId = tempId.replace(\"javascript:axNexo.dx.grid.exportToExcel('\", \"\");\n" +
                            "\ttempId = tempId.replace(\"')\", \"\");\n" +
                            "    \tconsole.log(tempId);\n" +
                            "    \treader.addEventListener('loadend', (e) => { console.log(\"Se va a descargar\"); window.Flutter.blobData(e.srcElement.result, blob.fileName) });\n" +
                            "\t$('#' + tempId).dxDataGrid('instance').off('fileSaving');\n" +
                            "\t$('#' + tempId).dxDataGrid('instance').on('fileSaving', function(e) { blob = e; e.cancel = true; reader.readAsDataURL(blob.data); }); \n" +
                            "}\n" +
                            "});"
                    , null);

            //Descargar pdf en moviles
            view.evaluateJavascript("function SaveFile(e, nameGrid) {\n" +
                            "    if (e.currentTarget.readyState == 4) {\n" +
                            "        var blob = new Blob([e.currentTarget.response], { type: \"application/octet-stream\" });\n" +
                            "        $(\"#flyoutInfo\").modal('hide');        \n" +
                            "        if (blob.size > 0 && e.currentTarget.status == 200) {\n" +
                            "            var fileName = decodeURI(e.currentTarget.getResponseHeader('nameFile'));\n" +
                            "            var reader = new FileReader();\n" +
                            " \t\t\treader.readAsDataURL(blob); \n" +
                            " \t\t\treader.onloadend = function() {\n" +
                            "     \t\t\tvar base64data = reader.result;\n" +
                            "     \t\t\twindow.Flutter.blobData(base64data, fileName);\n" +
                            " \t\t\t}\n" +
                            "            if (nameGrid != undefined) {\n" +
                            "                window[nameGrid].PerformCallback();\n" +
                            "            }\n" +
                            "        }\n" +
                            "        else {\n" +
                            "            axNexo.modal.error({ id: \"flyoutError\", message: \"Hubo un error al intentar descargar PDFs\" });\n" +
                            "        }\n" +
                            "    }\n" +
                            "}"
                    , null);

            // Replaces axpost: posts params URL-encoded as a form and names the file from the page
            // header plus a timestamp: 5 March 2024 at 9:07:03 becomes "20240305_090703".
            view.evaluateJavascript("function axpost (url, params, fn) {\n" +
                            "\tlet request = new XMLHttpRequest();\n" +
                            "\tlet reader = new FileReader();\n" +
                            "\tlet fileName = $('h1.page-header').text();\n" +
                            "\tvar tempParams = \"\";\n" +
                            "\t$.each(params, function(name, value) {\n" +
                            "        tempParams = tempParams + encodeURIComponent(name) + \"=\" + encodeURIComponent(value) + \"&\";\n" +
                            "    });\n" +
                            "\treader.onloadend = function(){\n" +
                            "var tempTime;\n" +
                            "                            var date = new Date();\n" +
                            "                            tempTime = date.getFullYear().toString() + \n" +
                            "\t\t\t\t\t\t\t(date.getMonth() + 1).toString().padStart(2, '0') + \n" +
                            "\t\t\t\t\t\t\tdate.getDate().toString().padStart(2, '0') + \n" +
                            "\t\t\t\t\t\t\t\"_\" + \n" +
                            "\t\t\t\t\t\t\tdate.getHours().toString().padStart(2, '0') + \n" +
                            "\t\t\t\t\t\t\tdate.getMinutes().toString().padStart(2, '0') + \n" +
                            "\t\t\t\t\t\t\tdate.getSeconds().toString().padStart(2, '0');\n" +
                            "\t\t\t\t\t\t\tfileName = fileName + \"_\" + tempTime;console.log(fileName);" +
                            "\t\twindow.Flutter.blobData(reader.result, fileName);\n" +
                            "\t}\n" +
                            "\trequest.open(\"POST\", url);\n" +
                            "\trequest.setRequestHeader(\"Content-type\", \"application/x-www-form-urlencoded\");\n" +
                            "\trequest.responseType = \"blob\";\n" +
                            "\trequest.onloadend = function(){\n" +
                            "\t\treader.readAsDataURL(request.response);\t\t\n" +
                            "\t}\n" +
                            "\trequest.send(tempParams);\n" +
                            "}"
                    , null);
        }
    }

    /**
     * Called from onPageStarted for each navigation; any other host gets AxWebView.UserAgent.
     * loginPage is compared with the whole URL, so a query string or trailing slash makes it miss,
     * while contains also matches any host that merely includes the text.
     */
    private String getCustomUserAgent(String url){
        // URLs such as about:blank have no host
        String host = Uri.parse(url).getHost();
        // The login page and Google sign-in get the Google agent. connect.dalsalia.com gets a mobile
        // Chrome string that reports Android 6.0.1 from Android P on.
        if(url.equals(activity.getString(R.string.loginPage)) || (host != null && host.contains("accounts.google.com")))
            return activity.getString(R.string.googleUserAgent);
        else if(host != null && host.contains("connect.dalsalia.com"))
            return  Build.VERSION.SDK_INT < Build.VERSION_CODES.P ?
                    "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL +") " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.129 Mobile Safari/537.36" :
                    "Mozilla/5.0 (Linux; Android 6.0.1; " + Build.MODEL +") " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.129 Mobile Safari/537.36";
        else return AxWebView.UserAgent;
    }
}

/*
 * Turns blob downloads from a WebView into saved files. getBase64StringFromBlobUrl builds a
 * javascript: URL that fetches a blob URL and passes its data URL to
 * Android.getBase64FromBlobData, so this object must be exposed to the page under that name. The
 * payload is decoded and saved. Before Android Q it goes to the app's external Downloads directory
 * and is registered with DownloadManager; from Q on it is inserted into MediaStore and announced
 * with a notification. The MIME type travels through the static field, so the last URL built
 * decides the type of the next saved file.
 */
package com.dalsalia.tangomobilecommon.Utils.AxWebView;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BlobToFileInterface {
    private static final String TAG = "BlobToFileInterface";
    /**
     * Static and overwritten by each getBase64StringFromBlobUrl call; used later for the saved
     * file's extension and MIME type.
     */
    private static String mimeType;
    /**
     * All storage, system services and the toast go through this context.
     */
    private Context context;

    public BlobToFileInterface(Context c) {
        context = c;
    }

    /**
     * Receives the whole data URL from reader.result, prefix included, such as
     * data:application/pdf;base64,...
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64) throws IOException {
        saveBase64File(base64);
    }

    /**
     * Only URLs that start with blob get the fetch script; anything else gets a script that only
     * logs. The MIME type is stored in both cases. A null blobUrl throws NullPointerException.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl, String mimeType) {
        BlobToFileInterface.mimeType = mimeType;
        if (blobUrl.startsWith("blob")) {
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + blobUrl + "', true);" +
                    "xhr.setRequestHeader('Content-type','" + mimeType + "');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobFile = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobFile);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }

    private void saveBase64File(String base64Data) throws IOException {
        Log.wtf(TAG, base64Data);
        // The data URL prefix ends at the first comma, whatever type the blob has. Each file is
        // named by the time it is saved, with the extension of its type.
        createNewFile(base64Data.substring(base64Data.indexOf(',') + 1),
                "prueba_" + System.currentTimeMillis() + "." + extensionOf(mimeType));
        // The toast appears only after the file is written; an IOException propagates first and
        // skips it.
        Toast.makeText(context, "Se descargo", Toast.LENGTH_SHORT).show();
    }

    /**
     * A PDF type is saved as pdf and any other type as xlsx, for the file name and for the type
     * the notification opens.
     */
    static String extensionOf(String mimeType) {
        // A null type, as before any getBase64StringFromBlobUrl call, throws NullPointerException
        // here.
        return mimeType.contains("pdf") ? "pdf" : "xlsx";
    }

    private void saveGifToPath(String base64Data, File gifFile) {
        // Decoding string and storing in byte array
        try {
            String imageData = base64Data.substring(base64Data.indexOf(',') + 1);
            byte[] gifAsBytes = Base64.decode(imageData, Base64.DEFAULT);
            FileOutputStream os = new FileOutputStream(gifFile, false);
            os.write(gifAsBytes);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects base64Data without its data: prefix. Before Q, an existing file with the same name
     * in the app's Downloads directory is overwritten.
     */
    public void createNewFile(String base64Data, String nameFile) throws IOException {
        // getExternalFilesDir returns null when shared storage is unavailable, and toString then
        // throws.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + nameFile);
        // Base64.decode throws IllegalArgumentException on bad input, before anything is written.
        byte[] fileAsBytes = Base64.decode(base64Data, Base64.DEFAULT);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            FileOutputStream os = new FileOutputStream(file, false);
            os.write(fileAsBytes);
            os.flush();
            os.close();

            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The arguments are title, description, scannable true, the stored MIME type, path,
            // length and showNotification true.
            manager.addCompletedDownload(nameFile, "Archivo descargado", true, mimeType, file.getAbsolutePath(), file.getAbsoluteFile().length(), true);
        } else {
            ContentValues values = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.TITLE, nameFile);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, nameFile);

            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
            OutputStream os = resolver.openOutputStream(uri);
            os.write(fileAsBytes);
            os.flush();
            os.close();

            NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent  = new Intent();
            notificationIntent.setAction(Intent.ACTION_VIEW);

            String extension = extensionOf(mimeType);

            // The intent type is looked up again from the extension. A PDF gets the system's pdf
            // type and everything else the xlsx type, which can differ from the stored mimeType
            // written to MediaStore.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            notificationIntent.setDataAndType(uri, mime);
            notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Request code 1 and notification id 1 are fixed, so each download replaces the
            // previous notification and its pending intent, and only the latest file keeps one.
            PendingIntent pendingIntent =  PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // This branch only runs from Q, so channels always exist here. Creating the same
            // channel id again does not add a second channel.
            NotificationChannel channel = new NotificationChannel("MYCHANNEL", "name", NotificationManager.IMPORTANCE_LOW);
            Notification notification = new Notification.Builder(context, "MYCHANNEL")
                    .setContentText("Se ha descargado el archivo")
                    .setContentTitle(nameFile)
                    .setContentIntent(pendingIntent)
                    .setChannelId("MYCHANNEL")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build();

            // If the service is missing, no notification is shown, but the file is already saved.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(1, notification);
            }
        }
    }
}

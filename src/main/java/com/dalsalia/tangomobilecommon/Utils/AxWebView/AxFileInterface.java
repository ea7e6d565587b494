/*
 * Receives file data from page script as a base64 data URL and saves it as a file on the device.
 * blobData works out the file name, payload and MIME type and keeps them in static fields through
 * setFile. It then either writes the file at once or asks for storage permission. createNewFile
 * reads those static fields, so setFile has to run before it, and each new blobData call replaces
 * the file that is pending. Below Android Q the bytes go to the app's own Downloads folder and are
 * registered with DownloadManager. From Q on they go into MediaStore, and a notification is posted
 * that opens the file.
 */
package com.dalsalia.tangomobilecommon.Utils.AxWebView;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalsalia.tangomobilecommon.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AxFileInterface {
    private static final String TAG = "AxFileInterface";

    /**
     * The three static fields are shared by every instance, and each holds only the latest file.
     * createNewFile, being static, can only reach its data through them.
     */
    private static String fileName;

    private static String base64;

    private static String mimeType;

    private Context context;

    public AxFileInterface(Context context) {
        this.context = context;
    }

    /**
     * Runs when page script calls it through the name it was added under, "Flutter" in AxWebView.
     * Such calls come in on a background thread, not the UI thread.
     */
    @JavascriptInterface
    public void blobData(String blob, String fileName) {
        Log.wtf(TAG, fileName);
        try {
            // An Excel data URL loses its prefix and has ".xlsx" added to its name, so a name of
            // "report" is saved as "report.xlsx".
            if(blob.contains("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,")) {
                Log.wtf(TAG, "Es un excel");
                setFile(
                        fileName.replace('/', '_') + ".xlsx",
                        blob.replaceFirst("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,", ""),
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                );
            }
            else if(blob.contains("data:application/octet-stream;base64,")) {
                // An octet-stream payload is always labelled as a PDF, and its name is kept as
                // given, with no extension added.
                Log.wtf(TAG, "Es un PDF");
                setFile(
                        fileName.replace('/', '_'),
                        blob.replaceFirst("data:application/octet-stream;base64,", ""),
                        "application/pdf"
                );
            } else {
                // Any other prefix is cut off at its first comma. The MIME type depends only on
                // whether the name contains ".pdf". For "data:x;base64,<payload>" with the name
                // "a.txt", the payload is kept and the type becomes the spreadsheet type.
                Log.wtf(TAG, "Es " + (fileName.contains(".pdf") ? "application/pdf" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
                // Any other data URL prefix ends at the first comma, which base64 never holds.
                setFile(
                        fileName.replace('/', '_'),
                        blob.substring(blob.indexOf(',') + 1),
                        fileName.contains(".pdf") ?
                                "application/pdf" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                );
            }
            // Only with write permission already granted is the file saved right away. Otherwise
            // nothing is written in this call.
            if (
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ) {
                createNewFile(context);
            } else {
                // The cast requires the context to be an Activity. The request code is read from
                // R.integer.writeInternalStorage, so whatever handles the permission result has to
                // match that value to go on with the save.
                ActivityCompat.requestPermissions((Activity) context, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, context.getResources().getInteger(R.integer.writeInternalStorage));
            }
        } catch (IOException e) {
        }
    }

    private void setFile(String fileName, String base64, String mimeType) {
        AxFileInterface.fileName = fileName;
        AxFileInterface.base64 = base64;
        AxFileInterface.mimeType = mimeType;
    }

    /**
     * Saves the file that setFile last stored. Under Q it writes the file itself; from Q on it
     * writes through a MediaStore entry. Calling this before any setFile leaves the fields null.
     */
    public static void createNewFile(Context context) throws IOException {
        String filePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + '/' + fileName;
        File file = new File(filePath);
        // If the base64 text is malformed, Base64.decode throws IllegalArgumentException, which is
        // not an IOException.
        byte[] fileAsBytes = Base64.decode(base64, Base64.DEFAULT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            FileOutputStream os = new FileOutputStream(file, false);
            os.write(fileAsBytes);
            os.flush();
            os.close();

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // DownloadManager lists the written file as a finished download. The arguments after
            // the title are: the file may be media-scanned, its MIME type, its path, its length in
            // bytes, and a completion notification is shown.
            downloadManager.addCompletedDownload(fileName, "Archivo descargado", true, mimeType, file.getAbsolutePath(),file.getAbsoluteFile().length(),true);
        } else {
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = context.getContentResolver();

            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.TITLE, fileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // The new row goes into the Files collection of the "external" volume, with the MIME
            // type and names set just above.
            Uri collection = MediaStore.Files.getContentUri("external");
            Uri uri = contentResolver.insert(collection, values);

            OutputStream out = contentResolver.openOutputStream(uri);
            out.write(fileAsBytes);
            out.flush();
            out.close();

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Intent.ACTION_VIEW);
            // The MIME type is turned into an extension and back into a MIME type, and that result
            // is the type the viewing intent declares.
            String type = BlobToFileInterface.extensionOf(mimeType);
            Log.wtf(TAG, type);
            notificationIntent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(type));
            notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 1 with FLAG_CANCEL_CURRENT, together with notification id 1 below,
            // means each new save replaces the previous notification and its intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The channel is built on every save. Creating a channel under an id that already
            // exists does not add a second channel.
            NotificationChannel channel = new NotificationChannel("MYCHANNEL", "name", NotificationManager.IMPORTANCE_LOW);
            Notification notification = new Notification.Builder(context, "MYCHANNEL")
                    .setContentText("Se ha descargado el archivo")
                    .setContentTitle(fileName)
                    .setContentIntent(pendingIntent)
                    .setChannelId("MYCHANNEL")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build();

            if(nm != null) {
                nm.createNotificationChannel(channel);
                nm.notify(1, notification);
            }

        }
    }
}

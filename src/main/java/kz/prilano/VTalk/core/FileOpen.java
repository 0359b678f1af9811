/*
 * Opens a file in another app. It builds a content URI through FileProvider and picks a MIME type
 * from the file path. It then grants read and write access on the URI to each app that can handle
 * the view intent, and starts the activity in a new task. If FileProvider rejects the file, it
 * falls back to a plain file URI.
 */
package kz.prilano.VTalk.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileOpen {
    public static void openFile(Context context, File url) throws IOException {
        // Create URI
        Uri uri = null;
        try {
            // The authority is the package name plus ".provider", which must match a provider the
            // app declares. For a file outside that provider's paths, getUriForFile throws and the
            // catch switches to a file URI.
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", url);
        } catch (Exception ex) {
            uri = Uri.fromFile(url);
        }

        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // Pick the MIME type by the file extension
            if (url.toString().toLowerCase().contains(".doc") || url.toString().toLowerCase().contains(".docx")) {
                // Word document
                intent.setDataAndType(uri, "application/msword");
            } else if (url.toString().toLowerCase().contains(".pdf")) {
                // PDF file
                intent.setDataAndType(uri, "application/pdf");
            } else if ((url.toString().toLowerCase().contains(".ppt")) || url.toString().toLowerCase().contains(".pptx")) {
                // Powerpoint file
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
            } else if ((url.toString().toLowerCase().contains(".xls")) || url.toString().toLowerCase().contains(".xlsx")) {
                // Excel file
                intent.setDataAndType(uri, "application/vnd.ms-excel");
            } else if ((url.toString().toLowerCase().contains(".zip")) || url.toString().toLowerCase().contains(".rar")) {
                // ZIP Zip file
                intent.setDataAndType(uri, "application/zip");
            } else if (url.toString().toLowerCase().contains(".rtf")) {
                // RTF file
                intent.setDataAndType(uri, "application/rtf");
            } else if ((url.toString().toLowerCase().contains(".wav")) || url.toString().toLowerCase().contains(".mp3")) {
                // WAV or MP3 audio file
                intent.setDataAndType(uri, url.toString().toLowerCase().contains(".wav") ? "audio/x-wav" : "audio/mpeg");
            } else if ((url.toString().toLowerCase().contains(".gif"))) {
                // GIF file
                intent.setDataAndType(uri, "image/gif");
            } else if ((url.toString().toLowerCase().contains(".jpg")) || (url.toString().toLowerCase().contains(".jpeg")) || (url.toString().toLowerCase().contains(".png"))) {
                // JPG file
                intent.setDataAndType(uri, "image/jpeg");
            } else if (url.toString().toLowerCase().contains(".txt")) {
                // Text file
                intent.setDataAndType(uri, "text/plain");
            } else if ((url.toString().toLowerCase().contains(".3gp")) || (url.toString().toLowerCase().contains(".mpg"))
                    || (url.toString().toLowerCase().contains(".mpeg")) || (url.toString().toLowerCase().contains(".mpe"))
                    || (url.toString().toLowerCase().contains(".mp4")) || (url.toString().toLowerCase().contains(".avi")) || (url.toString().toLowerCase().contains(".mov"))) {
                // Video files
                intent.setDataAndType(uri, "video/*");
            } else if (url.toString().toLowerCase().contains(".apk")) {
                // APK file
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                // Unknown extension: let the user choose among all applications
                intent.setDataAndType(uri, "*/*");
            }


            // Other apps cannot read a content URI without a grant, so each activity that resolves
            // the typed intent with MATCH_DEFAULT_ONLY receives one.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // This flag is needed when context is not an Activity. If no app handles the intent,
            // startActivity throws ActivityNotFoundException.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }
    }
}

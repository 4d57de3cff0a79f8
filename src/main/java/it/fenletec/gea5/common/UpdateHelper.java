/*
 * Keeps the installed app at the version code required by the loaded session data. update()
 * compares the required and installed codes. It reuses an APK already saved in the app's external
 * "update" folder when that file's version matches. Otherwise it downloads the APK on the thread
 * pool executor and checks the file again in the completion callback. Installation goes to the
 * system installer after a confirmation dialog.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import it.fenletec.gea5.R;

import java.io.File;

public class UpdateHelper {

    private Context context;
    private File file;

    public UpdateHelper(Context context) {
        this.context = context;
        // The path is fixed, so every download overwrites the same update.apk. A file left from an
        // earlier version is rejected by its version code, not by its name.
        this.file = new File(context.getExternalFilesDir("update"), "update.apk");
    }

    /**
     * True only when the file exists, parses as an APK and its version code equals the required
     * one. A partial or unreadable download yields null package info and so false.
     */
    private boolean checkLocalFile() {
        boolean fileOk = false;
        if (file.exists()) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getPath(), 0);
            if ((packageInfo != null) && (packageInfo.versionCode == AppContext.Letturista.app_version_code)) {
                fileOk = true;
            }
        }
        return fileOk;
    }

    private void installUpdate() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert_update_title)
                .setMessage(R.string.alert_update_message_download)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    } else {
                        uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    }

                    context.startActivity(intent);
                }).show();
    }

    /**
     * Returns -1 when the app's own package is not found, so any positive required code counts as
     * newer.
     */
    private int installedVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public void update() {

        // Does nothing when no session data is loaded, when the required code is 371 or lower, or
        // when the installed code is already equal or higher.
        if ((AppContext.Letturista != null) && (AppContext.Letturista.app_version_code > 371)
                && (installedVersionCode() < AppContext.Letturista.app_version_code)) {
            if (checkLocalFile()) {
                installUpdate();
            } else {
                String urlOrig = ServerAddress.Update.getServerAddress();
                if (urlOrig != null) {
                    // Example: with required code 400, an address ending in "update.json" has
                    // those 11 characters replaced by "400.apk". Any other address gets "400.apk"
                    // appended directly, so it must end with a separator.
                    String fileUrl = (urlOrig.endsWith("update.json") ? urlOrig.substring(0, urlOrig.length() - 11) : urlOrig) + AppContext.Letturista.app_version_code + ".apk";
                    FileDownloaderAsyncTask downloadTask = new FileDownloaderAsyncTask(context, fileUrl, file, (result) -> {
                        if (checkLocalFile()) {
                            installUpdate();
                        } else {
                            UIHelper.showWarningAlert(context, context.getString(R.string.wrn_failed_update_application));
                        }
                    });
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }
}

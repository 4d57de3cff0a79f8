/*
 * Checks whether the required app version is newer than the installed one. If so, it offers an
 * already valid downloaded APK, or downloads the APK and then offers it. A downloaded file counts
 * as valid only when its version code, package name and signing certificates match the required
 * version and the installed app. The install prompt then hands the file to the package installer.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import it.fenletec.gea5.smat.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * fetches and offers an APK whose version code equals AppState.Letturista.app_version_code; the
 * file sits at update/update.apk in the app's external files dir and is reused across checks
 */
public class UpdateChecker
{
	private File apkFile;
	private Context context;
	
	public UpdateChecker(Context context)
	{
		this.context = context;
		apkFile = new File(context.getExternalFilesDir("update"), "update.apk");
	}
	
	private boolean isUpdateDownloaded() 
	{
		if(!apkFile.exists()) 
			return false;

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		return ((pi != null)
				&& (pi.versionCode == AppState.Letturista.app_version_code)
				&& context.getPackageName().equals(pi.packageName)
				&& hasInstalledSignatures(pm, pi));
	}

	private boolean hasInstalledSignatures(PackageManager pm, PackageInfo archiveInfo)
	{
		try
		{
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] current = installed.signatures;
			Signature[] archived = archiveInfo.signatures;
			if(current == null || archived == null || current.length == 0 || archived.length == 0)
				return false;
			// The signatures are compared as sets, so order and duplicates do not matter, and both
			// sides must be non-empty.
			return new HashSet<>(Arrays.asList(current)).equals(new HashSet<>(Arrays.asList(archived)));
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	private void showInstallPrompt()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(R.string.alert_update_title);
		dialogBuilder.setMessage(R.string.alert_update_message_download);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(android.R.string.ok,(dialog, which) -> {
			Intent install = new Intent(Intent.ACTION_VIEW);

			// From Android N, a FileProvider content URI with authority package name plus
			// ".fileprovider" is used, with a read grant for the installer; older versions take a
			// plain file URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
			{
				String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
				Uri apkUri = FileProvider.getUriForFile(context, authority, apkFile);

				install.setDataAndType(apkUri, "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else
			{
				install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			}
            context.startActivity(install);
		});

		dialogBuilder.show();
	}

	private int installedVersionCode()
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// -1 is below any required version that passes the first gate, so a lookup failure
			// lets the check continue.
			return -1;
		}
	}
	
	private void onDownloadFinished(final FileDownloadTask.DownloadStatus status) 
	{
		// The download status is not consulted; the file itself is checked again, so a finished
		// download with the wrong version or signer ends in the warning.
		if (isUpdateDownloaded()) 
		{
			showInstallPrompt();
		}
		else
		{
			DialogUtils.showWarning(context, context.getString(R.string.wrn_failed_update_application));
		}
    }
	
	public void checkForUpdate() 
	{
		// No check runs without AppState.Letturista or when its required version is 321 or lower.
		if(AppState.Letturista == null || AppState.Letturista.app_version_code <= 321)return;
		if(installedVersionCode() >= AppState.Letturista.app_version_code)return;

		if(isUpdateDownloaded())
		{
			showInstallPrompt();
			return;
		}

		String updateServer = UpdateServerUrl.getUpdateServer();
		if(updateServer == null) return;

		// A configured URL ending in update.json is cut back to its directory, so
		// ".../app/update.json" with required version 400 yields ".../app/400.apk".
		if(updateServer.endsWith("update.json"))
			updateServer = updateServer.substring(0, updateServer.length() -  ("update.json".length()));

		String url = updateServer +  AppState.Letturista.app_version_code + ".apk";
		FileDownloadTask downloader = new FileDownloadTask(context, url, apkFile,status -> onDownloadFinished(status));
		// The download runs on the shared thread pool, so it can proceed alongside other
		// AsyncTasks.
		downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}

/*
 * Uploads over FTP with Apache Commons Net: crash-report text goes to one server and reading
 * photos to another, each connection built by initFTPClient from ServerAddress settings.
 * sendLettureFoto runs on its own thread and places each reading's photos in a directory tree
 * derived from the device and the reading. It marks a photo as sent once storeFile reports
 * success. enterFolder moves through that tree relative to the current directory, creating missing
 * levels. A local cache of the last path entered lets consecutive readings with the same path skip
 * navigation.
 */
package it.fenletec.gea5.common;

import app.core.AppState;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFoto;

import app.core.AttributeNames;
import app.core.DialogUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPHelper {

	/**
	 * The address has the form host or host/folder: "host/base" connects to host and enters /base.
	 * An empty folder part is ignored and parts after the second are dropped.
	 */
	private static FTPClient initFTPClient(String ftpAddress, String ftpUser, String ftpPwd) throws IOException {

		FTPClient ftp = new FTPClient();
		ftp.setConnectTimeout(15000);

		String[] ftpAddressParts = ftpAddress.split("/");

		ftp.connect(InetAddress.getByName(ftpAddressParts[0]));
		ftp.login(ftpUser, ftpPwd);
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();

		if (ftpAddressParts.length > 1) {
			String folder = ftpAddressParts[1];
			if (folder != null && folder.length() > 0)
				ftp.changeWorkingDirectory("/" + ftpAddressParts[1]);
		}

		return ftp;
	}

	public static FTPClient getFTPClient() throws IOException {

		return initFTPClient(ServerAddress.Ftp.getServerAddress(), ServerAddress.Ftp.getUser(), ServerAddress.Ftp.getPassword());
	}

	public static FTPClient getFTPCrashReportClient() throws IOException {

		return initFTPClient(ServerAddress.CrashReport.getServerAddress(), ServerAddress.CrashReport.getUser(), ServerAddress.CrashReport.getPassword());
	}

	public static void sendCrashReport(String fileName, String content) throws IOException {

		FTPClient ftp = getFTPCrashReportClient();
		// The text is sent as UTF-8 bytes under fileName in the crash-report folder, with one
		// session per report.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));

		ftp.storeFile(fileName, inputStream);
		inputStream.close();

		ftp.logout();
		ftp.disconnect();

	}

	/**
	 * A null list gives 0, readings with null Fotos add nothing, and every photo counts whether or
	 * not it was already sent.
	 */
	public static int getCountLettureFoto(List<Lettura> letture)
	{
		int count = 0;
		if (letture != null) {
			for (Lettura lettura : letture) {
				if (lettura.Fotos != null) {
					count += lettura.Fotos.size();
				}
			}
		}
		return  count;
	}

	public static int getCountLettureExtraFoto(List<LetturaExtra> letturesExtra)
	{
		int count = 0;
		if (letturesExtra != null) {
			for (LetturaExtra lettureExtra : letturesExtra) {
				if (lettureExtra.Fotos != null) {
					count += lettureExtra.Fotos.size();
				}
			}
		}
		return  count;
	}

	public static void sendLettureFoto(final Context context,
			final List<Lettura> letture, final boolean isBackgroundProcess) {
		// The progress dialog is shown and hidden only for foreground calls; the upload always
		// runs on the new thread.
		if(!isBackgroundProcess)
			DialogUtils.showProgress(context, "", "Uploading Image...");

		Thread t = new Thread(new Runnable() {

			public void run() {
				try {

					if (letture != null) {



						Log.d("LOG_PHOTO_FTL_TRANSMISSION","Start uploading photos");

						// This starts empty, so the first reading always navigates.
						String folderPath = "";

						FTPClient ftp = getFTPClient();
						// Moves one level above the folder that initFTPClient entered, so the foto
						// tree is built relative to that parent.
						ftp.changeToParentDirectory();
						ftp.setFileType(FTP.BINARY_FILE_TYPE);

						for (Lettura lettura : letture) {

							Log.d("LOG_PHOTO_FTL_TRANSMISSION","Transmitting photo for LETTURA_ID = "+lettura.lettura_id);

							String pathPrepared = prepareFolderPath(lettura);
							folderPath = enterFolder(folderPath, ftp, pathPrepared);

							Log.d("LOG_PHOTO_FTL_TRANSMISSION","Transmitting photo PATH = "+ pathPrepared );
							Log.d("LOG_PHOTO_FTL_TRANSMISSION","Transmitting photo CACHE PATH = "+ folderPath );



							ftp.enterLocalPassiveMode();

							if (lettura.Fotos != null) {

								Log.d("LOG_PHOTO_FTL_TRANSMISSION","There are " + lettura.Fotos.size()+ "photos" );

								for (LetturaFoto foto : lettura.Fotos) {

									Log.d("LOG_PHOTO_FTL_TRANSMISSION","opening photo");

									File photo = AppState.StorageEngine
											.getFile(context,
													AttributeNames.folder,
													foto.nome_file);
									// Photos missing from local storage are skipped and stay
									// unsent.
									if (photo.exists()) {

										Log.d("LOG_PHOTO_FTL_TRANSMISSION","photo exists");

										InputStream fileInput = new BufferedInputStream(
												new FileInputStream(photo));

										boolean response = ftp.storeFile(foto.nome_file,
												fileInput);

										fileInput.close();

										Log.d("LOG_PHOTO_FTL_TRANSMISSION","photo SENT with result " + response);

										// Mark the photo as sent
										if (response) {

											foto.inviato = 1;
											foto.save();
										}

									}

								}

							}

						}

						if(!isBackgroundProcess)
							DialogUtils.hideProgressDialog();

						ftp.logout();
						ftp.disconnect();
					}
				} catch (Exception e) {
					// Any exception ends the whole batch, so photos after the failing one stay
					// unsent. The error dialog appears in both modes.
					if(!isBackgroundProcess)
						DialogUtils.hideProgressDialog();

					DialogUtils.showError(context, e, DialogUtils.MessageType.None);
					Log.i("Error........", e.toString());
				}
			}
		});

		t.start();
	}

	/**
	 * Returns the path now entered, which the caller keeps as the new cache. Leaving
	 * foto/x_y/lav_000012/000000/00000/4000/300 takes seven changeToParentDirectory calls, one per
	 * segment, back to the base before descending.
	 */
	private static String enterFolder(String folderPathCache, FTPClient ftp,
			String pathPrepared) throws IOException {
		// Change directory only if the new path differs from the cached one
		if (!folderPathCache.equals(pathPrepared)) {

			// Go back to the base folder before entering the new path
			if (folderPathCache.length() > 0) {
				for (String cachedPart : folderPathCache.split("/")) {
					ftp.changeToParentDirectory();
				}
			}

			String[] pathParts = pathPrepared.split("/");
			for (String path : pathParts) {
				tryChangeDirectoryWorking(ftp, path);
			}

			folderPathCache = pathPrepared;
		}
		return folderPathCache;
	}

	/**
	 * Enters path, creating it first if entering fails. It throws IOException with the server
	 * reply if creating or re-entering fails.
	 */
	private static void tryChangeDirectoryWorking(FTPClient ftp, String path)
			throws IOException {
		if (!ftp.changeWorkingDirectory(path)) {
			if (ftp.makeDirectory(path) != true) {
				throw new IOException("Unable to create remote directory '"
						+ path + "'.  error='" + ftp.getReplyString() + "'");
			} else {
				if (ftp.changeWorkingDirectory(path) != true) {
					throw new IOException(
							"Unable to change into newly created remote directory '"
									+ path + "'.  error='"
									+ ftp.getReplyString() + "'");
				}
			}
		}
	}

	private static String prepareFolderPath(Lettura lettura) {
		String aziendaSede = (AppState.Dispositivo.azienda_desc + "_" + AppState.Dispositivo.sede_desc)
				.toLowerCase();

		// For example, progressivo 12 and sequenza 4321 give lav_000012 and seq 004321, then
		// 000000, 00000, 4000 and 300. The result is
		// foto/<azienda_sede>/lav_000012/000000/00000/4000/300; the last two digits of seq never
		// appear.
		String contratto = "lav_" + String.format("%06d", lettura.progressivo);
		String seq = String.format("%06d", lettura.sequenza);
		// foto/aziendaSede/contratto/seq5/seq4/seq3/seq2
		String seq5 = String.format("%s00000", seq.charAt(0));
		String seq4 = String.format("%s0000", seq.charAt(1));
		String seq3 = String.format("%s000", seq.charAt(2));
		String seq2 = String.format("%s00", seq.charAt(3));

		return String.format("%s/%s/%s/%s/%s/%s/%s", "foto", aziendaSede, contratto,
				seq5, seq4, seq3, seq2);
	}

	/**
	 * Steps up one level first, so nextPath is a sibling of the current directory. When nextPath
	 * has to be created, the working directory stays at that parent level.
	 */
	public static void changeWorkingDirectoryFTP(FTPClient ftp, String nextPath) throws IOException {
		ftp.changeToParentDirectory();
		if(ftp.changeWorkingDirectory(nextPath)!=true){
			if(ftp.makeDirectory(nextPath)!=true){
				throw new IOException("Unable to create remote directory '" + nextPath + "'.  error='" + ftp.getReplyString()+"'");
			}
		}
	}

}

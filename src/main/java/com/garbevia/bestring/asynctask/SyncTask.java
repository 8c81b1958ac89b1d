/*
 * Mirrors every object in an S3 bucket into the app's files directory on a background thread,
 * then, only if that step reported no error, compares a stored APK's modification time with the
 * installed package file and, when the APK is newer, downloads it and opens the system installer.
 * doInBackground runs syncFiles and then updateApp; both read credentials, endpoint and bucket
 * names from the shared ConfigurationManager that the constructor points at the context. The
 * result code (0 success, 1 sync error, 2 update error) and the last sync error message reach the
 * listener in onPostExecute on the UI thread.
 */
package com.garbevia.bestring.asynctask;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.interfaces.SyncTaskListener;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class SyncTask extends AsyncTask<String, Integer, Long> {
	private FCSLogger logger = null;

	private Context context = null;

	private SyncTaskListener stl = null;

	/**
	 * Set on the background thread by the most recent failing sync step and read in onPostExecute;
	 * stays null when syncing succeeds.
	 */
	private String message = null;
	
	private ConfigurationManager cmManager = null;

	public SyncTask(Context context) {
		this.context = context;
		logger = FCSLogger.getInstance();
		
		cmManager = ConfigurationManager.getInstance();
		// Must run before any getProperty call so that later lookups resolve against this context.
		cmManager.setContext(context);
	}

	public void setListener(SyncTaskListener listener) {
		this.stl = listener;
	}

	@Override
	protected Long doInBackground(String... strings) {
		Long result = new Long(0L);

		try {
			logger.method_entry_trace();

			if (!isCancelled()) {
				result = new Long(syncFiles());
			}
			
			// A sync error (1) skips the update check, and the cancel check stops it after a
			// cancellation; a cancelled AsyncTask calls onCancelled instead of onPostExecute.
			if (result.longValue() == 0L) {
				if (!isCancelled()) {
					result = new Long(updateApp());
				}
			}
		} catch (Exception e) {
			// Failures here are only logged, and result keeps whatever value it last held.
			logger.exception(null, e);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Long result) {
		try {
			logger.method_entry_trace();

			if (stl != null) {
				stl.SyncTaskComplete(result, message);
			}
		} catch (Exception e) {
			logger.exception(null, e);
			
			ExceptionReport er = new ExceptionReport(e, context);
			
			// Only fields the report left null are filled in, so values it found for itself are
			// kept.
			if (er.getClientTable() == null){
				er.setClientTable(getClass().getSimpleName());
			}
			
			if (er.getClerkCode() == null){
				er.setClerkCode("00000");
			}
			
			if (er.getClientCode() == null){
				er.setClientCode("0000");
			}
			
			er.sendReport();
		}
	}

	private long syncFiles() {
		long result = 0L;

		try {
			logger.method_entry_trace();

			AWSCredentials credentials = new BasicAWSCredentials(cmManager.getProperty("accessKey"), cmManager.getProperty("secretKey"));

			AmazonS3 s3 = new AmazonS3Client(credentials);
			s3.setEndpoint(cmManager.getProperty("s3Endpoint"));

			String s3Bucket = cmManager.getProperty("s3Bucket");
			
			if (GeneralUtilities.festivalMode() == 1){
				s3Bucket = cmManager.getProperty("s3Bucket-FESTIVAL");
			}
			
			// Checked after the other mode, so when both return 1 the DEVMODE bucket is used.
			if (GeneralUtilities.developmentMode() == 1){
				s3Bucket = cmManager.getProperty("s3Bucket-DEVMODE");
			}
			
			// Listings come back in pages; each pass sets the marker from the page just read and
			// loops while the listing is truncated.
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(s3Bucket);
			ObjectListing objectListing;

			do {
				objectListing = s3.listObjects(listObjectsRequest);
				for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {

					// After cancellation, each remaining key is only logged, not downloaded.
					if (!isCancelled()) {
						// The object key becomes a relative path, so "menus/a.json" is written to
						// filesDir/menus/a.json.
						File menuFile = new File(context.getFilesDir().getPath(), objectSummary.getKey());

						try {

							if (menuFile.exists()) {
								Date localFileDate = new Date(menuFile.lastModified());
								// Downloads only when the S3 time is strictly later; equal times
								// keep the local copy, and the rewritten file then takes the
								// download time as its own.
								if (objectSummary.getLastModified().getTime() > localFileDate.getTime()) {
									logger.debug(null, "Overwriting ," + menuFile.getCanonicalPath());
									menuFile.delete();

									InputStream objectData = s3.getObject(new GetObjectRequest(s3Bucket, objectSummary.getKey())).getObjectContent();
									FileOutputStream fos = new FileOutputStream(menuFile);

									byte[] streamBuffer = new byte[32768];
									int bc = 0;
									// read returns -1 at end of stream, and only the bc bytes
									// actually read from each 32 KiB chunk are written.
									while (bc > -1) {
										bc = objectData.read(streamBuffer);
										if (bc > -1) {
											fos.write(streamBuffer, 0, bc);
										}
									}
									fos.close();
									objectData.close();
								}

							} else {
								logger.debug(null, "New S3 File ," + menuFile.getCanonicalPath());

								// Keys ending in "/" mark folders; S3 lists keys in sorted order,
								// so "menus/" is reached before "menus/a.json" and the folder
								// exists when that file is written.
								if (objectSummary.getKey().endsWith("/")) {
									menuFile.mkdir();
								} else {
									InputStream objectData = s3.getObject(new GetObjectRequest(s3Bucket, objectSummary.getKey())).getObjectContent();
									FileOutputStream fos = new FileOutputStream(menuFile);

									byte[] streamBuffer = new byte[32768];
									int bc = 0;
									while (bc > -1) {
										bc = objectData.read(streamBuffer);
										if (bc > -1) {
											fos.write(streamBuffer, 0, bc);
										}
									}
									fos.close();
									objectData.close();
								}
							}
						} catch (Exception e) {
							logger.exception(null, e);
							result = 1L;
							message = e.getMessage();
						}
					} else {
						logger.debug(null, "Sync Cancelled, Terminating S3 File loop.");
					}
				}

				listObjectsRequest.setMarker(objectListing.getNextMarker());
			} while (objectListing.isTruncated());

		} catch (Exception e) {
			logger.exception(null, e);
			result = 1L;
			message = e.getMessage();
			
			ExceptionReport er = new ExceptionReport(e, context);
			
			if (er.getClientTable() == null){
				er.setClientTable(getClass().getSimpleName());
			}
			
			if (er.getClerkCode() == null){
				er.setClerkCode("00000");
			}
			
			if (er.getClientCode() == null){
				er.setClientCode("0000");
			}
			
			er.sendReport();
		}

		return result;
	}

	private long updateApp() {
		long result = 0L;

		try {
			logger.method_entry_trace();

			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo("com.garbevia.bestring", 0);

			String appFile = appInfo.sourceDir;
			// The package file's modification time is used as the install time that the APK is
			// compared against.
			long installed = new File(appFile).lastModified();
			Date appLastMod = new Date(installed);

			logger.debug(null, "App Last Modified :" + appLastMod.toString());

			AWSCredentials credentials = new BasicAWSCredentials(cmManager.getProperty("accessKey"), cmManager.getProperty("secretKey"));

			AmazonS3 s3 = new AmazonS3Client(credentials);
			s3.setEndpoint(cmManager.getProperty("s3Endpoint"));

			String bucketSubDirectory = "RELEASE";

			// Any positive value selects DEBUG, giving the key "DEBUG/BestRingApp.apk" instead of
			// "RELEASE/BestRingApp.apk".
			if (GeneralUtilities.developmentMode() > 0) {
				bucketSubDirectory = "DEBUG";
			}
			
			String apkBucketDir = cmManager.getProperty("apkBucket");

			if (GeneralUtilities.festivalMode() == 1){
				apkBucketDir = cmManager.getProperty("apkBucket-FESTIVAL");
			}
			
			GetObjectRequest gor = new GetObjectRequest(apkBucketDir, bucketSubDirectory + "/BestRingApp.apk");

			// The object's metadata arrives with the response, but its content is read only when
			// the APK turns out to be newer.
			S3Object s3o = s3.getObject(gor);

			Date apkDate = s3o.getObjectMetadata().getLastModified();

			logger.debug(null, "Apk Last Modified :" + apkDate.toString());

			if (apkDate.getTime() > appLastMod.getTime()) {
				InputStream objectData = s3o.getObjectContent();

				// The app's own files folder: no other app can replace the package there before it is installed.
				File dlDir = context.getFilesDir();

				File localAppFile = new File(dlDir.toString() + "/BestRingApp.apk");

				if (localAppFile.exists()) {
					localAppFile.getCanonicalFile().delete();
				}

				FileOutputStream fos = new FileOutputStream(localAppFile);

				byte[] streamBuffer = new byte[32768];
				int bc = 0;
				while (bc > -1) {
					bc = objectData.read(streamBuffer);
					if (bc > -1) {
						fos.write(streamBuffer, 0, bc);
					}
				}
				fos.close();
				objectData.close();
				// Before Android 7.0 the installer reads the file URI itself; it may read, not write.
				localAppFile.setReadable(true, false);

				logger.debug(null, "Apk Downloaded, Install Activiity Starting.");

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// From Android 7.0 a file URI may not be handed to another app; the FileProvider shares it.
				Uri apkUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(context, "com.garbevia.bestring.fileprovider", localAppFile)
						: Uri.fromFile(localAppFile);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
				// NEW_TASK lets a non-Activity context start the installer, and the read grant
				// lets it open the content URI.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);

			}
		} catch (Exception e) {
			// Any failure here, including an unknown package name or a missing APK, gives 2;
			// message is left as the sync step set it.
			logger.exception(null, e);
			
			result = 2L;
		}

		return result;
	}
}

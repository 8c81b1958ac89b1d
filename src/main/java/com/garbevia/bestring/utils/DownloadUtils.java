/*
 * Keeps the local database in step with the server and drives the in-app update check. Each sync
 * method builds a relative URL, sends one GET through VolleyManager, writes the parsed content
 * through the matching DAO and then reports to a DownloadListener. syncUsers keeps a per company
 * and location group LastUpdatedDate row so later calls only fetch changes. checkAppStatus asks
 * the server for the latest package version; when it is newer, downloadAPK saves the package into
 * the app's files folder, over S3 on newer devices or a plain HTTP download on older ones, and
 * then opens the system install prompt. The progress dialogs are passed along that chain and
 * dismissed by whichever step finishes.
 */
package com.garbevia.bestring.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CompanyDao;
import com.garbevia.bestring.daos.EXOStationDao;
import com.garbevia.bestring.daos.LastUpdatedDateDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.TenderTypeOptionsDao;
import com.garbevia.bestring.daos.UserDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.listeners.CheckAppStatusDismissListener;
import com.garbevia.bestring.models.LastUpdatedDate;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.MenuLocationOptions;
import com.garbevia.bestring.models.TenderTypeOptions;
import com.garbevia.bestring.models.User;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.CompanyResponse;
import com.garbevia.bestring.webservices.responses.EXOStationsResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse.Code;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.garbevia.bestring.webservices.responses.LocationsResponse;
import com.garbevia.bestring.webservices.responses.MenusResponse;
import com.garbevia.bestring.webservices.responses.UsersResponse;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadUtils {
	private static final String TAG = DownloadUtils.class.getName();

    /**
     * Callback for the sync methods below: success carries the parsed response, the VolleyError
     * overload reports a transport or HTTP failure, and the FCSResponse overload reports a reply
     * whose code was not OK.
     */
    public interface DownloadListener {
        void onDownloadSuccessful(FCSResponse response);
        void onDownloadError(VolleyError e);
        void onDownloadError(FCSResponse response);
    }

    /**
     * Fetches one company record and stores it through CompanyDao before reporting success;
     * nothing is written when the server code is not OK.
     */
    public static void syncLocationGroups(final Context context, final long companyId, final DownloadListener listener) {
        String partialUrl = String.format(Locale.US, "/api/v2/companies/%d", companyId);

        VolleyManager.executeNewGsonRequest(Request.Method.GET, partialUrl, CompanyResponse.class, new Response.Listener<CompanyResponse>() {
            @Override
            public void onResponse(final CompanyResponse response) {

                // A reply that parsed but carries a non-OK code goes to the FCSResponse error
                // overload, not to the VolleyError one.
                if(response.code == Code.OK) {
                    // Save in data base:
                    CompanyDao companyDao = new CompanyDao(context);
                    companyDao.save(response.content);

                    listener.onDownloadSuccessful(response);
                } else {
                    listener.onDownloadError(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                listener.onDownloadError(e);
            }
        });

    }

    /**
     * Downloads users for one location group, incrementally when a last-updated date is stored for
     * that company and group pair, saves or deletes them locally, then records the server's new
     * last-update value. linkLocations decides whether every saved user gets the company's stored
     * locations attached.
     */
    public static void syncUsers(final Context context, final long companyId, final long locationGroupId, final boolean linkLocations, DownloadListener listener_) {
        final DownloadListener listener = listener_;
        String partialUrl;

        // Find last updated date:
        LastUpdatedDateDao lastUpdateDateDao = new LastUpdatedDateDao(context);
        // The lookup key is the company and group pair; this same object is reused in the response
        // handler to find the row again or to insert it.
        LastUpdatedDate reference = new LastUpdatedDate();
        reference.setCompanyId(companyId);
        reference.setLocationGroupId(locationGroupId);
        final LastUpdatedDate lastUpdatedDate = lastUpdateDateDao.findOneByExample(reference);


        // With a stored date only changes since that value are requested; for example company 7,
        // group 3 gives /api/v2/companies/7/users?locationGroupId=3&lastUpdate= followed by the
        // stored users date.
        if(lastUpdatedDate != null) {
            partialUrl = String.format(Locale.US, "/api/v2/companies/%d/users?locationGroupId=%d&lastUpdate=%s",
                    companyId, locationGroupId, lastUpdatedDate.getUsersDate());
        } else {
            // No stored row means the first sync for this pair, so the full user list is
            // requested.
            partialUrl = String.format(Locale.US, "/api/v2/companies/%d/users?locationGroupId=%d", companyId, locationGroupId);
        }

        VolleyManager.executeNewGsonRequest(Request.Method.GET, partialUrl, UsersResponse.class, new Response.Listener<UsersResponse>() {
            @Override
            public void onResponse(final UsersResponse response) {

                if(response.code == Code.OK) {
                    // An empty or missing user list skips only the save; deletions and the
                    // last-update bookkeeping below still run.
                    if(response.content.getUsers() != null && !response.content.getUsers().isEmpty()) {

                        // Save locations near users from response:
                        if(linkLocations) {
                            // Here we save all the locations that will be linked to a user:
                            // This allows us to avoid go to the database constantly to get a location entity:
                            Location reference = new Location();
                            // This Location reference lives only in this block; the reference used
                            // further down is the outer LastUpdatedDate key.
                            reference.setCompanyId(companyId);
                            LocationDao locationDao = new LocationDao(context);
                            // The company's locations are loaded once here and the same list is
                            // attached to every user, instead of one query per user.
                            List<Location> locations = locationDao.findByExample(reference);

                            for(User user : response.content.getUsers()) {
                                user.setCompanyId(companyId);
                                user.setLocations(locations);
                            }
                        } else {
                            for(User user : response.content.getUsers()) {
                                user.setCompanyId(companyId);
                            }
                        }

                        // Save in data base:
                        UserDao userDao = new UserDao(context);
                        // Users are saved only after each has its company id, and optionally its
                        // locations, set above.
                        userDao.saveList(response.content.getUsers());

                    }

                    // Delete deleted users from response:
                    if(response.content.getDeletedUsers() != null) {
                        UserDao userDao = new UserDao(context);
                        // Each deleted id is removed through a User holding only that id.
                        for (Long userId : response.content.getDeletedUsers()) {
                            User user = new User();
                            user.setId(userId);
                            userDao.delete(user);
                        }
                    }

                    // The row is looked up again at response time rather than reusing the value
                    // read before the request.
                    LastUpdatedDate updatedDate = lastUpdateDateDao.findOneByExample(reference);
                    if(updatedDate == null) {
                        // On first sync the lookup key itself becomes the new row, holding the
                        // server's last-update value as its users date.
                        reference.setUsersDate(response.content.getLastUpdate());
                        lastUpdateDateDao.save(reference);
                    } else {
                        updatedDate.setUsersDate(response.content.getLastUpdate());
                        lastUpdateDateDao.update(updatedDate);
                    }

                    // Success is reported only after users, deletions and the date are all
                    // written.
                    listener.onDownloadSuccessful(response);
                } else {
                    listener.onDownloadError(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                listener.onDownloadError(e);
            }
        });
    }

    /**
     * Downloads menus for one location group, stores the menus and their per location tender type
     * options, deletes archived menus, and then clears two stored settings in the shared
     * preferences.
     */
    public static void syncMenus(final Context context, final long companyId, final long locationGroupId, final DownloadListener listener) {
        String partialUrl = String.format(Locale.US, "/api/v5/companies/%d/menus?locationGroupId=%d", companyId, locationGroupId);

        VolleyManager.executeNewGsonRequest(Request.Method.GET, partialUrl, MenusResponse.class, new Response.Listener<MenusResponse>() {
            @Override
            public void onResponse(final MenusResponse response) {

                if(response.code == Code.OK) {
                    // Save in data base:
                    MenuDao menuDao = new MenuDao(context);
                    menuDao.saveList(response.content.getMenus());

                    //Save tender type fees to be linked with menu ids and locations:
                    List<TenderTypeOptions> tenderTypesList = new ArrayList<>();
                    // Each tender type options object is stamped with the menu and location ids of
                    // its parent entry so it can be stored on its own and linked back.
                    for (MenuLocationOptions menuLocationOption : response.content.getMenuLocationOptions()) {
                        menuLocationOption.getTenderTypes().setMenuId(menuLocationOption.getMenuId());
                        menuLocationOption.getTenderTypes().setLocationId(menuLocationOption.getLocationId());
                        tenderTypesList.add(menuLocationOption.getTenderTypes());
                    }

                    // All collected tender type options are saved in one list, through a DAO
                    // created with EAGER fetching.
                    TenderTypeOptionsDao tenderTypeOptionsDao = new TenderTypeOptionsDao(context, FetchType.EAGER);
                    tenderTypeOptionsDao.saveList(tenderTypesList);

                    //Delete menues with IDs provided in archivedMenus value:
                    if (response.content.getArchivedMenus() != null) {
                        // One Menu instance is reused for every delete; only its id changes
                        // between iterations.
                        Menu menu = new Menu();
                        for (Long menuId : response.content.getArchivedMenus()) {
                            menu.setId(menuId);
                            menuDao.delete(menu);
                        }
                    }

                    // Reads the app's private preferences file to record the previous values
                    // before they are removed.
                    SharedPreferences pref = context.getSharedPreferences(
                            "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

                    // The stored EMV setup value, 0 when missing, is logged as changing to 0.
                    final int currentEmvType = pref.getInt("com.garbevia.bestring.pref.EMV_SETUP", 0);
                    final int deviceEmvType = 0;

                    SettingsChangeLogUtils.logEmvSetupChange(context, currentEmvType, deviceEmvType);

                    // The order sending setup is logged the same way, from its stored value
                    // (default 0) to 0.
                    final int currentOrderSendingType = pref.getInt("com.garbevia.bestring.pref.ORDER_SENDING_SETUP", 0);
                    final int newValue = 0;
                    SettingsChangeLogUtils.logOrderSendingTypeChange(context, currentOrderSendingType, newValue);

                    // Removing both keys makes later reads fall back to their defaults; apply()
                    // writes in the background.
                    pref.edit()
                        .remove("com.garbevia.bestring.pref.EMV_SETUP")
                        .remove("com.garbevia.bestring.pref.ORDER_SENDING_SETUP")
                        .apply();

                    listener.onDownloadSuccessful(response);
                } else {
                    listener.onDownloadError(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                listener.onDownloadError(e);
            }
        });

    }

    /**
     * Replaces the local list of EXO stations with those the server reports as unassociated for
     * this company and tablet.
     */
    public static void syncAvailableEXOStations(final Context context, final long companyId, final long tabletId, final DownloadListener listener) {
        String partialUrl = String.format(Locale.US, "/api/v5/exo/stations?companyId=%d&unassociated=%s&tabletId=%d", companyId, "true", tabletId);

        VolleyManager.executeNewGsonRequest(Request.Method.GET, partialUrl, EXOStationsResponse.class, new Response.Listener<EXOStationsResponse>() {
            @Override
            public void onResponse(final EXOStationsResponse response) {

                if(response.code == Code.OK) {
                    EXOStationDao exoStationDao = new EXOStationDao(context);

                    // Existing stations are cleared before saving, so after a success the table
                    // holds exactly the server's list, and is empty when that list is empty.
                    exoStationDao.clearAllStations();

                    //Save available stations:
                    exoStationDao.saveList(response.content);

                    listener.onDownloadSuccessful(response);
                } else {
                    listener.onDownloadError(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                listener.onDownloadError(e);
            }
        });
    }

    /**
     * Downloads the locations of one location group and stores them tagged with the company and
     * group ids.
     */
    public static void syncLocations(final Context context, final long companyId, final long locationGroupId, final DownloadListener listener) {
        String partialUrl = String.format(Locale.US, "/api/v2/companies/%d/locations?locationGroupId=%d", companyId, locationGroupId);

        VolleyManager.executeNewGsonRequest(Request.Method.GET, partialUrl, LocationsResponse.class, new Response.Listener<LocationsResponse>() {
            @Override
            public void onResponse(final LocationsResponse response) {

                if(response.code == Code.OK) {
                    LocationGroupDao locationGroupDao = new LocationGroupDao(context);
                    // Existing links for this group are removed first, so locations the server no
                    // longer lists for the group stop being linked to it.
                    locationGroupDao.removeLocationLinks(locationGroupId);

                    LocationDao locationDao = new LocationDao(context);

                    // Ids are set on each location before the list is saved, since the DAO stores
                    // them as given.
                    for(Location location : response.content) {
                        location.setCompanyId(companyId);
                        location.setLocationGroupId(locationGroupId);
                    }
                    locationDao.saveList(response.content);

                    listener.onDownloadSuccessful(response);
                } else {
                    listener.onDownloadError(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                listener.onDownloadError(e);
            }
        });

    }

    /**
     * Bound to the main looper; the CloudFront download callbacks post through it so dialog
     * updates run on the main thread whatever thread FileDownloadUtils calls back on.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Same check with no callback when the user dismisses the result.
     */
    public static void checkAppStatus(final Context context) {
        checkAppStatus(context, null);
    }

    /**
     * Shows a finding-updates dialog, asks the server for the current package version and either
     * starts a download or tells the user the app is up to date. The listener hears
     * onCheckAppStatusDismiss when no update is downloaded and onAppInstallShown once the install
     * prompt is opened.
     */
    public static void checkAppStatus(final Context context, final CheckAppStatusDismissListener listener) {

        // On this device type the method returns before any dialog or request, and the listener is
        // not called.
        if(EmvSwipeReader.isWisePOSE()) {
            return;
        }

        int messageId = R.string.dlg_progress_finding_updates;
        // This dialog stays open through the version check and is handed to downloadAPK, which
        // dismisses it once the download starts, finishes or fails.
        final ProgressDialog checkDialog = DialogHelper.showProgressDialog(context, context.getString(messageId));

        String partialUrl = String.format(Locale.US, "/api/v1/checkStatus");

        VolleyManager.executeNewGsonRequest(Request.Method.GET, partialUrl, GenericResponse.class, new Response.Listener<GenericResponse>() {
            @Override
            public void onResponse(final GenericResponse response) {


                if(response.code == Code.OK) {
                    // Version code of the installed build:
                    final int currentVersion = 539;
                    // An update starts only when the server version is strictly greater; an equal
                    // version counts as up to date.
                    final int serverVersion = response.apkVersion;
                    if(serverVersion > currentVersion) {
                        // The same dialog is reused with a downloading message until the separate
                        // progress dialog takes over.
                        checkDialog.setMessage(DialogHelper.getSpannableForDialog(context, R.string.dlg_progress_downloading_application));
                        downloadAPK(context, response.apkFileName, checkDialog, listener);
                    } else {
                        // No update: the dialog closes, a toast confirms, and the listener is told
                        // right away.
                        checkDialog.dismiss();
                        Toast.makeText(context, R.string.msg_app_up_to_date, Toast.LENGTH_LONG).show();

                        if(listener != null) {
                            listener.onCheckAppStatusDismiss();
                        }
                    }
                } else {
                    // A non-OK reply is logged with the server's message and the user sees an
                    // error alert; the listener fires only when that alert is dismissed.
                    Log.e(TAG, "Server message: " + response.message);

                    checkDialog.dismiss();
                    DialogHelper.showOKAlert(context,
                            R.string.dialog_msg_unable_to_find_updates,
                            R.string.dialog_error_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(listener != null) {
                                        listener.onCheckAppStatusDismiss();
                                    }
                                }
                            });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Transport errors follow the same pattern: log, close the dialog, show the error,
                // and notify the listener when the alert is dismissed.
                Log.e(TAG, e.toString());

                checkDialog.dismiss();
                DialogHelper.showVolleyError(context, R.string.dialog_error_title, e, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onCheckAppStatusDismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * Resolves where the package will be written, checks that the name stays inside the app's
     * files folder, then picks the download route by Android version.
     */
    private static void downloadAPK(final Context context, final String apkFileName, final ProgressDialog checkDialog, final CheckAppStatusDismissListener listener) {

        // Created but not shown; it appears only once the transfer reports progress.
        final ProgressDialog downloadDialog = DialogHelper.getProgressDialog(context, context.getString(R.string.dlg_progress_downloading_application));

        // Horizontal style is needed for the percentage set through setProgress in both download
        // routes.
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // The app's own files folder: no other app can replace the package there before it is installed.
        File path = context.getFilesDir();
        // The file name comes straight from the server reply, so it is joined onto the folder path
        // and checked before use.
        final File outputFile = new File(path.getPath() + "/" + apkFileName);

        // A name that resolves outside the folder stops the update: the check dialog closes and an
        // error alert is shown, and the listener is not called.
        if(!isInsideFolder(path, outputFile)) {
            Log.e(TAG, "Invalid APK file name: " + apkFileName);
            try {
                checkDialog.dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }
            DialogHelper.showOKAlert(context, R.string.dialog_msg_unable_to_download_app, R.string.dialog_error_title);
            return;
        }

        // KITKAT is API 19; that level and below download over HTTP from the CloudFront URL, newer
        // levels go through the S3 transfer utility.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            downloadAPKFromCloudFront(context, apkFileName, path, outputFile, checkDialog, listener, downloadDialog);
        } else {
            downloadAPKFromS3(context, apkFileName, outputFile, checkDialog, listener, downloadDialog);
        }
    }

    /**
     * Returns true only when the file's canonical path lies under the folder's canonical path.
     * Canonical paths resolve segments such as "..", so a name like "../x.apk" ends up outside the
     * folder and yields false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            // The trailing separator keeps sibling names from matching: with base /data/files, the
            // path /data/files2/a.apk does not start with /data/files/ and is rejected.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            // When a canonical path cannot be computed the file is treated as outside the folder.
            return false;
        }
    }

    /**
     * Downloads the package from the S3 bucket into outputFile and reacts to transfer states:
     * shows progress while running, opens the install prompt when completed, and shows an error
     * alert on failure.
     */
    private static void downloadAPKFromS3(final Context context, final String apkFileName,
                                          final File outputFile, final ProgressDialog checkDialog,
                                          final CheckAppStatusDismissListener listener,
                                          final ProgressDialog downloadDialog) {

        // Called only for its side effect of creating the shared network-loss handler before the
        // transfer utility is built; the return value is ignored.
        TransferNetworkLossHandler.getInstance(context.getApplicationContext());
        // Built on the application context with an S3 client that uses Cognito credentials from
        // getS3Client.
        final TransferUtility transferUtility = TransferUtility.builder()
                .context(context.getApplicationContext())
                .s3Client(getS3Client(context.getApplicationContext()))
                .defaultBucket(APK_BUCKET_NAME)
                .build();

        // The object key is the bucket_subdirectory string, a slash and the package file name; the
        // data is written to the checked outputFile.
        TransferObserver observer = transferUtility.download(
                APK_BUCKET_NAME,
                context.getString(R.string.bucket_subdirectory) + "/" + apkFileName,
                outputFile
        );

        observer.setTransferListener(new TransferListener(){

            @Override
            public void onStateChanged(int id, TransferState state) {
                // The first IN_PROGRESS state swaps the check dialog for the progress dialog;
                // dismiss and show are wrapped because the dialogs' window may already be gone.
                if (TransferState.IN_PROGRESS == state) {
                    try {
                        checkDialog.dismiss();
                        downloadDialog.setIndeterminate(false);
                        downloadDialog.show();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                } else if (TransferState.COMPLETED == state) {
                    // Both dialogs close before the install intent is built.
                    try {
                        checkDialog.dismiss();
                        downloadDialog.dismiss();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // From Android 7.0 a file URI handed to another app throws, so a content URI
                    // from the FileProvider registered under the package name plus .fileprovider
                    // is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", outputFile), "application/vnd.android.package-archive");
                        } catch (Exception e2) {
                            Log.e(TAG, "Second try to update the app failed too", e2);

                            DialogHelper.showOKAlert(context, R.string.dlg_msg_app_update_error, R.string.dlg_title_app_update_error);
                            MathUtils.increaseErrorCount(context);
                        }
                    } else {
                        // Before Android 7.0 the installer reads the file URI itself; it may read, not write.
                        outputFile.setReadable(true, false);
                        // Older versions try a plain file URI first, then fall back to the
                        // FileProvider with the fixed authority; when both fail the user sees an
                        // alert and the error count goes up.
                        try {
                            intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
                        } catch (Exception e) {
                            Log.e(TAG, "OS could not update the application", e);

                            try {
                                intent.setDataAndType(
                                        FileProvider.getUriForFile(context,
                                        "com.garbevia.bestring.fileprovider",
                                        outputFile), "application/vnd.android.package-archive");
                            } catch (Exception e2) {
                                Log.e(TAG, "Second try to update the app failed too", e2);

                                DialogHelper.showOKAlert(context, R.string.dlg_msg_app_update_error, R.string.dlg_title_app_update_error);
                                MathUtils.increaseErrorCount(context);
                            }
                        }
                    }
                    // NEW_TASK is needed because the context passed in may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Lets the installer read the content URI; a file URI does not need it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Initiates the install prompt:
                    context.startActivity(intent);
                    // The listener is told the install prompt was shown, not that the install
                    // completed.
                    if(listener != null) {
                        listener.onAppInstallShown();
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Guards against dividing by zero while the total size is still unknown.
                if (bytesTotal > 0) {
                    // Multiplying before dividing keeps integer precision, in long arithmetic: 512
                    // of 2048 bytes gives 51200 / 2048 = 25 percent.
                    int progress = (int) (bytesCurrent * 100 / bytesTotal);
                    downloadDialog.setProgress(progress);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // The download has failed:
                try {
                    checkDialog.dismiss();
                    downloadDialog.dismiss();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // On failure both dialogs close and an alert is shown; the listener is not called.
                DialogHelper.showOKAlert(context, R.string.dialog_msg_unable_to_download_app, R.string.dialog_error_title);
            }
        });
    }

    /**
     * Fallback for older Android versions: downloads the package over HTTP from the CloudFront URL
     * into the files folder using FileDownloadUtils, with the same dialogs and install steps as
     * the S3 route.
     */
    private static void downloadAPKFromCloudFront(final Context context, final String apkFileName, final File path,
                                                  final File outputFile, final ProgressDialog checkDialog,
                                                  final CheckAppStatusDismissListener listener,
                                                  final ProgressDialog downloadDialog) {

        FileDownloadUtils fileDownloadUtils = new FileDownloadUtils();
        // The remote path mirrors the S3 key, the base URL followed by the bucket subdirectory and
        // the file name; the local target is the same path as outputFile.
        fileDownloadUtils.download(APK_CLOUD_FRONT_URL + "/" + context.getString(R.string.bucket_subdirectory) + "/" + apkFileName,
                path.getPath() + "/" + apkFileName,
                new FileDownloadUtils.DownloadListener() {

                    @Override
                    public void onProgress(final int percent) {
                        // Progress updates touch dialogs, so they are posted to the main thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // The progress dialog replaces the check dialog on the first
                                // nonzero percent; the isShowing check keeps this from repeating
                                // on every update.
                                if(percent > 0 && !downloadDialog.isShowing()) {
                                    try {
                                        checkDialog.dismiss();
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                    downloadDialog.setIndeterminate(false);
                                    downloadDialog.show();
                                }
                                // Runs on every update, so 0 percent also reaches the dialog, even
                                // while it is still hidden.
                                downloadDialog.setProgress(percent);
                            }
                        });

                    }

                    @Override
                    public void onComplete(String outputPath) {
                        // The download has been completed:
                        try {
                            checkDialog.dismiss();
                            downloadDialog.dismiss();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The file is made readable by all because this route passes a file URI
                        // that the installer reads itself.
                        outputFile.setReadable(true, false);
                        try {
                            // A file URI is tried first and the FileProvider with the fixed
                            // authority only if that throws; when both fail an alert is shown and
                            // the error count goes up.
                            intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
                        } catch (Exception e) {
                            Log.e(TAG, "OS could not update the application", e);

                            try {
                                intent.setDataAndType(
                                        FileProvider.getUriForFile(
                                        context,
                                        "com.garbevia.bestring.fileprovider",
                                        outputFile), "application/vnd.android.package-archive");
                            } catch (Exception e2) {
                                Log.e(TAG, "Second try to update the app failed too", e2);

                                DialogHelper.showOKAlert(context, R.string.dlg_msg_app_update_error, R.string.dlg_title_app_update_error);
                                MathUtils.increaseErrorCount(context);
                            }
                        }

                        // Same flags as the S3 route: a new task for a context that may not be an
                        // Activity, and read access for a content URI.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Initiates the install prompt:
                        context.startActivity(intent);
                        // The listener is told once the install prompt has been started.
                        if(listener != null) {
                            listener.onAppInstallShown();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // The download has failed:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Failure closes both dialogs on the main thread and shows an
                                // alert; the listener is not called.
                                checkDialog.dismiss();
                                downloadDialog.dismiss();

                                DialogHelper.showOKAlert(context, R.string.dialog_msg_unable_to_download_app, R.string.dialog_error_title);
                            }
                        });

                    }
                });

    }

    /**
     * Cognito identity pool used by getCredProvider to obtain credentials for S3 access.
     */
    private static final String COGNITO_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000";
    /**
     * Bucket holding the packages; used as both the transfer utility's default bucket and the
     * download bucket.
     */
    private static final String APK_BUCKET_NAME = "app-packages";
    /**
     * Base URL for the HTTP download route; the bucket subdirectory and file name are appended.
     */
    private static final String APK_CLOUD_FRONT_URL = "https://downloads.example";
    /**
     * Builds a new S3 client on each call, with Cognito credentials and the endpoint taken from
     * the server_s3_url string resource.
     */
    private static AmazonS3Client getS3Client(Context context) {
        final AmazonS3Client s3Client = new AmazonS3Client(getCredProvider(context.getApplicationContext()));
        s3Client.setEndpoint(context.getString(R.string.server_s3_url));

        return s3Client;
    }

    /**
     * Creates a caching Cognito credentials provider for the fixed pool. Its identity client
     * starts from anonymous credentials, since obtaining identities needs no signed request, and
     * is pointed at the us-east-1 region with the endpoint overridden by the server_cognito_url
     * string resource.
     */
    private static CognitoCachingCredentialsProvider getCredProvider(Context context) {
        final AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials());
        identityClient.setRegion(Region.getRegion(Regions.US_EAST_1));
        identityClient.setEndpoint(context.getString(R.string.server_cognito_url));
        // The null arguments leave the account id, the role ARNs and the client configuration
        // unset; only the pool id and the custom identity client are supplied.
        final CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(),
                null, COGNITO_POOL_ID, null, null,
                identityClient, null
        );
        return provider;

    }
}

/*
 * Picks per-venue branding resources from the location group id saved in the app's private shared
 * preferences, and turns image strings into Bitmaps. Each id-based method reads the stored id
 * again on every call, and 0 is used when no id is stored. Ids that match no constant give -1 for
 * the side and banner images and the default resources for the welcome screen. getImgAsBitmap
 * sends http-prefixed strings to a blocking network fetch and all other strings to a Base64
 * decode; both paths return null on failure instead of throwing.
 */
package com.garbevia.bestring.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.models.LocationGroup;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BrandingUtils {

    /**
     * Location group ids that get custom branding.
     */
    private static final long LOLLA_2023_EVENT_ID = 17766l;
    private static final long ACL_2023_EVENT_ID = 17767l;
    /**
     * Every lookup tests this id together with ACL_2023_EVENT_ID, so the two always get the same
     * images.
     */
    private static final long ACL_2023_W2_EVENT_ID = 17768l;
    private static final long LOLLA_2024_EVENT_ID = 17930l;
    private static final long SUENOS_MUSIC_FESTIVAL_2024 = 17914l;
    private static final long MUSIC_MIDTOWN_VENMO_2023_EVENT_ID = 17778l;
    private static final long TWO_STEP_INN_2024 = 17870l;

    private static final long BR_QA_EVENT_REGISTRATION_TEST = 263368l;

    /**
     * These four ids form one group: both standalone welcome methods test all of them and return
     * one shared background and message.
     */
    private static final long METCALF_BBQ_GRACELAND_ID = 16915l;
    private static final long METCALF_BBQ_MEAN_EYED_CAT_ID = 16916l;
    private static final long METCALF_BBQ_STAGGER_LEE_ID = 17206l;
    private static final long METCALF_BBQ_FARMERS_MARKET_ID = 17388l;
    private static final long TEST_STUDIO_GHIBLI_ALL_EVENT = 263100l;

    /**
     * Returns a drawable resource id, or -1 when the stored id has no custom branding, so callers
     * must check for -1 before using the value as a resource. Each id matches exactly one branch.
     */
    public static int getLeftBrandingImage(Context context) {
        // Because the id is read on each call, a changed preference takes effect on the next
        // lookup; the default 0 matches no constant and falls through to -1.
        long locationGroupId = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);

        if (LOLLA_2023_EVENT_ID == locationGroupId) {
            return R.drawable.img_sides_lolla_2023;
        } else if (MUSIC_MIDTOWN_VENMO_2023_EVENT_ID == locationGroupId) {
            return R.drawable.img_slides_music_midtown_venmo_2023;
        } else if (ACL_2023_EVENT_ID == locationGroupId || ACL_2023_W2_EVENT_ID == locationGroupId) {
            return R.drawable.img_slides_acl_2023;
        } else if (TWO_STEP_INN_2024 == locationGroupId) {
            return R.drawable.img_twostepinn_2024_v2;
        } else if (SUENOS_MUSIC_FESTIVAL_2024 == locationGroupId) {
            return R.drawable.img_suenos_music_festival_2024;
        } else if (LOLLA_2024_EVENT_ID == locationGroupId) {
            return R.drawable.img_lollapalooza_festival_2024;
        } else {
            return -1;
        }
    }

    /**
     * Tests the same ids and returns the same drawables as getLeftBrandingImage, so both sides
     * show one image; change the two methods together to keep them in step.
     */
    public static int getRightBrandingImage(Context context) {
        long locationGroupId = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);

        if (LOLLA_2023_EVENT_ID == locationGroupId) {
            return R.drawable.img_sides_lolla_2023;
        } else if (MUSIC_MIDTOWN_VENMO_2023_EVENT_ID == locationGroupId) {
            return R.drawable.img_slides_music_midtown_venmo_2023;
        } else if (ACL_2023_EVENT_ID == locationGroupId || ACL_2023_W2_EVENT_ID == locationGroupId) {
            return R.drawable.img_slides_acl_2023;
        } else if (TWO_STEP_INN_2024 == locationGroupId) {
            return R.drawable.img_twostepinn_2024_v2;
        } else if (SUENOS_MUSIC_FESTIVAL_2024 == locationGroupId) {
            return R.drawable.img_suenos_music_festival_2024;
        } else if (LOLLA_2024_EVENT_ID == locationGroupId) {
            return R.drawable.img_lollapalooza_festival_2024;
        } else {
            return -1;
        }
    }

    /**
     * Uses the same ids as the side images, but the first three branches return banner-specific
     * drawables while the last three reuse the side drawables; -1 means no match.
     */
    public static int getBannerBrandingImage(Context context) {
        long locationGroupId = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);

        if (LOLLA_2023_EVENT_ID == locationGroupId) {
            return R.drawable.img_banner_lolla_2023;
        } else if (MUSIC_MIDTOWN_VENMO_2023_EVENT_ID == locationGroupId) {
            return R.drawable.img_banner_music_midtown_venmo_2023;
        } else if (ACL_2023_EVENT_ID == locationGroupId || ACL_2023_W2_EVENT_ID == locationGroupId) {
            return R.drawable.img_banner_acl_2023;
        } else if (TWO_STEP_INN_2024 == locationGroupId) {
            return R.drawable.img_twostepinn_2024_v2;
        } else if (SUENOS_MUSIC_FESTIVAL_2024 == locationGroupId) {
            return R.drawable.img_suenos_music_festival_2024;
        } else if (LOLLA_2024_EVENT_ID == locationGroupId) {
            return R.drawable.img_lollapalooza_festival_2024;
        } else {
            return -1;
        }
    }

    /**
     * Never returns -1: any id outside the four grouped ids, including the default 0, gets the
     * default background.
     */
    public static int getStandaloneWelcomeBackground(Context context) {
        long locationGroupId = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);

        if(METCALF_BBQ_GRACELAND_ID == locationGroupId ||
                METCALF_BBQ_MEAN_EYED_CAT_ID == locationGroupId ||
                METCALF_BBQ_STAGGER_LEE_ID == locationGroupId ||
                METCALF_BBQ_FARMERS_MARKET_ID == locationGroupId) {
            return R.drawable.welcome_metcalf;
        }

        // Default

        return R.drawable.standalone_welcome_default;
    }

    /**
     * Tests the same four ids as getStandaloneWelcomeBackground, so the message and background
     * always belong to the same venue.
     */
    public static int getStandaloneWelcomeMessage(Context context) {
        long locationGroupId = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);

        if(METCALF_BBQ_GRACELAND_ID == locationGroupId ||
                METCALF_BBQ_MEAN_EYED_CAT_ID == locationGroupId ||
                METCALF_BBQ_STAGGER_LEE_ID == locationGroupId ||
                METCALF_BBQ_FARMERS_MARKET_ID == locationGroupId) {
            return R.string.standalone_welcome_message_metcalf;
        }

        return R.string.standalone_welcome_message_default;
    }

    public static String getSurchargeLabel(Context context) {
        long locationGroupId = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
        // The DAO is queried by example with only the id set, the same lookup getLocationGroupInfo
        // performs.
        LocationGroup locationGroup = new LocationGroup();
        locationGroup.setId(locationGroupId);
        LocationGroup bd = new LocationGroupDao(context).findOneByExample(locationGroup);
        if(bd != null && bd.isSurchargeDisplayNameEnabled()){
            // The custom label is used only when a group is found and its display-name flag is on;
            // the display name fills the placeholder in that string resource.
            return context.getString(R.string.label_surcharge_custom, bd.getSurchargeDisplayName());
        }

        return context.getString(R.string.label_surcharge);
    }

    public static boolean isSolanaPayEnabled(Context context, String desiredFeatureName) {
        // Always false; neither argument is read.
        return false;
    }

    public static boolean useBanner(Context context) {
        // This depends on the location group's own flag, not on the hard-coded ids above. With no
        // location group stored there is no banner.
        LocationGroup locationGroup = BrandingUtils.getLocationGroupInfo(context);
        return locationGroup != null && locationGroup.getEnableBannerBranding();
    }

    public static LocationGroup getLocationGroupInfo(Context context) {
        long locationGroupId = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
        LocationGroup locationGroup = new LocationGroup();
        locationGroup.setId(locationGroupId);
        // Whatever the DAO finds is returned as is, so the result may be null, which useBanner
        // checks for.
        return new LocationGroupDao(context).findOneByExample(locationGroup);
    }

    public static Bitmap getImgAsBitmap(String img) throws IOException {
        // Any string that starts with http in any letter case, which also covers https, is fetched
        // over the network. A null argument throws NullPointerException here, before
        // getBase64AsBitmap's own null check can run.
        if (img.toLowerCase().startsWith("http")) {
            return getImgUrlAsBitmap(img);
        }

        return getBase64AsBitmap(img);
    }

    public static Bitmap getBase64AsBitmap(String b64Encoded) throws IOException{
        if(b64Encoded == null || b64Encoded.isEmpty()) {
            return null;
        }

        // Kept so the raw input can be sent with the error event below.
        final String backupDebug = b64Encoded;
        try{
            // Strip an optional data-URI prefix ("...,<base64>")
            String[] decodables = b64Encoded.split(",", 2);
            // Example: "data:image/png;base64,<data>" splits at the first comma into two parts,
            // and only "<data>" is decoded. A string with no comma gives one part and is decoded
            // whole. The limit of 2 keeps any later commas inside the second part.
            if(decodables.length >= 2) {
                byte[] b = Base64.decode(decodables[1], Base64.DEFAULT);
                // decodeByteArray returns null when the bytes are not an image, so valid Base64 of
                // non-image data also yields null, but without any log event.
                return BitmapFactory.decodeByteArray(b,0, b.length);
            }
            else {
                byte[] b = Base64.decode(b64Encoded, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(b,0, b.length);
            }
        }catch (Exception e){
            // Base64.decode throws IllegalArgumentException on malformed input. Here it is printed
            // and logged with the input and message, and the method then returns null.
            e.printStackTrace();
            FirebaseLogUtils.getInstance().logEvent("getBase64AsBitmap", new HashMap<String, Object>(){{
                put("code", backupDebug);
                put("error", e.getMessage());
            }});
        }
        return null;
    }

    public static Bitmap getImgUrlAsBitmap(String imgUrl) throws IOException {
        // A new single-thread executor is made on every call. The connection runs on its worker
        // thread, but the caller still blocks until the download ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Bitmap> future = executor.submit(() -> {
            Bitmap img = null;
            URL url = new URL(imgUrl);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            try {
                urlConn.setDoInput(true);
                urlConn.connect();
                // Only HTTP 200 is decoded; any other status, or a body that is not an image,
                // leaves img null.
                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    img = BitmapFactory.decodeStream(urlConn.getInputStream());
                }
            } finally {
                // Runs even when connect or decoding throws, so the connection is always released.
                urlConn.disconnect();
            }
            return img;
        });

        try {
            // Waits with no timeout. Errors thrown inside the task arrive wrapped in
            // ExecutionException and are caught below, so the method returns null instead of
            // propagating them.
            return future.get();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shutting down the per-call executor lets its single thread end once the task is
            // done.
            executor.shutdown();
        }

        return null;
    }

}

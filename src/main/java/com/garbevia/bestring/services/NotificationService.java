/*
 * Receives Firebase push messages that carry a cart as JSON and rebroadcasts each accepted cart
 * inside the app; it also stores refreshed push tokens and reports them to the server.
 * onMessageReceived logs every message to analytics but acts only on ones with a notification
 * part. It parses the data field into an EXOCart. When that cart belongs to the same local order
 * as the last one forwarded and is marked uptick-only, it is dropped if any product's quantity
 * fell or any product disappeared. previousEXOCart is static, so the comparison spans every
 * message handled in the process.
 */
package com.garbevia.bestring.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.garbevia.bestring.models.EXOCart;
import com.garbevia.bestring.models.EXOCartItem;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.VolleyHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NotificationService extends FirebaseMessagingService {
    private static final String TAG = NotificationService.class.getCanonicalName();
    /**
     * Last cart that was forwarded. Carts dropped by the uptick check do not replace it.
     */
    private static EXOCart previousEXOCart;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i(TAG, "Push Notification Received, From: " + message.getFrom());
        Map<String, Object> messageInfo = new HashMap<>();
        messageInfo.put("data", message.getData().get("data"));
        // Data-only messages have no notification part, so their title is logged as an empty
        // string.
        messageInfo.put("title", message.getNotification() != null ? message.getNotification().getTitle() : "");
        messageInfo.put("from", message.getFrom());

        FirebaseLogUtils.getInstance().logEvent("NotificationService_onMessageReceived", messageInfo);

        // Messages without a notification part are logged above and otherwise ignored.
        if(message.getNotification() != null) {
            Log.i(TAG, "Message Notification Title of Firebase: " + message.getNotification().getTitle());
            Log.i(TAG, "Message Notification Data of Firebase: " + message.getData().get("data"));

            EXOCart exoCart = new Gson().fromJson(message.getData().get("data"), EXOCart.class);

            // The comparison runs only for a cart from the same local order with allowUptickOnly
            // set. Any other cart, including the first one after the process starts, is forwarded
            // as is.
            if (previousEXOCart != null && exoCart != null &&
                Objects.equals(previousEXOCart.getLocalOrderId(), exoCart.getLocalOrderId()) &&
                exoCart.isAllowUptickOnly()) {

                // Previous items keyed by product id. Items with a null id are left out of the
                // comparison on both sides, and a repeated id keeps its last item.
                Map<Long, EXOCartItem> previousItems = new HashMap<>();

                for (EXOCartItem exoCartItem : previousEXOCart.getItems()) {
                    if (exoCartItem.getProductId() != null) {
                        previousItems.put(exoCartItem.getProductId(), exoCartItem);
                    }
                }

                for (EXOCartItem exoCartItem : exoCart.getItems()) {
                    if (exoCartItem.getProductId() != null) {
                        if (previousItems.containsKey(exoCartItem.getProductId())) {
                            EXOCartItem previousItem = previousItems.get(exoCartItem.getProductId());
                            if (previousItem != null) {
                                // Example: previous quantity 3, new quantity 2. The method logs
                                // exoItemDecreased and returns, without forwarding the cart or
                                // updating previousEXOCart.
                                if (exoCartItem.getQuantity() < previousItem.getQuantity()) {
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("productId", exoCartItem.getProductId());
                                    data.put("previousQuantity", previousItem.getQuantity());
                                    data.put("currentQuantity", exoCartItem.getQuantity());
                                    FirebaseLogUtils.getInstance().logEvent("exoItemDecreased", data);

                                    Log.i(TAG, "Message Notification exoItem quantity decreased");
                                    return;
                                }
                            }

                            // Removing each matched product leaves only the products the new cart
                            // no longer contains.
                            previousItems.remove(exoCartItem.getProductId());
                        }
                    }
                }

                // A leftover product means an item was removed, so the count is logged and the
                // cart is dropped. Products new to this cart never enter previousItems, so
                // additions pass.
                if (!previousItems.isEmpty()) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("removedItemsCount", previousItems.size());
                    FirebaseLogUtils.getInstance().logEvent("exoItemDecreased", data);

                    Log.i(TAG, "Message Notification exoItem decreased");
                    return;
                }
            }

            // Parsing the data a second time gives previousEXOCart its own object, separate from
            // the one attached to the broadcast.
            previousEXOCart = new Gson().fromJson(message.getData().get("data"), EXOCart.class);

            Intent intent = new Intent();
            // setPackage limits the broadcast to this app. Being ordered, it reaches receivers one
            // at a time in priority order.
            intent.setAction("com.garbevia.bestring.broadcast.BROADCAST_REMOTE_ORDER");
            intent.setPackage(VolleyHelper.getContext().getPackageName());
            intent.putExtra("com.garbevia.bestring.extra.EXTRA_NOTIFICATION_DATA", exoCart);
            VolleyHelper.getContext().sendOrderedBroadcast(intent, null);
        }

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // The token is kept in the app's private preference file, and apply writes it
        // asynchronously.
        SharedPreferences sharedPreferences =
                this.getSharedPreferences(
                        "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                        Context.MODE_PRIVATE
                );

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.garbevia.bestring.pref.FIREBASE_TOKEN", token);
        editor.apply();

        Map<String, Object> data = new HashMap<>();
        data.put("source", "onNewToken");
        data.put("token", token);
        FirebaseLogUtils.getInstance().logEvent("firebase_token", data);

        // Update device token on server
        long tabletId = sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0);
        // A tablet id that was never stored reads as 0 and is still passed to updateTablet.
        NetworkUtils.updateTablet(tabletId, token);
    }

}

/*
 * Two paths end in showTag: a tap arrives as a broadcast, is normalized by reverseUid and looked
 * up by UID, while a search text from the intent is tried as an upper-cased UID and then as a PIN.
 * showTag logs an analytics event and fills the message and details views. Every lookup is limited
 * to the location group id stored in preferences, and the RFID reader runs only between onResume
 * and onPause.
 */
package com.garbevia.bestring.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.models.cashless.ClosedLoop;
import com.garbevia.bestring.models.cashless.ItemToken;
import com.garbevia.bestring.models.cashless.OpenLoop;
import com.garbevia.bestring.models.cashless.SponsorLoadedFunds;
import com.garbevia.bestring.utils.ByteUtils;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows what the tablet knows about a cashless tag of the stored location group (the tags
 * CashlessTagListService keeps): its status, patron, open loop card, funds and item tokens. The
 * tag is the one tapped on a reader while the screen is shown, or the one whose UID or PIN is
 * given by the CASHLESS_TAG_SEARCH extra.
 */
public class CashlessTagLookupActivity extends BaseActivity {

    private TextView messageView;
    private TextView tagDetailsView;

    /**
     * Registered in onResume and unregistered in onPause, so it only hears taps while the screen
     * is in front; it writes to the views found in buildScreen.
     */
    private final BroadcastReceiver tagReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uid = intent.getStringExtra(FCSDeviceManager.EXTRA_TAG_UID);
            if (uid == null) {
                // A tag that could not be read is announced without a UID.
                messageView.setText(R.string.activity_cashless_lookup_tag_unreadable);
                tagDetailsView.setText("");
                return;
            }
            // The raw UID is what gets shown and logged as searched, while the normalized one is
            // looked up; e.g. with reversal off, a read of 04ab is looked up as 04AB but shown as
            // 04ab.
            showTag(findByUid(reverseUid(uid)), uid);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cashless_tag_lookup;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        messageView = findViewById(R.id.message);
        tagDetailsView = findViewById(R.id.tag_details);
        screenTitle.setText(R.string.title_cashless_lookup);
        messageView.setText(R.string.activity_cashless_lookup_message);

        // A typed value is looked up as a UID first, then as a PIN.
        String search = getIntent().getStringExtra("com.garbevia.bestring.extra.CASHLESS_TAG_SEARCH");
        // Blank or whitespace-only values are ignored, leaving the prompt in place.
        if (search != null && !search.trim().isEmpty()) {
            search = search.trim();
            // Upper-cased to match the stored UIDs; the PIN fallback runs only when no UID matches
            // and compares ignoring case.
            CashlessTag tag = findByUid(search.toUpperCase());
            showTag(tag != null ? tag : findByPin(search), search);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of the receiver.
        registerReceiver(tagReadReceiver, new IntentFilter(FCSDeviceManager.BROADCAST_TAG_READ), Context.RECEIVER_NOT_EXPORTED);
        // As in the wristband dialog, the card reader's contactless antenna is used only when a
        // reader other than a WisePOS E is connected.
        FCSDeviceManager.startRfidReader(!EmvSwipeReader.isWisePOSE() && EmvSwipeReader.isConnected());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(tagReadReceiver);
        // Stopped together with the receiver so the reader does not keep scanning behind another
        // screen.
        FCSDeviceManager.stopRfidReader(true);
    }

    /**
     * The UID as the tags are stored: upper case, byte order reversed when the location group
     * asks for it.
     */
    private String reverseUid(String uid) {
        // Read on every call, so a changed setting applies from the next tap.
        boolean reverse = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE)
                .getBoolean("com.garbevia.bestring.pref.REVERSE_UID_ENABLED", false);
        return reverse ? ByteUtils.reverseByteString(uid).toUpperCase() : uid.toUpperCase();
    }

    private long getLocationGroupId() {
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        // 0 when no group is stored; lookups then filter on group 0.
        return preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);
    }

    private CashlessTag findByUid(String uid) {
        CashlessTag example = new CashlessTag();
        example.setUid(uid);
        example.setLocationGroupId(getLocationGroupId());
        // EAGER loads the tag's related objects that showTag reads; a null result is what
        // buildScreen and showTag treat as not found.
        return new CashlessTagDao(this, FetchType.EAGER).findOneByExample(example);
    }

    /**
     * The PIN is not a lookup column, so the group's tags are read without their children and the
     * matching one is read again with them.
     */
    private CashlessTag findByPin(String pin) {
        CashlessTag example = new CashlessTag();
        example.setLocationGroupId(getLocationGroupId());
        List<CashlessTag> tags = new CashlessTagDao(this).findByExample(example);
        for (CashlessTag tag : tags) {
            // First match wins; equalsIgnoreCase returns false for a null PIN, so tags without one
            // never match.
            if (pin.equalsIgnoreCase(tag.getPin())) {
                CashlessTag byId = new CashlessTag();
                byId.setId(tag.getId());
                return new CashlessTagDao(this, FetchType.EAGER).findOneByExample(byId);
            }
        }
        // Also reached when the group has no tags.
        return null;
    }

    /**
     * Logs the searched text and whether a tag was found, then either shows the not-found message
     * with that text and clears the details, or rebuilds the details one label per line. Absent
     * parts are left out, so a tag with no patron email and no loops shows just UID and status.
     */
    private void showTag(CashlessTag tag, String searched) {
        Map<String, Object> params = new HashMap<>();
        params.put("searched", searched);
        params.put("found", tag != null);
        FirebaseLogUtils.getInstance().logEvent(this, "cashlessTagLookup", params);

        if (tag == null) {
            messageView.setText(getString(R.string.activity_cashless_lookup_not_found, searched));
            tagDetailsView.setText("");
            return;
        }
        // Restores the prompt, since an earlier unreadable or not-found message may still be
        // showing.
        messageView.setText(R.string.activity_cashless_lookup_message);

        StringBuilder details = new StringBuilder();
        details.append(getString(R.string.label_value_tag_uid, tag.getUid())).append('\n');
        details.append(getString(R.string.label_value_tag_status, String.valueOf(tag.getStatus()))).append('\n');
        if (tag.getPatron() != null && tag.getPatron().getEmail() != null) {
            details.append(getString(R.string.label_value_tag_patron, tag.getPatron().getEmail())).append('\n');
        }
        OpenLoop openLoop = tag.getOpenLoop();
        if (openLoop != null) {
            // A missing first six shows as an empty string instead of the text null.
            details.append(getString(R.string.label_value_tag_open_loop,
                    String.valueOf(openLoop.getCreditCardType()),
                    openLoop.getFirstSix() != null ? openLoop.getFirstSix() : "",
                    String.valueOf(openLoop.getStatus()))).append('\n');
        }
        ClosedLoop closedLoop = tag.getClosedLoop();
        if (closedLoop != null) {
            if (closedLoop.getPatronLoadedFunds() != null && closedLoop.getPatronLoadedFunds().getBalance() != null) {
                details.append(getString(R.string.label_value_tag_patron_loaded_funds,
                        DisplayPriceFormatter.formatNoCurrency(closedLoop.getPatronLoadedFunds().getBalance()))).append('\n');
            }
            if (closedLoop.getSponsorLoadedFunds() != null) {
                // Entries without a balance are skipped; a sponsor without an email is shown by
                // its sponsor id instead.
                for (SponsorLoadedFunds funds : closedLoop.getSponsorLoadedFunds()) {
                    if (funds.getBalance() != null) {
                        details.append(getString(R.string.label_value_tag_sponsor_loaded_funds,
                                funds.getEmail() != null ? funds.getEmail() : String.valueOf(funds.getSponsorId()),
                                DisplayPriceFormatter.formatNoCurrency(funds.getBalance()))).append('\n');
                    }
                }
            }
            if (closedLoop.getItemTokens() != null) {
                // Every token is listed whatever its quantity, in the closed loop's order.
                for (ItemToken itemToken : closedLoop.getItemTokens()) {
                    details.append(getString(R.string.label_value_tag_item_token,
                            itemToken.getPromotionId(), itemToken.getQuantity())).append('\n');
                }
            }
        }
        // trim drops the trailing newline of the last line.
        tagDetailsView.setText(details.toString().trim());
    }
}

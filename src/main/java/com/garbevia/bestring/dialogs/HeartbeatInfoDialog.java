/*
 * Shows a small, non-dimming panel pinned to the top-right under the toolbar with four status
 * cells for Wi-Fi, local network, internet and servers. Each cell gets a tinted circle, a glyph
 * and an age text, all read from IndicatorStatusTable by renderIndicators. onCreateDialog stores
 * the root view and renders once, then a main-thread Handler re-renders every five seconds between
 * onResume and onPause. Tapping a cell opens that indicator's detail dialog. Two buttons, wired by
 * ButterKnife, start an SSID refresh behind a progress dialog or open the help dialog.
 */
package com.garbevia.bestring.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.listeners.RefreshNetworkSSIDsListener;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.IndicatorStatusTable;
import com.garbevia.bestring.utils.NetworkUtils;

public class HeartbeatInfoDialog extends DialogFragment {

    /**
     * Period of the self-reposting refresh loop, so the age texts move forward in five-second
     * steps while the dialog is resumed.
     */
    private static final long REFRESH_INTERVAL_MS = 5000;

    /**
     * These glyphs are drawn over the tinted circle, one per display state. GLYPH_UNKNOWN is used
     * by the default branch for any state that is not GREEN, YELLOW, RED or STALE.
     */
    private static final String GLYPH_GREEN = "\u2713";
    private static final String GLYPH_YELLOW = "!";
    private static final String GLYPH_RED = "\u2717";
    private static final String GLYPH_STALE = "?";
    private static final String GLYPH_UNKNOWN = "-";

    /**
     * ARGB tint passed to DrawableCompat.setTint for the STALE state and for any unrecognised
     * state.
     */
    private static final int STALE_COLOR = 0xFFBDBDBD;

    /**
     * Root view kept so refreshRunnable can re-render it. It is set in onCreateDialog and cleared
     * in onDestroyView, so a late tick finds null and stops.
     */
    private View contentView;

    /**
     * Bound to the main looper so every render runs on the UI thread.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick can still arrive after the fragment is detached or its view destroyed.
            // Returning without reposting also ends the loop.
            if (!isAdded() || contentView == null) return;
            renderIndicators(contentView);
            // Reposting itself is what keeps the loop going; removeCallbacks in onPause or
            // onDestroyView breaks it.
            refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    public static HeartbeatInfoDialog newInstance() {
        HeartbeatInfoDialog dialog = new HeartbeatInfoDialog();
        // Lets the user dismiss the dialog with the back button.
        dialog.setCancelable(true);
        return dialog;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with a null parent because the AlertDialog supplies the container;
        // the SuppressLint silences lint's warning about that.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_heartbeat_info, null);
        // Binding hooks onRefreshSSIDsClick and onGetHelpClick to their buttons through the
        // binding class.
        ButterKnife.bind(this, rootView);
        contentView = rootView;

        // The first render happens here so values appear at once, not after the first five-second
        // tick.
        renderIndicators(rootView);

        // Each cell opens its own detail dialog on the same fragment manager, and each detail
        // dialog runs its own refresh loop.
        rootView.findViewById(R.id.cell_wifi).setOnClickListener(v ->
                new WifiDetailDialog().show(getFragmentManager(), "WifiDetailDialog"));
        rootView.findViewById(R.id.cell_local_network).setOnClickListener(v ->
                new LocalNetworkDetailDialog().show(getFragmentManager(), "LocalNetworkDetailDialog"));
        rootView.findViewById(R.id.cell_internet).setOnClickListener(v ->
                new InternetDetailDialog().show(getFragmentManager(), "InternetDetailDialog"));
        rootView.findViewById(R.id.cell_servers).setOnClickListener(v ->
                new ServersDetailDialog().show(getFragmentManager(), "ServersDetailDialog"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setView(rootView);

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if(window != null) {
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Anchors the window top-right and shifts it down by the toolbar height so it sits
            // below the toolbar. Clearing FLAG_DIM_BEHIND leaves the screen behind it undimmed.
            windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            windowParams.y = (int) getResources().getDimension(R.dimen.toolbar_height);

            window.setAttributes(windowParams);
        }

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first scheduled refresh comes a full interval later, because onCreateDialog has
        // already rendered.
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    @Override
    public void onPause() {
        // Pending ticks are cancelled before super so nothing renders while the dialog is paused.
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancelling again and dropping the view reference means no callback can touch a destroyed
        // view.
        refreshHandler.removeCallbacks(refreshRunnable);
        contentView = null;
        super.onDestroyView();
    }

    /**
     * Binds all four cells, then picks the tap hint. The stale hint is chosen only when Wi-Fi is
     * RED and at least one downstream indicator is STALE. For example, Wi-Fi RED with internet
     * STALE gives the stale hint, while Wi-Fi YELLOW with everything STALE gives the normal hint.
     */
    private void renderIndicators(View rootView) {
        bindIndicatorCell(rootView, IndicatorStatusTable.Indicator.WIFI,
                R.id.circle_wifi, R.id.glyph_wifi, R.id.tv_wifi_age);
        bindIndicatorCell(rootView, IndicatorStatusTable.Indicator.LOCAL_NETWORK,
                R.id.circle_local_network, R.id.glyph_local_network, R.id.tv_local_age);
        bindIndicatorCell(rootView, IndicatorStatusTable.Indicator.INTERNET,
                R.id.circle_internet, R.id.glyph_internet, R.id.tv_internet_age);
        bindIndicatorCell(rootView, IndicatorStatusTable.Indicator.SERVERS,
                R.id.circle_servers, R.id.glyph_servers, R.id.tv_servers_age);

        TextView tvTapHint = rootView.findViewById(R.id.tv_tap_hint);
        // These states are read again from the table, separately from the reads inside
        // bindIndicatorCell.
        IndicatorStatusTable.IndicatorState wifi = IndicatorStatusTable.getDisplayState(IndicatorStatusTable.Indicator.WIFI);
        IndicatorStatusTable.IndicatorState local = IndicatorStatusTable.getDisplayState(IndicatorStatusTable.Indicator.LOCAL_NETWORK);
        IndicatorStatusTable.IndicatorState internet = IndicatorStatusTable.getDisplayState(IndicatorStatusTable.Indicator.INTERNET);
        IndicatorStatusTable.IndicatorState servers = IndicatorStatusTable.getDisplayState(IndicatorStatusTable.Indicator.SERVERS);

        boolean anyDownstreamStale = (local == IndicatorStatusTable.IndicatorState.STALE
                || internet == IndicatorStatusTable.IndicatorState.STALE
                || servers == IndicatorStatusTable.IndicatorState.STALE);
        boolean wifiDown = (wifi == IndicatorStatusTable.IndicatorState.RED);

        tvTapHint.setText((wifiDown && anyDownstreamStale)
                ? R.string.str_tap_circle_hint_stale
                : R.string.str_tap_circle_hint);
    }

    /**
     * Looks up the cell's three views by the given ids, maps the indicator's display state to a
     * glyph and colour, tints the circle and writes the age text from the indicator's row.
     */
    private void bindIndicatorCell(View rootView, IndicatorStatusTable.Indicator id,
                                   int circleViewId, int glyphViewId, int ageViewId) {
        ImageView circleView = rootView.findViewById(circleViewId);
        TextView glyphView = rootView.findViewById(glyphViewId);
        TextView ageView = rootView.findViewById(ageViewId);

        IndicatorStatusTable.IndicatorState state = IndicatorStatusTable.getDisplayState(id);
        IndicatorStatusTable.IndicatorRow row = IndicatorStatusTable.get(id);

        String glyph;
        int color;
        // GREEN, YELLOW and RED take their colours from resources. STALE and any other value share
        // STALE_COLOR and differ only in glyph.
        switch (state) {
            case GREEN:
                glyph = GLYPH_GREEN;
                color = ContextCompat.getColor(getActivity(), R.color.indicator_green);
                break;
            case YELLOW:
                glyph = GLYPH_YELLOW;
                color = ContextCompat.getColor(getActivity(), R.color.indicator_yellow);
                break;
            case RED:
                glyph = GLYPH_RED;
                color = ContextCompat.getColor(getActivity(), R.color.indicator_red);
                break;
            case STALE:
                glyph = GLYPH_STALE;
                color = STALE_COLOR;
                break;
            default:
                glyph = GLYPH_UNKNOWN;
                color = STALE_COLOR;
                break;
        }

        Drawable background = circleView.getDrawable();
        if (background != null) {
            // mutate keeps the tint from spreading to other views that share this drawable's
            // state, and wrap allows tinting on older API levels. With no drawable the circle
            // stays untinted, but the glyph and age are still set.
            Drawable wrapped = DrawableCompat.wrap(background.mutate());
            DrawableCompat.setTint(wrapped, color);
            circleView.setImageDrawable(wrapped);
        }

        glyphView.setText(glyph);
        ageView.setText(formatAge(row, state));
    }

    /**
     * A null row gives the no-data text. Otherwise the age is now minus lastUpdateMs. STALE is
     * always shown in whole minutes; other states use seconds under a minute and minutes after
     * that. For example, 45,000 ms gives 45 seconds, 150,000 ms gives 2 minutes because integer
     * division truncates, and STALE at 30,000 ms gives 0 minutes.
     */
    private String formatAge(IndicatorStatusTable.IndicatorRow row, IndicatorStatusTable.IndicatorState state) {
        if (row == null) return getString(R.string.str_age_no_data);

        long ageMs = System.currentTimeMillis() - row.lastUpdateMs;
        long ageMin = ageMs / 60_000L;

        if (state == IndicatorStatusTable.IndicatorState.STALE) {
            return getString(R.string.str_age_stale_format, ageMin);
        }
        if (ageMs < 60_000L) {
            return getString(R.string.str_age_seconds_format, ageMs / 1000L);
        }
        return getString(R.string.str_age_minutes_format, ageMin);
    }

    @OnClick(R.id.btn_refresh_ssids)
    public void onRefreshSSIDsClick() {
        // The progress dialog opens before the request starts, and the success path and both error
        // paths close it. Progress callbacks only replace its message.
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(getActivity(),
                getString(R.string.dlg_msg_fetching_ssids_list));

        NetworkUtils.refreshNetworkSSIDs(getActivity(),
                new RefreshNetworkSSIDsListener() {
                    @Override
                    public void onRefreshNetworkSSIDsSuccess() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onRefreshNetworkSSIDsProgress(String progress) {
                        DialogHelper.updateProgressDialogMessage(getActivity(), progressDialog, progress);
                    }

                    @Override
                    public void onRefreshNetworkSSIDsError(VolleyError error) {
                        dismissProgressDialog();
                        DialogHelper.showVolleyError(getActivity(), error);
                    }

                    @Override
                    public void onRefreshNetworkSSIDsError(String errorMessage) {
                        dismissProgressDialog();
                        DialogHelper.showOKAlert(getActivity(), errorMessage, R.string.dlg_error_title);
                    }

                    // Any exception from dismiss is printed and swallowed, so the error paths
                    // still go on to show their alert.
                    private void dismissProgressDialog() {
                        try {
                            progressDialog.dismiss();
                        } catch(Exception excp) {
                            excp.printStackTrace();
                        }
                    }
                });
    }

    @OnClick(R.id.btn_get_help)
    public void onGetHelpClick() {
        // The help dialog opens on the same fragment manager as the indicator detail dialogs.
        new GetHelpDialog().show(getFragmentManager(), "GetHelpDialog");
    }
}

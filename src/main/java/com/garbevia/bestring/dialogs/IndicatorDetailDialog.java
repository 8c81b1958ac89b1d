/*
 * Base class for the indicator detail dialogs. It inflates a shared layout with a title, an
 * optional subtitle and a container of label/value rows that the subclass fills in populate. While
 * resumed, a main-thread Handler empties and repopulates the container every five seconds, and the
 * close button dismisses the dialog. Subclasses supply the title and the rows, and may supply a
 * subtitle.
 */
package com.garbevia.bestring.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;

abstract class IndicatorDetailDialog extends DialogFragment {

    private static final long REFRESH_INTERVAL_MS = 5000;

    /**
     * Target of populate. It is cleared in onDestroyView so a late tick finds null and stops.
     */
    private LinearLayout contentContainer;

    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks arriving after detach or view destruction return without reposting, which ends
            // the loop.
            if (!isAdded() || contentContainer == null) return;
            // The old rows must be removed first, or each tick would add a second copy of every
            // row.
            contentContainer.removeAllViews();
            populate(contentContainer);
            refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_indicator_detail, null);

        TextView title = root.findViewById(R.id.tv_detail_title);
        title.setText(getTitleResId());

        Integer subtitleRes = getSubtitleResId();
        TextView subtitle = root.findViewById(R.id.tv_detail_subtitle);
        // The subtitle is only made visible when a subclass returns a resource; null leaves the
        // view as the layout defines it.
        if (subtitleRes != null) {
            subtitle.setText(subtitleRes);
            subtitle.setVisibility(View.VISIBLE);
        }

        contentContainer = root.findViewById(R.id.ll_detail_content);
        populate(contentContainer);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        builder.setView(root);
        // The dialog is final so the close-button lambda can capture it and dismiss it directly.
        final AlertDialog dialog = builder.create();

        root.findViewById(R.id.btn_detail_close).setOnClickListener(v -> dialog.dismiss());

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first scheduled refresh comes a full interval after resume, because onCreateDialog
        // already populated the container.
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    @Override
    public void onPause() {
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        refreshHandler.removeCallbacks(refreshRunnable);
        contentContainer = null;
        super.onDestroyView();
    }

    protected abstract int getTitleResId();

    @SuppressWarnings("SameReturnValue") // null is subclass-configurable opt-out
    protected @Nullable Integer getSubtitleResId() {
        return null;
    }

    /**
     * Must append rows to the given container. It is called once on creation and again on every
     * refresh, always with an empty container.
     */
    protected abstract void populate(LinearLayout container);

    /**
     * Adds one horizontal row whose label and value split the width 2:3, so the label gets two
     * fifths. A null value is shown as "-". The bottom margin is in pixels and the 14 text size is
     * in scaled pixels.
     */
    protected void addRow(LinearLayout container, String label, String value) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = 6;
        row.setLayoutParams(rowParams);

        TextView labelView = new TextView(getActivity());
        labelView.setText(label);
        labelView.setTextSize(14);
        labelView.setTextColor(getResources().getColor(R.color.indicator_label_secondary));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        labelView.setLayoutParams(labelParams);

        TextView valueView = new TextView(getActivity());
        valueView.setText(value == null ? "-" : value);
        valueView.setTextSize(14);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
        valueView.setLayoutParams(valueParams);

        row.addView(labelView);
        row.addView(valueView);
        container.addView(row);
    }
}

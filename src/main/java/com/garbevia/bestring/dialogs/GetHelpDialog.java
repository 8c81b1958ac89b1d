package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedLogDao;
import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.models.BatchedLog;
import com.garbevia.bestring.models.TabletStatusReport;
import com.garbevia.bestring.services.BatchedLogUploadService;
import com.garbevia.bestring.utils.HelpRequestBuilder;
import com.garbevia.bestring.utils.HelpRequestBuilder.HelpRequestPayload;
import com.garbevia.bestring.utils.HelpRequestBuilder.Issue;
import com.garbevia.bestring.utils.NetworkUtils;
import com.google.gson.Gson;

import java.util.List;

/**
 * Floating "Get Help" dialog. Surfaces the detected issues, the tablet identity,
 * the CC reader status and a free-text "what happened" field, and on Send builds
 * a {@link HelpRequestPayload} and queues it into the batched-log pipeline via
 * {@link TabletStatusReport} with {@link LogType#USER_HELP_REQUEST}, then starts
 * the upload service.
 */
public class GetHelpDialog extends DialogFragment {

    /**
     * The fragment needs a no-argument constructor so it can be recreated.
     */
    public GetHelpDialog() {
        // Default constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflating with a null root drops the XML root's layout params; the window size is set in
        // onStart instead.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_get_help, null);
        final Context ctx = getActivity();

        // Build a preview payload up-front so the issues / tablet / CC-reader
        // sections all render from the same snapshot.
        final HelpRequestPayload preview = HelpRequestBuilder.build(ctx, null);

        TextView issuesLabel = view.findViewById(R.id.tv_help_issues_label);
        LinearLayout issuesContainer = view.findViewById(R.id.ll_help_issues);
        renderIssues(ctx, issuesLabel, issuesContainer, preview);

        StringBuilder tabletBlock = new StringBuilder();
        // Lines with null or empty values are skipped, so missing identity fields leave no blank
        // "Label:" rows; the last newline is trimmed when the text is set.
        appendIdentityLine(tabletBlock, "Asset ID", preview.assetId);
        appendIdentityLine(tabletBlock, "Company", preview.companyName);
        appendIdentityLine(tabletBlock, "Clerk", preview.clerkName);
        appendIdentityLine(tabletBlock, "Event", preview.locationGroupName);
        appendIdentityLine(tabletBlock, "Location", preview.locationName);
        ((TextView) view.findViewById(R.id.tv_help_tablet)).setText(tabletBlock.toString().trim());

        StringBuilder ccBlock = new StringBuilder();
        // The status line always appears because both branches give a non-empty value.
        appendIdentityLine(ccBlock, "Status", preview.ccReaderConnected ? "Connected" : "Not connected");
        appendIdentityLine(ccBlock, "Serial", preview.ccReaderSerialNumber);
        appendIdentityLine(ccBlock, "Firmware", preview.ccReaderFirmwareVersion);
        ((TextView) view.findViewById(R.id.tv_help_cc_reader)).setText(ccBlock.toString().trim());

        EditText description = view.findViewById(R.id.et_help_note);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx, R.style.AppDialogTheme);
        dialogBuilder.setView(view);
        final AlertDialog alertDialog = dialogBuilder.create();

        // The support doc button is only shown when a support doc is available.
        Button supportDocBtn = view.findViewById(R.id.btn_help_support_doc);
        // When no support doc is available, the button is removed from the layout rather than left
        // disabled.
        if (SupportDocDialog.isAvailable(ctx)) {
            supportDocBtn.setOnClickListener(v -> new SupportDocDialog().show(getFragmentManager(), "SupportDocDialog"));
        } else {
            supportDocBtn.setVisibility(View.GONE);
        }

        view.findViewById(R.id.btn_help_cancel).setOnClickListener(v -> alertDialog.dismiss());
        // The payload is rebuilt at send time with the note, so the sent data can differ from the
        // preview shown above.
        view.findViewById(R.id.btn_help_send).setOnClickListener(v -> {
            // A blank field gives an empty string, not null.
            String note = description.getText() == null ? null : description.getText().toString();
            HelpRequestPayload payload = HelpRequestBuilder.build(ctx, note);
            queueHelpRequest(ctx, payload);
            // The upload service starts right after the save, so the queued entry already exists
            // when the service runs.
            ctx.startService(new Intent(ctx, BatchedLogUploadService.class));
            Toast.makeText(ctx, R.string.str_queued_toast, Toast.LENGTH_LONG).show();
            alertDialog.dismiss();
        });

        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The dialog or its window can be absent here; the size is then left as is.
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Cap at ~720 dp / 90% width and let height wrap_content so the dialog
        // grows with the issues list rather than leaving extra blank space when
        // there are no issues, and rather than over-filling the screen when
        // there are many. Cap is measured in dp so it stays sensible across
        // tablet densities.
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: at density 2.0, 720 dp is 1440 px; on a 1280 px wide screen 90% is 1152 px, so
        // the width is 1152.
        final int maxDp = 720;
        final int widthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, maxDp, dm);
        final int screenWidth = (int) (dm.widthPixels * 0.9f);
        final int width = Math.min(widthPx, screenWidth);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Renders the detected-issues block. Empty issues list → primary label and
     * a no-issue line. One issue → single-issue label. Multiple issues → plural
     * label. Each issue is rendered as bold headline + smaller grey summary.
     * Reuses the snapshot already taken for the other sections.
     */
    private void renderIssues(Context ctx, TextView label, LinearLayout container, HelpRequestPayload payload) {
        // Clearing first keeps repeated renders from stacking duplicate rows.
        container.removeAllViews();
        List<Issue> issues = payload.issues;
        // A null issues list is treated like an empty one. It uses the singular label and a single
        // no-issue line.
        if (issues == null || issues.isEmpty()) {
            label.setText(R.string.str_detected_issue_label);
            TextView ok = new TextView(ctx);
            ok.setText(R.string.str_get_help_no_issue);
            ok.setTextSize(16);
            ok.setTextColor(getResources().getColor(R.color.top_bar_color));
            container.addView(ok);
            return;
        }

        label.setText(issues.size() == 1
                ? R.string.str_detected_issue_label
                : R.string.str_detected_issues_label);

        for (Issue issue : issues) {
            container.addView(buildIssueBlock(ctx, issue));
        }
    }

    /** Builds a single issue's bold-headline + grey-summary block. */
    private LinearLayout buildIssueBlock(Context ctx, Issue issue) {
        LinearLayout block = new LinearLayout(ctx);
        block.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        blockParams.bottomMargin = 12;
        block.setLayoutParams(blockParams);

        TextView headline = new TextView(ctx);
        // A null headline still gets an empty bold row, so each issue keeps its block.
        headline.setText(issue.headline == null ? "" : issue.headline);
        headline.setTextSize(16);
        headline.setTextColor(getResources().getColor(R.color.top_bar_color));
        headline.setTypeface(null, Typeface.BOLD);
        block.addView(headline);

        // The summary row is left out entirely when empty, not shown blank.
        if (issue.summary != null && !issue.summary.isEmpty()) {
            TextView summary = new TextView(ctx);
            summary.setText(issue.summary);
            summary.setTextSize(13);
            summary.setTextColor(getResources().getColor(R.color.indicator_label_secondary));
            LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            summaryParams.topMargin = 4;
            summary.setLayoutParams(summaryParams);
            block.addView(summary);
        }

        return block;
    }

    /** Appends "Label: value" to the builder when value is non-empty. */
    private static void appendIdentityLine(StringBuilder sb, String label, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        sb.append(label).append(": ").append(value).append('\n');
    }

    private void queueHelpRequest(Context ctx, HelpRequestPayload payload) {
        // Wrap the structured payload into a TabletStatusReport so it flows
        // through the same batched log storage & upload service.
        Gson gson = new Gson();
        // The payload is serialized into the report's message and the whole report is serialized
        // again, so the payload is stored as an escaped JSON string inside the saved log entry.
        TabletStatusReport report = NetworkUtils.generateTabletStatusReport(
                ctx, LogType.USER_HELP_REQUEST, true);
        report.setEventTabletMessage(gson.toJson(payload));
        BatchedLogDao bd = new BatchedLogDao(ctx);
        bd.save(new BatchedLog(gson.toJson(report)));
    }
}

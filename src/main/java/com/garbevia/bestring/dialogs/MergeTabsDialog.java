/*
 * Takes the tabs from the arguments and shows their names in a single-choice list. On OK it splits
 * the tabs into the destination, which is the checked row, and the rest, kept in their original
 * order. Row positions match tab indexes because the names are added in the same order, and that
 * is how the checked position maps back to a tab. The host gets the split only after the dialog is
 * dismissed; Cancel reports nothing.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.DisplayTab;

import java.util.ArrayList;

/**
 * Lists the tabs being merged and lets the user pick the one they are merged into. The host
 * activity gets the chosen destination and, separately, the other tabs, whose items move to it.
 */
public class MergeTabsDialog extends DialogFragment {

    /**
     * Argument key for the parcelled tab list.
     */
    private static final String ARG_TABS = "tabs";

    @BindView(R.id.tab_list)
    ListView tabListView;

    @BindView(R.id.btn_ok)
    Button positiveButton;

    /**
     * Same order as the list rows, so a checked position indexes straight into it.
     */
    private ArrayList<DisplayTab> tabs;

    private MergeTabsDialogListener mListener;

    public static MergeTabsDialog newInstance(ArrayList<DisplayTab> tabs) {
        MergeTabsDialog dialog = new MergeTabsDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_TABS, tabs);
        dialog.setArguments(args);
        // Not cancelable, so the dialog closes only through OK or Cancel.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing list becomes empty: no rows are shown, and OK then finds nothing checked and
        // returns.
        tabs = getArguments().getParcelableArrayList(ARG_TABS);
        if (tabs == null) {
            tabs = new ArrayList<>();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_merge_tabs, null);
        ButterKnife.bind(this, view);

        ArrayList<String> tabNames = new ArrayList<>();
        for (DisplayTab tab : tabs) {
            tabNames.add(tab.getTabName());
        }
        // Rows use the platform single-choice item layout; onOKClick reads the choice through the
        // ListView's checked position.
        tabListView.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, tabNames));
        // OK is enabled once a destination is chosen.
        tabListView.setOnItemClickListener((parent, itemView, position, id) -> positiveButton.setEnabled(true));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_merge_tabs)
                .setView(view);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MergeTabsDialogListener, otherwise this cast throws.
        mListener = (MergeTabsDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        int position = tabListView.getCheckedItemPosition();
        // Nothing is checked, or the position is past the tabs. With three tabs and row 1 checked,
        // the destination is tabs[1] and the sources are tabs[0] and tabs[2].
        if (position == ListView.INVALID_POSITION || position >= tabs.size()) {
            return;
        }
        DisplayTab destination = tabs.get(position);
        ArrayList<DisplayTab> sources = new ArrayList<>();
        for (int i = 0; i < tabs.size(); i++) {
            if (i != position) {
                sources.add(tabs.get(i));
            }
        }
        // The dialog is dismissed before the host is told, so the host's handling runs with the
        // dialog already closing.
        dismiss();
        mListener.onMergeTabsPositiveClick(sources, destination);
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    /**
     * Implemented by the host activity, which onAttach casts.
     */
    public interface MergeTabsDialogListener {
        /**
         * @param tabs        the tabs whose items move to the destination, without it
         * @param selectedTab the destination tab
         */
        void onMergeTabsPositiveClick(ArrayList<DisplayTab> tabs, DisplayTab selectedTab);
    }
}

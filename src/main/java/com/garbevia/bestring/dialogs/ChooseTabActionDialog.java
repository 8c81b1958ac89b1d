/*
 * Asks which action to take on a tab (spill, walked, comp or discount) through a radio group. Comp
 * and discount are visible only when newInstance received showAllOptions true. Checking any option
 * enables OK. OK reports the checked option to the host activity, which must implement
 * ChooseTabActionListener, and then dismisses. ButterKnife binding in onCreateDialog must run
 * before the fields are used.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

public class ChooseTabActionDialog extends DialogFragment {

    private static final String ARG_SHOW_ALL_OPTIONS = "SHOW_ALL_OPTIONS";

    @BindView(R.id.btn_ok)
    Button positiveButton;

    @BindView(R.id.options)
    RadioGroup optionsView;

    @BindView(R.id.option_comp)
    RadioButton optionComp;

    @BindView(R.id.option_discount)
    RadioButton optionDiscount;

    private ChooseTabActionListener mListener;

    /**
     * The flag goes into the arguments bundle so it survives recreation of the fragment.
     */
    public static ChooseTabActionDialog newInstance(boolean showAllOptions) {
        ChooseTabActionDialog dialog = new ChooseTabActionDialog();

        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_ALL_OPTIONS, showAllOptions);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With cancelable off, the back key and outside taps do not close the dialog; only the OK
        // and cancel buttons do.
        setCancelable(false);
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_tab_action, null);
        // Populates the annotated fields and click handlers from root; the listeners and
        // visibility calls below depend on it.
        ButterKnife.bind(this, root);

        optionsView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any check enables OK, and nothing here disables it again.
                positiveButton.setEnabled(true);
            }
        });

        // getArguments is non-null only when the dialog was built through newInstance.
        if(getArguments().getBoolean(ARG_SHOW_ALL_OPTIONS)) {
            optionComp.setVisibility(View.VISIBLE);
            optionDiscount.setVisibility(View.VISIBLE);
        } else {
            optionComp.setVisibility(View.GONE);
            optionDiscount.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_chose_tab_action)
                .setView(root);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // ChooseTabActionListener.
        mListener = (ChooseTabActionListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The checked id is compared with each option in turn. With nothing checked, no callback
        // runs, but the dialog still dismisses.
        if(optionsView.getCheckedRadioButtonId() == R.id.option_spill) {
            mListener.onSpillSelected();
        } else if(optionsView.getCheckedRadioButtonId() == R.id.option_walked) {
            mListener.onWalkedSelected();
        } else if(optionsView.getCheckedRadioButtonId() == R.id.option_comp) {
            mListener.onCompSelected();
        } else if(optionsView.getCheckedRadioButtonId() == R.id.option_discount) {
            mListener.onDiscountSelected();
        }

        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    public interface ChooseTabActionListener {
        void onSpillSelected();
        void onWalkedSelected();
        void onCompSelected();
        void onDiscountSelected();
    }

}

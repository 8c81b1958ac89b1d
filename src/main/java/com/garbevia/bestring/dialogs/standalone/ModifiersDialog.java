/*
 * newInstance stores the product name, its modifiers and the preselected ones in the arguments,
 * and keeps the listener in a field. onCreate reads the modifier list, onCreateDialog shows it as
 * a multiple-choice list and ticks the preselected rows, and onOKClick walks the same list to
 * collect the ticked rows, so row positions and list indexes always match.
 */
package com.garbevia.bestring.dialogs.standalone;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.R;

import java.util.ArrayList;

/**
 * Lets the user tick the modifiers of one product, starting from those already chosen (editing a
 * cart line) or from none. OK hands back the ticked modifiers in the product's order; Cancel, the
 * only other way out, reports that nothing was chosen.
 */
public class ModifiersDialog extends DialogFragment {

    private static final String ARG_PRODUCT_NAME = "productName";
    private static final String ARG_MODIFIERS = "modifiers";
    private static final String ARG_SELECTED_MODIFIERS = "selectedModifiers";

    @BindView(R.id.list_view)
    ListView listView;

    /**
     * Never null after onCreate: missing arguments become an empty list, which shows no rows and
     * makes OK report an empty list.
     */
    private ArrayList<Modifier> modifiers;

    /**
     * Not in the arguments, so it is lost when the system recreates the fragment.
     */
    private ModifiersDialogListener mListener;

    /**
     * @param productName       shown as the title
     * @param modifiers         the product's modifiers
     * @param selectedModifiers the modifiers ticked at the start, or null for none
     * @param listener          hears OK or Cancel
     */
    public static ModifiersDialog newInstance(String productName, ArrayList<Modifier> modifiers, ArrayList<Modifier> selectedModifiers, ModifiersDialogListener listener) {
        ModifiersDialog dialog = new ModifiersDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PRODUCT_NAME, productName);
        args.putParcelableArrayList(ARG_MODIFIERS, modifiers);
        // A null selection is stored as is and later means nothing starts ticked.
        args.putParcelableArrayList(ARG_SELECTED_MODIFIERS, selectedModifiers);
        dialog.setArguments(args);
        dialog.mListener = listener;
        // The host waits for one of the two callbacks, so back and outside taps do not close it.
        dialog.setCancelable(false);
        return dialog;
    }

    public ModifiersDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modifiers = getArguments().getParcelableArrayList(ARG_MODIFIERS);
        if (modifiers == null) {
            modifiers = new ArrayList<>();
        }
        // The listener lives only in this instance; a dialog recreated by the system has no one to
        // report to, so it goes away without showing.
        if (mListener == null) {
            // setShowsDialog(false) keeps the fragment from building and showing a dialog, and the
            // state-loss variant of dismiss still goes through if the activity's state has already
            // been saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_modifiers, null);
        ButterKnife.bind(this, view);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // ArrayAdapter shows each modifier's toString as its row text.
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, modifiers));
        // Modifiers are equal by id, so choices made on other copies of them are found here.
        ArrayList<Modifier> selectedModifiers = getArguments().getParcelableArrayList(ARG_SELECTED_MODIFIERS);
        // With modifiers [A, B, C] and selectedModifiers [C], rows 0 and 1 end unticked and row 2
        // ticked; with no selection the rows keep the list's default, unticked.
        if (selectedModifiers != null) {
            for (int i = 0; i < modifiers.size(); i++) {
                listView.setItemChecked(i, selectedModifiers.contains(modifiers.get(i)));
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(ARG_PRODUCT_NAME))
                .setView(view);
        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // Order follows the modifier list, not tap order: ticking C and then A hands back [A, C].
        ArrayList<Modifier> checkedModifiers = new ArrayList<>();
        for (int i = 0; i < modifiers.size(); i++) {
            if (listView.isItemChecked(i)) {
                checkedModifiers.add(modifiers.get(i));
            }
        }
        mListener.onModifierAccepted(checkedModifiers);
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        mListener.onModifiersCancelled();
        dismiss();
    }

    public interface ModifiersDialogListener {
        void onModifiersCancelled();

        /**
         * @param modifiers the ticked modifiers, possibly none
         */
        void onModifierAccepted(ArrayList<Modifier> modifiers);
    }
}

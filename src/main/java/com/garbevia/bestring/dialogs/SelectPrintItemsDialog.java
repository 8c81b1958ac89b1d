/*
 * Shows a tab's products as a checkable list and, on OK, hands the checked ones to the hosting
 * activity for printing. A product's checked flag is set on the product object itself, by row taps
 * and by the select-all and select-none buttons, and the list is drawn from those flags. OK
 * gathers the checked products and calls the activity's listener, which is taken from the activity
 * in onAttach. If nothing is checked, OK shows a toast and the dialog stays open.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.TabProductCheckableAdapter;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;

import java.util.ArrayList;
import java.util.List;

public class SelectPrintItemsDialog extends DialogFragment {
	private Tab mTab;

	/**
	 * Filled in by ButterKnife.bind in onCreateDialog, so it is usable only after the dialog has
	 * been built.
	 */
	@BindView(R.id.product_list) ListView productsView;

	private TabProductCheckableAdapter adapter;

	public static SelectPrintItemsDialog newInstance(Tab mTab) {
		SelectPrintItemsDialog selectPrintItemsDialog = new SelectPrintItemsDialog();
		selectPrintItemsDialog.setCancelable(false);
		// The tab is held in a field, not in the arguments, so a recreated dialog closes itself.
		// Its products' checked flags are changed in place, so the caller's Tab sees the selection.
		selectPrintItemsDialog.mTab = mTab;
		return selectPrintItemsDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated, the tab is gone: it goes away without showing, and the user chooses print again.
		if (mTab == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_print_items, null);
		ButterKnife.bind(this, view);

		adapter = new TabProductCheckableAdapter(getActivity(), mTab.getTabProducts());
		productsView.setAdapter(adapter);
		// A row tap flips the product's flag and then copies it to that row's check box, which
		// updates the row without redrawing the list; each row must contain R.id.check_box.
		productsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTab.getTabProducts().get(position).setChecked(!mTab.getTabProducts().get(position).isChecked());
				((CheckBox) view.findViewById(R.id.check_box)).setChecked(mTab.getTabProducts().get(position).isChecked());
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The title is a formatted string filled with the tab's name.
		builder.setTitle(getString(R.string.dlg_title_tab, mTab.getName())).setView(view);
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement SelectPrintItemsListener, or this cast throws
		// ClassCastException.
		mListener = (SelectPrintItemsListener)activity;
	}

	@OnClick(R.id.btn_ok)
	void onOKClick() {
		// Only products with the checked flag set are collected; for example, with three products
		// and only the second checked, the list holds one item.
		List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
		for (TabProduct p: mTab.getTabProducts()) {
			if (p.isChecked()) {
				shoppingCartItems.add(p);
			}
		}

		// An empty selection never reaches the listener; the user gets a toast and can keep
		// choosing.
		if (shoppingCartItems.size() > 0) {
			mListener.printItems(mTab, shoppingCartItems);
			dismiss();
		} else {
			Toast.makeText(getActivity(), R.string.toast_select_at_least_one_item, Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.btn_cancel)
	void onCancelClick() {
		dismiss();
	}

	@OnClick(R.id.btn_select_all)
	void onSelectAllClick() {
		//check all items and refresh the list
		for (TabProduct tabProduct: mTab.getTabProducts()) {
			tabProduct.setChecked(true);
		}
		// The flags were changed only on the products, so the adapter must be told to redraw the
		// check boxes.
		adapter.notifyDataSetChanged();
	}

	@OnClick(R.id.btn_select_none)
	void onSelectNoneClick() {
		//uncheck all items and refresh the list
		for (TabProduct tabProduct: mTab.getTabProducts()) {
			tabProduct.setChecked(false);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Set in onAttach and used only by onOKClick.
	 */
	private SelectPrintItemsListener mListener;

	//interface for calling activity
	public interface SelectPrintItemsListener {
		void printItems(Tab tab, List<ShoppingCartItem> items);
	}
}

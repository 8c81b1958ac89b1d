/*
 * Keeps the search button enabled only while the field holds non-blank text and passes the trimmed
 * text unchanged to the lookup screen under the CASHLESS_TAG_SEARCH extra. Back removes the
 * cashless USER_ID that the login screen stored before the normal back handling runs.
 */
package com.garbevia.bestring.activities.cashless;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.activities.CashlessTagLookupActivity;
import com.garbevia.bestring.widgets.CustomEditText;

/**
 * Search of the cashless app: the UID or the PIN of a tag is typed and Continue opens the tag in
 * the lookup screen. Back logs the cashless user out.
 */
public class CashlessSearchActivity extends BaseActivity implements TextWatcher {

    @BindView(R.id.search)
    CustomEditText inputSearch;
    @BindView(R.id.btn_search)
    Button btnSearch;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cashless_search;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);
        inputSearch.addTextChangedListener(this);
        inputSearch.requestFocus();
        btnSearch.setEnabled(false);
        screenTitle.setText(R.string.title_cashless_search);
    }

    @OnClick(R.id.btn_search)
    void onContinueClick() {
        String search = inputSearch.getText().toString().trim();
        // The button is already off for blank text; this guard keeps a click from sending an empty
        // search anyway.
        if (search.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, CashlessTagLookupActivity.class);
        intent.putExtra("com.garbevia.bestring.extra.CASHLESS_TAG_SEARCH", search);
        // This screen is not finished, so back from the lookup returns here for the next search.
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
        // The key is removed before super, so the log out happens however back then leaves.
        editor.remove("com.garbevia.bestring.cashless.pref.USER_ID");
        editor.apply();
        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text of only spaces, such as "   ", keeps the button disabled.
        btnSearch.setEnabled(s.toString().trim().length() > 0);
    }
}

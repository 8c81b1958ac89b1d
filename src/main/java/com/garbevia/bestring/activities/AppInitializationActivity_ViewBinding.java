/*
 * Butter Knife binding for AppInitializationActivity: the constructor finds the required views
 * under the source view, assigns them to the activity's fields and wires both buttons to the
 * activity's click handlers, and unbind undoes all of it. The views must already be inflated,
 * since a missing id makes the constructor throw.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class AppInitializationActivity_ViewBinding implements Unbinder {
  private AppInitializationActivity target;

  /**
   * Kept only so unbind can remove the retry listener; the retry button has no field on the
   * activity.
   */
  private View btnRetryView;

  private View btnInputAssetIdView;

  public AppInitializationActivity_ViewBinding(AppInitializationActivity target) {
    // The window's decor view is the search root, so any view in the activity layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  public AppInitializationActivity_ViewBinding(final AppInitializationActivity target, View source) {
    this.target = target;

    View view;
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.buttonsLayout = Utils.findRequiredViewAsType(source, R.id.buttons_holder, "field 'buttonsLayout'", LinearLayout.class);
    target.progressTextView = Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'progressTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_input_asset_id, "field 'btnInputAssetId' and method 'onInputAssetIdClick'");
    target.btnInputAssetId = Utils.castView(view, R.id.btn_input_asset_id, "field 'btnInputAssetId'", Button.class);
    btnInputAssetIdView = view;
    // Butter Knife's debouncing listener ignores a further click posted before the first has been
    // handled, so a double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInputAssetIdClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_retry, "method 'onRetryClick'");
    btnRetryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRetryClick();
      }
    });
  }

  @Override
  public void unbind() {
    AppInitializationActivity target = this.target;
    // A second unbind throws here, because target is cleared below before anything else.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.buttonsLayout = null;
    target.progressTextView = null;
    target.btnInputAssetId = null;

    btnInputAssetIdView.setOnClickListener(null);
    btnInputAssetIdView = null;
    btnRetryView.setOnClickListener(null);
    btnRetryView = null;
  }
}

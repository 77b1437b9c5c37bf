/*
 * Connects CallsHistoryFragment to its layout by finding the calls list and the empty placeholder
 * under the given root view and storing them in the fragment's fields.
 */
package com.quarano.vega.fragment.calls;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarano.vega.R;

public class CallsHistoryFragment_ViewBinding implements Unbinder {
  private CallsHistoryFragment target;

  public CallsHistoryFragment_ViewBinding(CallsHistoryFragment target, View source) {
    this.target = target;

    // Lookups are required: an absent id raises an error naming the field.
    target.callsList = Utils.findRequiredViewAsType(source, R.id.calls_list, "field 'callsList'", RecyclerView.class);
    target.mEmptyLitsView = Utils.findRequiredView(source, R.id.empty_list_view, "field 'mEmptyLitsView'");
  }

  @Override
  public void unbind() {
    CallsHistoryFragment target = this.target;
    // A second unbind call throws, because the target is cleared after the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.callsList = null;
    target.mEmptyLitsView = null;
  }
}

/*
 * ButterKnife binding for the chat history fragment: the constructor finds the chat list and the
 * empty view by id and assigns them to the fragment's fields, failing when either is missing, and
 * unbind clears them.
 */
package com.quarano.vega.fragment.chats;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarano.vega.R;

public class ChatHistoryFragment_ViewBinding implements Unbinder {
  private ChatHistoryFragment target;

  public ChatHistoryFragment_ViewBinding(ChatHistoryFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.chats_list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListView = Utils.findRequiredView(source, R.id.empty_list_view, "field 'mEmptyListView'");
  }

  @Override
  public void unbind() {
    ChatHistoryFragment target = this.target;
    // unbind works once; a second call throws because the target is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListView = null;
  }
}

package com.quarano.vega.adapter.diffcallbacs;

import android.support.v7.util.DiffUtil;

import com.quarano.vega.db.model.CallHistoryEntry;

import java.util.List;
import java.util.Objects;

/**
 * Diffs the call history list. Entries match by id. Contents count as the same only when equals
 * and every field the row shows (answered, direction, video, duration, type, participants) agree.
 * The lists are set before each calculateDiff, so one instance serves every update.
 */
public class CallHistoryDiffCallback extends DiffUtil.Callback {
    private List<CallHistoryEntry> mNewList;
    private List<CallHistoryEntry> mOldList;

    public void setOldList(List<CallHistoryEntry> oldList) {
        this.mOldList = oldList;
    }

    public void setNewList(List<CallHistoryEntry> newList) {
        this.mNewList = newList;
    }

    @Override
    public int getOldListSize() {
        // A null list counts as empty, as in ChatHistoryDiffCallback.
        return mOldList != null ? mOldList.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return mNewList != null ? mNewList.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return mNewList.get(newItemPosition).getId() == mOldList.get(oldItemPosition).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        final CallHistoryEntry oldEntry = mOldList.get(oldItemPosition);
        final CallHistoryEntry newEntry = mNewList.get(newItemPosition);

        // equals covers id and timestamp.
        return oldEntry.equals(newEntry)
                && Objects.equals(oldEntry.getAnswered(), newEntry.getAnswered())
                && Objects.equals(oldEntry.getIncoming(), newEntry.getIncoming())
                && Objects.equals(oldEntry.getVideo(), newEntry.getVideo())
                && oldEntry.getDuration() == newEntry.getDuration()
                && oldEntry.getType() == newEntry.getType()
                && Objects.equals(oldEntry.getParticipants(), newEntry.getParticipants());
    }
}

package com.quarano.vega.adapter.diffcallbacs;

import android.support.v7.util.DiffUtil;

import com.quarano.vega.chat.history.StartingDateData;
import com.quarano.vega.db.model.MessageEntry;

import java.util.List;
import java.util.Map;

/**
 * Diffs a thread list holding MessageEntry and StartingDateData items. Items of different classes
 * never match.
 */
public class ChatThreadDiffCallback extends DiffUtil.Callback {
    private List<Object> mNewList;
    private List<Object> mOldList;

    public ChatThreadDiffCallback(List<Object> oldList, List<Object> newList){

        this.mOldList = oldList;
        this.mNewList = newList;

    }

    /**
     * Returns the size of the old list.
     *
     * @return The size of the old list.
     */
    @Override
    public int getOldListSize() {
        // Unlike ChatHistoryDiffCallback, a null list is not treated as empty, so both lists must
        // be non-null.
        return mOldList.size();
    }

    /**
     * Returns the size of the new list.
     *
     * @return The size of the new list.
     */
    @Override
    public int getNewListSize() {
        return mNewList.size();
    }

    /**
     * Called by the DiffUtil to decide whether two objects represent the same Item.
     * <p>
     * For example, if your items have unique ids, this method should check their id equality.
     *
     * @param oldItemPosition The position of the item in the old list
     * @param newItemPosition The position of the item in the new list
     * @return True if the two items represent the same object or false if they are different.
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        final Object oldList = mOldList.get(oldItemPosition);
        final Object newList = mNewList.get(newItemPosition);

        // Messages match by id and StartingDateData by date. Any other pairing returns false, so
        // DiffUtil treats it as a removal plus an insertion.
        if(oldList instanceof MessageEntry && newList instanceof MessageEntry){
            return ((MessageEntry)oldList).getId() == ((MessageEntry)newList).getId();
        } else if (oldList instanceof StartingDateData && newList instanceof StartingDateData){
            // The old item's date must be non-null.
            return ((StartingDateData)oldList).getDate().equals(((StartingDateData)newList).getDate());
        }

        return false;
    }

    /**
     * Called by the DiffUtil when it wants to check whether two items have the same data.
     * DiffUtil uses this information to detect if the contents of an item has changed.
     * <p>
     * DiffUtil uses this method to check equality instead of {@link Object#equals(Object)}
     * so that you can change its behavior depending on your UI.
     * <p>
     * For example, if you are using DiffUtil with a
     * {@link android.support.v7.widget.RecyclerView.Adapter RecyclerView.Adapter}, you should
     * return whether the items' visual representations are the same.
     * <p>
     * This method is called only if {@link #areItemsTheSame(int, int)} returns
     * {@code true} for these items.
     *
     * @param oldItemPosition The position of the item in the old list
     * @param newItemPosition The position of the item in the new list which replaces the
     *                        oldItem
     * @return True if the contents of the items are the same or false if they are different.
     */
    @Override

    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        final Object oldList = mOldList.get(oldItemPosition);
        final Object newList = mNewList.get(newItemPosition);

        if(oldList instanceof MessageEntry && newList instanceof MessageEntry){
            // Field checks run before the full equals. The old entry's UI meta info and meta info
            // must be non-null.
            Map<String, Object> uiMetaInfo = ((MessageEntry) oldList).getUiMetaInfo();
            if(!uiMetaInfo.equals(((MessageEntry) newList).getUiMetaInfo())) {
                return false;
            }

            if(((MessageEntry) oldList).getDeliveryStatus() != ((MessageEntry) newList).getDeliveryStatus()) {
                return false;
            }

            if(!((MessageEntry) oldList).getMetaInfo().equals(((MessageEntry) newList).getMetaInfo())) {
                return false;
            }

            // Even when the three fields agree, equals has the final say.
            return oldList.equals(newList);
        }

        if(oldList instanceof StartingDateData && newList instanceof StartingDateData){
            return ((StartingDateData) oldList).getDate().equals(((StartingDateData) newList).getDate());
        }

        // Reached only for pairs that areItemsTheSame never matches.
        return false;
    }


}

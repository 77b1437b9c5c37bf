package com.quarano.vega.adapter.diffcallbacs;

import android.support.v7.util.DiffUtil;

import com.quarano.vega.db.model.ChatEntry;

import java.util.List;

/**
 * Diffs the chat list. Entries match by id. Contents count as the same only when equals, pinned,
 * muted, latest action, unread count and avatar URL all agree.
 */
public class ChatHistoryDiffCallback extends DiffUtil.Callback {
    /**
     * Payload for a change in avatar URL. getChangePayload returns 0 for any other change.
     */
    public static final int UPDATE_AVATAR = 1;
    private List<ChatEntry> mNewList;
    private List<ChatEntry> mOldList;

    public ChatHistoryDiffCallback(List<ChatEntry> oldList, List<ChatEntry> newList){

        this.mOldList = oldList;
        this.mNewList = newList;

    }

    @Override
    public int getOldListSize() {
        // A null list counts as empty, so DiffUtil sees zero items instead of failing on size().
        return mOldList !=null?mOldList.size():0;
    }


    @Override
    public int getNewListSize() {
        return mNewList !=null?mNewList.size():0;
    }

    /**
     * Called by the DiffUtil to decide whether two objects represent the same Item.
     * For example, if your items have unique ids, this method should check their id equality.
     *
     * @param oldItemPosition The position of the item in the old list
     * @param newItemPosition The position of the item in the new list
     * @return True if the two items represent the same object or false if they are different.
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Two entries are the same chat when their ids compare equal, whatever their contents.
        return mNewList.get(newItemPosition).getId() == mOldList.get(oldItemPosition).getId();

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
        final ChatEntry oldList = mOldList.get(oldItemPosition);
        final ChatEntry newList = mNewList.get(newItemPosition);

        if(!mNewList.get(newItemPosition).equals(mOldList.get(oldItemPosition))) {
            return false;
        }

        if(oldList.isPinned() != newList.isPinned()) {
            return false;
        }


        if(oldList.isMuted() != newList.isMuted()) {
            return false;
        }

        // A latest action on only one side counts as a change.
        if(oldList.getLatestAction()==null && newList.getLatestAction()!=null ||
                oldList.getLatestAction()!=null && newList.getLatestAction()==null){
                return false;
        }

        // Only a newer action in the new entry is a change. Old 10:00 and new 10:05 differ; old
        // 10:05 and new 10:00 stay the same.
        if(oldList.getLatestAction()!=null && newList.getLatestAction()!=null)
            if(oldList.getLatestAction().before(newList.getLatestAction())) {
            return false;
        }

        if(oldList.getUnreadMessages() != newList.getUnreadMessages()) {
            return false;
        }

        // Avatar is checked last, so every other field has already matched here.
        return compareAvatar(oldList, newList);
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition){
            // DiffUtil asks for a payload only when contents differ. So 0 means some field other
            // than the avatar changed, and UPDATE_AVATAR means the avatar URL changed.
            if(compareAvatar(mOldList.get(oldItemPosition), mNewList.get(newItemPosition))){
                return 0;
            }

        return UPDATE_AVATAR;

    }

    /**
     * Avatars match when both are null, when both URLs are null, or when the URLs are equal. A
     * null avatar never matches a non-null one.
     */
    private boolean compareAvatar(ChatEntry oldList, ChatEntry newList){
        if( (oldList.getAvatar() != null && newList.getAvatar() == null) ||
        (oldList.getAvatar() == null && newList.getAvatar() != null)) {
            return false;
        }
        if(oldList.getAvatar()!=null && newList.getAvatar() != null){
            if((oldList.getAvatar().getUrl() != null && newList.getAvatar().getUrl() == null) ||
            (oldList.getAvatar().getUrl() == null && newList.getAvatar().getUrl() != null)){
                return false;
            }else if(oldList.getAvatar().getUrl() != null && newList.getAvatar().getUrl() != null){
                    return oldList.getAvatar().getUrl().equals(newList.getAvatar().getUrl());
            }
        }

        return true;
    }
}

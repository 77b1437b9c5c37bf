/*
 * Drives swipe-to-reply on a message list through ItemTouchHelper: only rightward swipes on
 * holders that can reply are allowed, the drag is capped at 300 px, and the item snaps back
 * instead of leaving the list. During a swipe, onChildDraw records the holder and clamped offset
 * and installs a touch listener; on release that listener sets mSwipeBack and fires the reply
 * callback if the offset reached 200 px. The next convertToAbsoluteDirection call then reports no
 * direction and clears the recorded state. onDraw is not an ItemTouchHelper callback and paints
 * the reply icon only when other code calls it.
 */
package com.quarano.vega.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.quarano.vega.R;
import com.quarano.vega.chat.history.AudioMessageViewHolder;
import com.quarano.vega.chat.history.CommonMessageViewHolder;
import com.quarano.vega.db.model.MessageEntry;

public class SwipeController extends ItemTouchHelper.Callback {

    private Float mCurrentItemScrollPosition;
    private boolean mSwipeBack;
    private RecyclerView.ViewHolder mCurrentItemViewHolder = null;
    private OnReplyListener mReplyClickListener;

    public interface OnReplyListener {
        void reply(MessageEntry entry);
    }

    public SwipeController(OnReplyListener callback) {
        mReplyClickListener = callback;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        if (holder instanceof AudioMessageViewHolder) {
            AudioMessageViewHolder messageViewHolder = (AudioMessageViewHolder) holder;
            // Audio messages must also be unfocused; zero flags mean the item can't be swiped at
            // all.
            return messageViewHolder.isCanReply() && !messageViewHolder.isFocused() ? makeMovementFlags(0, ItemTouchHelper.RIGHT) : 0;
        } else if (holder instanceof CommonMessageViewHolder) {
            CommonMessageViewHolder messageViewHolder = (CommonMessageViewHolder) holder;
            return messageViewHolder.isCanReply() ? makeMovementFlags(0, ItemTouchHelper.RIGHT) : 0;
        }
        return 0;
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // A release flagged by the touch listener: returning 0 gives ItemTouchHelper no swipe
        // direction, so the item animates back, and clearing the fields stops onDraw painting the
        // icon.
        if (mSwipeBack) {
            mSwipeBack = false;
            mCurrentItemViewHolder = null;
            mCurrentItemScrollPosition = null;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    public void onDraw(Canvas c, Context context) {
        if (mCurrentItemViewHolder != null && mCurrentItemScrollPosition != null) {
            drawReplyIcon(context, c, (CommonMessageViewHolder) mCurrentItemViewHolder, mCurrentItemScrollPosition);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float scrollPosition = swipePosition((CommonMessageViewHolder) viewHolder, dX);
        // 1 is ItemTouchHelper.ACTION_STATE_SWIPE; the listener is replaced on every frame, so it
        // holds the latest clamped offset.
        if (actionState == 1) {
            setTouchListener(c, recyclerView, viewHolder, scrollPosition, dY, actionState, isCurrentlyActive);
        }
        // The clamped offset is what gets drawn, so the item never moves past 300 px however far
        // the finger goes.
        super.onChildDraw(c, recyclerView, viewHolder, scrollPosition, dY, actionState, isCurrentlyActive);
        mCurrentItemViewHolder = viewHolder;
        mCurrentItemScrollPosition = scrollPosition;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener((v, event) -> {
            // True only for UP or CANCEL; any other event, such as a move, resets it to false.
            mSwipeBack = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
            // Reply fires on release only when the drag reached 200 px, e.g. 250 replies while 150
            // just snaps back.
            if (dX >= 200 && mSwipeBack) {
                mReplyClickListener.reply(((CommonMessageViewHolder) viewHolder).getMessageEntry());
            }
            // Returning false leaves the event for RecyclerView and ItemTouchHelper to handle as
            // usual.
            return false;
        });
    }

    private void drawReplyIcon(Context context, Canvas canvas, CommonMessageViewHolder viewHolder, float buttonPosition) {
        View itemView = viewHolder.itemView;
        Paint p = new Paint();

        Bitmap icon;

        icon = getBitmapFromVectorDrawable(context, R.drawable.ic_reply_icon);
        float icon_top = itemView.getY() + (itemView.getHeight() / 2) - (icon.getHeight() / 2);
        float icon_dest;
        // Example at density 2 with a 48 px icon: 50 dp is 100 px, so an offset of 120 (below 148)
        // puts the icon's left edge at 72 and it slides in with the item, while 200 pins it at
        // 100.
        if (buttonPosition < dpToPx(context.getResources(), 50) + icon.getWidth()) {
            icon_dest = buttonPosition - icon.getWidth();
        } else {
            icon_dest = dpToPx(context.getResources(), 50);
        }
        // A zero or negative offset draws nothing.
        if (buttonPosition > 0) {
            canvas.drawBitmap(icon, icon_dest, icon_top - dpToPx(context.getResources(), 3), p);
        }
    }

    private int dpToPx(Resources res, int dp) {
        // The int cast rounds the pixel value toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    private Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if (Build.VERSION.SDK_INT < 21) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        // createBitmap throws if the drawable has no positive intrinsic size; the bitmap is
        // rebuilt on each draw call.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Mirrors horizontally about the centre, so the icon is drawn flipped.
        canvas.scale(-1f, 1f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private float swipePosition(CommonMessageViewHolder viewHolder, float dX) {
        // Caps rightward offsets at 300; smaller and negative values pass through unchanged.
        return dX > 300 ? 300 : dX;
    }
}

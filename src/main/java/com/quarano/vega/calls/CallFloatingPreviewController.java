/*
 * Makes a picture-in-picture preview view draggable inside its container. The constructor
 * registers itself as the preview's touch listener. A down event records the finger's offset and
 * start point, move events shift the view's RelativeLayout margins while keeping it padding pixels
 * inside the container, and lifting the finger snaps the view to the nearest container edge. stop
 * detaches the listener.
 */
package com.quarano.vega.calls;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CallFloatingPreviewController implements View.OnTouchListener {
        private View pipVideoPreview;
        private View rootContainer;

        private int PIPPreviewXDelta;
        private int PIPPreviewYDelta;

        private int moveStartX;
        private int moveStartY;

        /**
         * Gap in pixels kept between the preview and every container edge, both while dragging and
         * after snapping.
         */
        private int padding = 20;

        /**
         * Becomes true once the finger has moved 20 pixels on either axis from the down point. It
         * is returned on release, so a drag consumes the up event while a plain tap does not.
         */
        private boolean moveStarted = false;

        public CallFloatingPreviewController(View local, View rootContainer){
        this.pipVideoPreview = local;
        this.rootContainer = rootContainer;
        pipVideoPreview.setOnTouchListener(this);
        }

@Override
public boolean onTouch(final View localView, MotionEvent event) {
        if(localView == pipVideoPreview){
final int X = (int) event.getRawX();
final int Y = (int) event.getRawY();
// The preview must sit in a RelativeLayout, since its layout params are cast to that type.
final RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) localView.getLayoutParams();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        moveStarted = false;
        // Keeps the finger's offset from the view's corner so the view does not jump. Example:
        // down at X=300 with leftMargin 250 gives delta 50, and a move to X=400 sets leftMargin
        // 350.
        PIPPreviewXDelta = X - lParams.leftMargin;
        PIPPreviewYDelta = Y - lParams.topMargin;
        moveStartX = X;
        moveStartY = Y;
        break;

        case MotionEvent.ACTION_UP:
        // snap the preview to the nearest edge of the container
int xc,yc, xr, yr;
        // Distances to the left, top, right and bottom edges. Example: container 1080 wide, view
        // 300 wide, leftMargin 100 gives xc 100 and xr 680.
        xc = lParams.leftMargin;
        yc = lParams.topMargin;
        xr = rootContainer.getWidth() - xc - localView.getWidth();
        yr = rootContainer.getHeight() - yc - localView.getHeight();

        // The smallest distance wins, with ties going to left, then right, top and bottom in that
        // order. Only that one margin is changed.
        if(xc <= yc && xc <= xr && xc <= yr) {
        lParams.leftMargin = padding;
        localView.setLayoutParams(lParams);
        } else if(xr <= yc && xr <= xc && xr <= yr) {
        lParams.leftMargin = rootContainer.getWidth() - localView.getWidth() - padding;
        localView.setLayoutParams(lParams);
        } else if(yc <= xc && yc <= xr && yc <= yr) {
        lParams.topMargin = padding;
        localView.setLayoutParams(lParams);
        } else if(yr <= yc && yr <= xr && yr <= xc) {
        lParams.topMargin = rootContainer.getHeight() - localView.getHeight() - padding;
        localView.setLayoutParams(lParams);
        }

        return moveStarted;
        // Extra fingers are ignored, so only the first pointer drags.
        case MotionEvent.ACTION_POINTER_DOWN:
        break;
        case MotionEvent.ACTION_POINTER_UP:
        break;
        case MotionEvent.ACTION_MOVE:
        lParams.leftMargin = X - PIPPreviewXDelta;
        if(lParams.leftMargin < padding)
        lParams.leftMargin = padding;

        lParams.topMargin = Y - PIPPreviewYDelta;
        if(lParams.topMargin < padding)
        lParams.topMargin = padding;

        // The upper limit is applied after the lower one, so in a container narrower than the view
        // plus twice the padding, the upper limit decides.
        if(lParams.leftMargin > (rootContainer.getWidth() - localView.getWidth() - padding ))
        lParams.leftMargin = rootContainer.getWidth() - localView.getWidth() - padding;

        if(lParams.topMargin > (rootContainer.getHeight() - localView.getHeight()- padding))
        lParams.topMargin = rootContainer.getHeight() - localView.getHeight() - padding;

        // The 20-pixel threshold uses raw screen coordinates, the same ones as the down point.
        if(!moveStarted && (Math.abs(X - moveStartX)>=20 || Math.abs(Y - moveStartY)>=20)){
        moveStarted = true;
        }

        localView.setLayoutParams(lParams);
        break;

        }
        }
        // The down event is not consumed here, so later move and up events only arrive if the view
        // itself consumes the down.
        return false;
        }

        /**
         * A second call does nothing, because the view reference is cleared after the listener is
         * removed.
         */
        public void stop(){
        if(pipVideoPreview!=null) {
        pipVideoPreview.setOnTouchListener(null);
        pipVideoPreview = null;
        }
        }
}

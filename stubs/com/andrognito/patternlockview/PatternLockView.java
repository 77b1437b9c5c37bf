// Stand-in for the patternlockview library (com.andrognito.patternlockview:patternlockview, not on
// Maven Central): a 3x3 grid of dots; the finger joins dots into a pattern that is reported to the
// listeners.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    private static final int SIZE = 3;

    /**
     * CORRECT is also the state while drawing.
     */
    public enum PatternViewMode {
        CORRECT, WRONG
    }

    /**
     * One dot of the grid; its id is row * 3 + column.
     */
    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getId() {
            return row * SIZE + column;
        }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternViewMode viewMode = PatternViewMode.CORRECT;
    private boolean drawing;
    private float touchX;
    private float touchY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width is fixed at 8 dp and attrs is only passed to View here, whereas the library
        // reads its dot count, sizes and colours from XML attributes.
        pathPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    /**
     * The dots of the current pattern, in the order drawn.
     */
    public List<Dot> getPattern() {
        return new ArrayList<>(pattern);
    }

    public PatternViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(PatternViewMode viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        viewMode = PatternViewMode.CORRECT;
        drawing = false;
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = PatternViewMode.CORRECT;
                drawing = true;
                for (PatternLockViewListener listener : listeners) {
                    listener.onStarted();
                }
                addDotUnderFinger();
                break;
            case MotionEvent.ACTION_MOVE:
                addDotUnderFinger();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener listener : listeners) {
                        listener.onComplete(getPattern());
                    }
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void addDotUnderFinger() {
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        int column = (int) (touchX / cellWidth);
        int row = (int) (touchY / cellHeight);
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
            return;
        }
        // Only the inner part of a cell hits its dot, so passing diagonally between dots is possible.
        float radius = Math.min(cellWidth, cellHeight) * 0.35f;
        if (Math.hypot(touchX - centerX(column), touchY - centerY(row)) > radius) {
            return;
        }
        for (Dot dot : pattern) {
            if (dot.row == row && dot.column == column) {
                return;
            }
        }
        // When two touch events land on dots with one dot between them, only those two are added
        // here, whereas the library also adds the dot in between.
        pattern.add(new Dot(row, column));
        for (PatternLockViewListener listener : listeners) {
            listener.onProgress(getPattern());
        }
    }

    private float centerX(int column) {
        return (column + 0.5f) * getWidth() / SIZE;
    }

    private float centerY(int row) {
        return (row + 0.5f) * getHeight() / SIZE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = viewMode == PatternViewMode.WRONG ? Color.rgb(0xD3, 0x2F, 0x2F) : Color.rgb(0x19, 0x76, 0xD2);
        pathPaint.setColor(color);
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1);
            Dot to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), pathPaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, pathPaint);
        }

        float radius = Math.min(getWidth(), getHeight()) / (float) SIZE * 0.08f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean selected = false;
                for (Dot dot : pattern) {
                    selected |= dot.row == row && dot.column == column;
                }
                dotPaint.setColor(selected ? color : Color.GRAY);
                canvas.drawCircle(centerX(column), centerY(row), selected ? radius * 1.5f : radius, dotPaint);
            }
        }
    }
}

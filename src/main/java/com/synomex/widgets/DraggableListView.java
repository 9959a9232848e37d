package com.synomex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.synomex.R;

/**
 * A ListView whose rows can be reordered: pressing a row's drag handle (id handler) lifts a copy
 * of the row that follows the finger; releasing it tells the adapter where the row was dropped.
 */
public class DraggableListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DraggableListView parent, View view, int position, long id);

        void onItemDrop(DraggableListView parent, View view, int startPosition, int endPosition, long id);
    }

    private final Paint dragPaint = new Paint();
    private OnItemDragNDropListener listener;
    private View dragView;
    private Bitmap dragBitmap;
    private int dragPosition = INVALID_POSITION;
    private long dragId;
    private int dragOffsetY;
    private int dragY;

    public DraggableListView(Context context) {
        super(context);
        dragPaint.setAlpha(200);
    }

    public DraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(200);
    }

    /**
     * Sets the adapter; when it is an OnItemDragNDropListener it hears of each drag and drop.
     */
    public void setDropAndDragAdapter(ListAdapter adapter) {
        setAdapter(adapter);
        listener = adapter instanceof OnItemDragNDropListener ? (OnItemDragNDropListener) adapter : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                View handle = row == null ? null : row.findViewById(R.id.handler);
                if (handle != null && handle.getVisibility() == VISIBLE) {
                    Rect handleRect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
                    offsetDescendantRectToMyCoords(handle, handleRect);
                    if (handleRect.contains(x, y)) {
                        startDrag(position, row, y);
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startDrag(int position, View row, int y) {
        dragBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragView = row;
        dragPosition = position;
        dragId = getItemIdAtPosition(position);
        dragOffsetY = y - row.getTop();
        dragY = y;
        listener.onItemDrag(this, row, position, dragId);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragBitmap == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragY = (int) ev.getY();
                // Near the top or bottom edge the list scrolls under the lifted row.
                int edge = getHeight() / 8;
                if (dragY < edge) {
                    smoothScrollBy(-edge / 2, 50);
                } else if (dragY > getHeight() - edge) {
                    smoothScrollBy(edge / 2, 50);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                dragY = (int) ev.getY();
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
        }
        return true;
    }

    private void stopDrag(boolean drop) {
        int endPosition = pointToPosition(getWidth() / 2, dragY);
        if (endPosition == INVALID_POSITION) {
            endPosition = dragY < getHeight() / 2 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        endPosition = Math.max(0, Math.min(endPosition, count - 1));
        View view = dragView;
        int startPosition = dragPosition;
        dragBitmap.recycle();
        dragBitmap = null;
        dragView = null;
        dragPosition = INVALID_POSITION;
        invalidate();
        if (drop && listener != null && count > 0) {
            listener.onItemDrop(this, view, startPosition, endPosition, dragId);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, dragPaint);
        }
    }
}

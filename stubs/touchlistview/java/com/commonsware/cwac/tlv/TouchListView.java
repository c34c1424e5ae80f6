// Stand-in for CommonsWare's TouchListView (not served by any registry here), written from this
// app's use of it: a row pressed on its grabber view (attribute grabber) and released over another
// row is reported through DropListener.drop(from, to). No floating drag image, gap or removal.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.nortevia.contactmanager.lite.R;

public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private int grabberId;
    private DropListener dropListener;
    // Position of the row being dragged, or INVALID_POSITION
    private int dragFrom = INVALID_POSITION;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
        // Only the grabber attribute is read here, whereas the library's TouchListView also reads
        // attributes for row heights, the drag background and the remove mode, which this stub
        // ignores.
        grabberId = a.getResourceId(R.styleable.TouchListView_grabber, View.NO_ID);
        a.recycle();
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && dropListener != null) {
            dragFrom = grabbedPosition((int) ev.getX(), (int) ev.getY());
            if (dragFrom != INVALID_POSITION) {
                // The rest of the gesture comes to onTouchEvent
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                int from = dragFrom;
                int to = rowAt((int) ev.getY());
                dragFrom = INVALID_POSITION;
                if (to != INVALID_POSITION && to != from) {
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragFrom = INVALID_POSITION;
                break;
        }
        return true;
    }

    // The position of the row whose grabber is at (x, y), else INVALID_POSITION
    private int grabbedPosition(int x, int y) {
        int position = pointToPosition(x, y);
        if (position != INVALID_POSITION) {
            View grabber = getChildAt(position - getFirstVisiblePosition()).findViewById(grabberId);
            if (grabber != null && grabber.getVisibility() == VISIBLE) {
                Rect bounds = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
                offsetDescendantRectToMyCoords(grabber, bounds);
                if (bounds.contains(x, y)) {
                    return position;
                }
            }
        }
        return INVALID_POSITION;
    }

    // The visible row at height y; above the first row gives the first, below the last the last
    private int rowAt(int y) {
        int count = getChildCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return getFirstVisiblePosition() + count - 1;
    }
}

/*
 * Touches reach handle through both the RecyclerView's intercept and touch callbacks, and taps
 * outside an open row arrive through the Activity's handleTouchEvent; in this stub the vibrate
 * flag of setLongClickable is dropped and onRequestDisallowInterceptTouchEvent does nothing.
 */
package com.swipe.touch;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the swipe-row helper: a left swipe on a row's foreground view slides it aside to
 * show the option views of its background; a tap on an option runs the view's click listener and
 * the options listener; a touch anywhere else (or a scroll) slides the open row back. Rows that
 * lack the foreground or background view are left alone.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener, ActivityTouchListener {

    public interface RecyclerTouchListenerHelper {
        void setOnActivityTouchListener(ActivityTouchListener listener);
    }

    public interface OnRowClickListener {
        void onRowClicked(int position);

        void onViewClicked(int viewId, int position);
    }

    public interface OnRowLongClickListener {
        void onRowLongClicked(int position);
    }

    public interface OnSwipeOptionsClickListener {
        void onSwipeOptionClicked(int viewId, int position);
    }

    public interface OnSwipeListener {
        void onSwipeOptionsClosed();

        void onSwipeOptionsOpened();
    }

    private static final long SLIDE_MS = 150;

    private final Activity activity;
    private final RecyclerView recyclerView;
    private final int touchSlop;
    private OnRowClickListener clickListener;
    private OnRowLongClickListener longClickListener;
    private OnSwipeOptionsClickListener optionsListener;
    private List<Integer> optionViewIds = new ArrayList<>();
    private int fgId, bgId;
    private boolean swipeable;

    private View touchedRow, touchedOption, openRow;
    private int touchedPosition = RecyclerView.NO_POSITION;
    private float downX, downY;
    private boolean moved, swiping;
    private int bgVisibility = View.VISIBLE;
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            if (longClickListener != null && touchedRow != null) {
                longClickListener.onRowLongClicked(touchedPosition);
            }
        }
    };

    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    closeVisibleBG(null);
                }
            }
        });
    }

    public RecyclerTouchListener setClickable(OnRowClickListener listener) {
        clickListener = listener;
        return this;
    }

    public RecyclerTouchListener setLongClickable(boolean vibrate, OnRowLongClickListener listener) {
        longClickListener = listener;
        return this;
    }

    public RecyclerTouchListener setSwipeOptionViews(Integer... viewIds) {
        optionViewIds = Arrays.asList(viewIds);
        return this;
    }

    public RecyclerTouchListener setSwipeable(int fgId, int bgId, OnSwipeOptionsClickListener listener) {
        this.fgId = fgId;
        this.bgId = bgId;
        optionsListener = listener;
        swipeable = true;
        if (activity instanceof RecyclerTouchListenerHelper) {
            ((RecyclerTouchListenerHelper) activity).setOnActivityTouchListener(this);
        }
        return this;
    }

    public void closeVisibleBG(final OnSwipeListener listener) {
        if (openRow == null) {
            if (listener != null) {
                listener.onSwipeOptionsClosed();
            }
            return;
        }
        final View row = openRow;
        openRow = null;
        slideTo(row, 0, new Runnable() {
            @Override
            public void run() {
                row.findViewById(bgId).setVisibility(bgVisibility);
                if (listener != null) {
                    listener.onSwipeOptionsClosed();
                }
            }
        });
    }

    @Override
    public void handleTouchEvent(MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN || openRow == null) {
            return;
        }
        int[] loc = new int[2];
        openRow.getLocationOnScreen(loc);
        float x = e.getRawX() - loc[0], y = e.getRawY() - loc[1];
        if (x < 0 || y < 0 || x >= openRow.getWidth() || y >= openRow.getHeight()) {
            closeVisibleBG(null);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return handle(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        handle(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private boolean handle(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                swiping = false;
                touchedOption = null;
                touchedRow = recyclerView.findChildViewUnder(x, y);
                if (touchedRow != null && !isSwipeRow(touchedRow)) {
                    touchedRow = null;
                }
                touchedPosition = touchedRow == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(touchedRow);
                if (openRow != null && touchedRow != openRow) {
                    closeVisibleBG(null);
                }
                if (touchedRow == null) {
                    return false;
                }
                if (touchedRow == openRow) {
                    touchedOption = findOption(openRow, x, y);
                    return true;
                }
                recyclerView.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return false;
            case MotionEvent.ACTION_MOVE:
                if (touchedRow == null) {
                    return false;
                }
                float dx = x - downX;
                if (!moved && Math.hypot(dx, y - downY) > touchSlop) {
                    moved = true;
                    recyclerView.removeCallbacks(longPress);
                    swiping = Math.abs(dx) > Math.abs(y - downY)
                            && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
                    if (swiping && touchedRow != openRow) {
                        View bg = touchedRow.findViewById(bgId);
                        bgVisibility = bg.getVisibility();
                        bg.setVisibility(View.VISIBLE);
                    }
                }
                if (!swiping) {
                    return !moved && touchedRow == openRow;
                }
                float base = touchedRow == openRow ? -revealWidth(touchedRow) : 0;
                float tx = Math.max(-revealWidth(touchedRow), Math.min(0, base + dx));
                View fg = touchedRow.findViewById(fgId);
                fg.animate().cancel();
                fg.setTranslationX(tx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                recyclerView.removeCallbacks(longPress);
                View row = touchedRow;
                touchedRow = null;
                if (row == null) {
                    return false;
                }
                boolean up = e.getActionMasked() == MotionEvent.ACTION_UP;
                if (swiping) {
                    float reveal = revealWidth(row);
                    if (row.findViewById(fgId).getTranslationX() < -reveal / 2) {
                        openRow = row;
                        slideTo(row, -reveal, null);
                    } else {
                        openRow = row;
                        closeVisibleBG(null);
                    }
                    return true;
                }
                if (row == openRow) {
                    if (up && !moved && touchedOption != null) {
                        View option = touchedOption;
                        closeVisibleBG(null);
                        option.performClick();
                        if (optionsListener != null) {
                            optionsListener.onSwipeOptionClicked(option.getId(), touchedPosition);
                        }
                    } else if (up && !moved) {
                        closeVisibleBG(null);
                    }
                    return true;
                }
                if (up && !moved && clickListener != null) {
                    clickListener.onRowClicked(touchedPosition);
                }
                return false;
            default:
                return false;
        }
    }

    private boolean isSwipeRow(View row) {
        return swipeable && row.findViewById(fgId) != null && row.findViewById(bgId) != null;
    }

    /** Width to uncover: from the leftmost shown option view to the row's right edge. */
    private float revealWidth(View row) {
        int left = row.getWidth();
        for (int id : optionViewIds) {
            Rect rect = optionRect(row, id);
            if (rect != null) {
                left = Math.min(left, rect.left - row.getLeft());
            }
        }
        return left < row.getWidth() ? row.getWidth() - left : row.findViewById(bgId).getWidth();
    }

    private View findOption(View row, float x, float y) {
        for (int id : optionViewIds) {
            Rect rect = optionRect(row, id);
            if (rect != null && rect.contains((int) x, (int) y)) {
                return row.findViewById(id);
            }
        }
        return null;
    }

    /** The shown option view's bounds in the list's coordinates, or null when it is missing or hidden. */
    private Rect optionRect(View row, int id) {
        View option = row.findViewById(id);
        if (option == null || option.getVisibility() != View.VISIBLE) {
            return null;
        }
        Rect rect = new Rect();
        option.getDrawingRect(rect);
        recyclerView.offsetDescendantRectToMyCoords(option, rect);
        return rect;
    }

    private void slideTo(View row, float translationX, Runnable end) {
        View fg = row.findViewById(fgId);
        fg.animate().cancel();
        fg.animate().translationX(translationX).setDuration(SLIDE_MS).withEndAction(end);
    }
}

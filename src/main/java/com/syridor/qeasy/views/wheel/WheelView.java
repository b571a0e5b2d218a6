/*
 * A vertical wheel of three stacked item views around currentItem: setCurrentItem picks the item,
 * clamped or wrapped when cyclic, and tells change listeners; invalidateWheel rebuilds or
 * refreshes the three views from the adapter; onTouchEvent turns drags into scrollOffset, steps
 * the current item each time the offset reaches one item height, and on release rounds to the
 * nearest item before telling scrolling listeners the drag finished. Items show only once an
 * adapter is set.
 */
package com.syridor.qeasy.views.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.syridor.qeasy.views.wheel.listener.WheelChangeListener;
import com.syridor.qeasy.views.wheel.listener.WheelSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing three items, the current one in the middle; dragging it up or down moves
 * the current item one item height at a time, and letting go settles on the nearest item.
 */
public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 3;
	private final List<WheelChangeListener> changingListeners = new ArrayList<WheelChangeListener>();
	private final List<WheelSelectListener> scrollingListeners = new ArrayList<WheelSelectListener>();
	private final int touchSlop;
	private ArrayWheelAdapter<?> adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private boolean scrolling = false;
	private float downY;
	private float lastY;
	/**
	 * Shift applied to all three views during a drag; kept below one item height while dragging
	 * and reset to zero on release.
	 */
	private float scrollOffset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		invalidateWheel(true);
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidateWheel(false);
	}

	public void addChangingListener(WheelChangeListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(WheelSelectListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// With no adapter or no items nothing changes and the wheel is not redrawn.
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		// Cyclic wraps, so index -1 with 5 items gives 4; otherwise it clamps, so 7 gives 4.
		int item = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
		// Listeners hear only real changes, with the old and new indexes.
		if (item != currentItem) {
			int old = currentItem;
			currentItem = item;
			for (WheelChangeListener listener : changingListeners) {
				listener.onChanged(this, old, item);
			}
		}
		invalidateWheel(false);
	}

	/**
	 * Shows the items around the current one again; clearCaches makes new item views first.
	 */
	public void invalidateWheel(boolean clearCaches) {
		if (clearCaches) {
			removeAllViews();
		}
		int count = adapter == null ? 0 : adapter.getItemsCount();
		for (int i = 0; i < VISIBLE_ITEMS && count > 0; i++) {
			// The three slots show currentItem - 1, currentItem and currentItem + 1.
			int index = currentItem - VISIBLE_ITEMS / 2 + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			}
			View old = i < getChildCount() ? getChildAt(i) : null;
			// Out-of-range indexes are clamped only to bind a valid item; the next line hides that
			// slot, so item 0 of a non-cyclic wheel leaves the top slot empty.
			View item = adapter.getItem(Math.max(0, Math.min(index, count - 1)), old, this);
			item.setVisibility(index >= 0 && index < count ? VISIBLE : INVISIBLE);
			item.setAlpha(i == VISIBLE_ITEMS / 2 ? 1f : 0.4f);
			item.setTranslationY(scrollOffset);
			// Existing children are rebound in place and only missing slots are appended, which is
			// why clearCaches removes them first.
			if (old == null) {
				addView(item);
			}
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// At least 1 so the stepping loop below always ends.
		int itemHeight = Math.max(1, getHeight() / VISIBLE_ITEMS);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			// Stops parents such as a scroll view from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling && Math.abs(event.getY() - downY) > touchSlop) {
				scrolling = true;
				for (WheelSelectListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			if (scrolling) {
				scrollOffset += event.getY() - lastY;
				// 每拖过一个条目高度，当前条目移动一格
				while (Math.abs(scrollOffset) >= itemHeight) {
					// Dragging down (positive offset) goes to the previous item; a -150 px drag
					// with 60 px items steps forward twice and leaves -30.
					int step = scrollOffset > 0 ? -1 : 1;
					scrollOffset += step * itemHeight;
					setCurrentItem(currentItem + step);
				}
				invalidateWheel(false);
			}
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				// Release rounds to the nearest item: with 60 px items an offset of -35 passes
				// half (70 > 60) and steps forward, while +20 stays put.
				int step = Math.abs(scrollOffset) * 2 > itemHeight ? (scrollOffset > 0 ? -1 : 1) : 0;
				scrollOffset = 0;
				scrolling = false;
				setCurrentItem(currentItem + step);
				for (WheelSelectListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		}
		return true;
	}
}

/*
 * Wraps a ListView in a frame that watches vertical drags: onInterceptTouchEvent takes over the
 * gesture once it moves down past the touch slop while the list is at its top, then onTouchEvent
 * shifts the list by half the pull and, on release far enough down, calls the listener's pull-down
 * method. downY and pulling carry one gesture's state between the two handlers.
 */
package com.syridor.qeasy.views.pull_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView that, pulled down at its top far enough and let go, asks its listener to refresh.
 */
public class PullToRefreshListView extends FrameLayout {
	private final ListView listView;
	private final int touchSlop;
	private final int refreshDistance;
	private PullRefresh.OnRefreshListener onRefreshListener;
	private float downY;
	private boolean pulling = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels; a release must be at least this far below the down point to refresh.
		refreshDistance = (int) (60 * getResources().getDisplayMetrics().density);
	}

	public ListView getRefreshableView() {
		return listView;
	}

	public void setOnRefreshListener(PullRefresh.OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	private boolean isAtTop() {
		// An empty list counts as at the top; otherwise the first row must be showing with its top
		// not above the padding.
		return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			pulling = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// True hands the rest of the gesture to onTouchEvent; taps and upward scrolls leave it
			// false and reach the list.
			pulling = event.getY() - downY > touchSlop && isAtTop();
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float pulled = event.getY() - downY;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			pulling = pulling || (pulled > touchSlop && isAtTop());
			// Half the pull moves the list, so a 100 px pull shifts it 50 px.
			listView.setTranslationY(pulling ? Math.max(0, pulled / 2) : 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancel resets the list and the state but never refreshes.
			listView.setTranslationY(0);
			// 拉过刷新距离后松手才刷新
			if (pulling && event.getActionMasked() == MotionEvent.ACTION_UP
					&& pulled >= refreshDistance && onRefreshListener != null) {
				onRefreshListener.onPullDownToRefresh();
			}
			pulling = false;
			break;
		}
		return true;
	}
}

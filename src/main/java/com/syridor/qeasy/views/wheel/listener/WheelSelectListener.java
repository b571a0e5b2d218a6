package com.syridor.qeasy.views.wheel.listener;

import com.syridor.qeasy.views.wheel.WheelView;

/**
 * Told when the user starts dragging the wheel and when it settles on an item.
 */
public interface WheelSelectListener {
	/**
	 * Called once a drag has moved past the touch slop.
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * Called on release or cancel, after the settled item has been set.
	 */
	void onScrollingFinished(WheelView wheel);
}

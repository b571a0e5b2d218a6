package com.syridor.qeasy.views.wheel.listener;

import com.syridor.qeasy.views.wheel.WheelView;

/**
 * Told each time the wheel's current item changes.
 */
public interface WheelChangeListener {
	/**
	 * Called only for a real change, after the wheel's current item already equals newValue.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}

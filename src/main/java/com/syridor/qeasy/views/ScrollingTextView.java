package com.syridor.qeasy.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line TextView whose text too long to fit scrolls by (marquee) without needing focus.
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without end.
		setMarqueeRepeatLimit(-1);
	}

	/**
	 * Always reporting focus keeps the marquee running while other views hold the real focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}

/*
 * Draws a stroked arc whose length is set from outside, starting at twelve o'clock and running
 * clockwise; a new degree value changes only what the next onDraw paints.
 */
package com.syridor.qeasy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the remaining massage time as an arc clockwise from the top, 360 degrees for a full ring.
 */
public class MassageTimeCircleView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float sweepDegree = 0;

	public MassageTimeCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		// 12 dp, converted to pixels by the screen density.
		paint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
		paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
	}

	public void setSweepDegree(float sweepDegree) {
		this.sweepDegree = sweepDegree;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insetting by half the stroke keeps the stroke inside the view; the square uses the
		// shorter side, so in a 200 by 300 view the ring sits in the top-left 200 square.
		float inset = paint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		oval.set(inset, inset, size - inset, size - inset);
		// Start angle -90 is the top; a sweep of 180 draws the right half.
		canvas.drawArc(oval, -90, sweepDegree, false, paint);
	}
}

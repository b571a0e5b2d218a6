/*
 * Supplies wheel rows from an array: each index becomes a TextView showing String.valueOf of that
 * element, inflated from the item resource or reused from convertView.
 */
package com.syridor.qeasy.views.wheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel items from an array, each shown in a TextView inflated from the item resource.
 */
public class ArrayWheelAdapter<T> {
	private final Context context;
	private final T[] items;
	private int itemResource;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Must be set before getItem is called with no view to reuse, and that layout's root must be a
	 * TextView.
	 */
	public void setItemResource(int itemResource) {
		this.itemResource = itemResource;
	}

	public int getItemsCount() {
		return items.length;
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(context).inflate(itemResource, parent, false);
		}
		// A null element shows as the text null.
		view.setText(String.valueOf(items[index]));
		return view;
	}
}

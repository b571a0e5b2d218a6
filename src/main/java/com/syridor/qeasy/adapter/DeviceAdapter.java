/*
 * Backs a list view with a list the caller owns: count, item and row view all read that list at
 * the given position, and each row's view comes from the renderer set on the adapter.
 */
package com.syridor.qeasy.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over the list it is given; each row comes from the item renderer.
 */
public class DeviceAdapter<T> extends BaseAdapter {

	public interface ItemRenderer<T> {
		View getItemView(int position, T item, View convertView);
	}

	/**
	 * Kept by reference, so changes the caller makes to this list are what the adapter reads.
	 */
	private final List<T> items;
	private ItemRenderer<T> itemRenderer;

	public DeviceAdapter(List<T> items) {
		this.items = items;
	}

	public void setItemRenderer(ItemRenderer<T> itemRenderer) {
		this.itemRenderer = itemRenderer;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// setItemRenderer must have been called first; convertView is passed on so the renderer
		// can reuse it.
		return itemRenderer.getItemView(position, items.get(position), convertView);
	}
}

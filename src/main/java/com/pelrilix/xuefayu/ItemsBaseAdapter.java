/*
 * Feeds a ListView from a list of string maps, one map per row. Each row shows that map's "title"
 * value in an item_cell view, and a recycled view is reused when the ListView offers one.
 */
package com.pelrilix.xuefayu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemsBaseAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> items;

	public ItemsBaseAdapter(Context context, ArrayList<HashMap<String, String>> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Only the reference is swapped, so notifyDataSetChanged must follow before the ListView
	 * re-reads the count and rows.
	 */
	public void setItems(ArrayList<HashMap<String, String>> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is inflated only when the ListView has no recycled row to hand back.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_cell, parent, false);
		}
		((TextView) convertView.findViewById(R.id.item_title)).setText(items.get(position).get("title"));
		return convertView;
	}
}

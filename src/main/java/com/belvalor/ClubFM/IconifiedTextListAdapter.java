/*
 * Feeds a list of IconifiedText rows to a list widget: setListItems swaps in the backing list, and
 * getView builds each row from the stored context and spacing flag.
 */
package com.belvalor.ClubFM;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each IconifiedText as an IconifiedTextView row. Built in a field initializer, before the
 * activity has a base context, so the constructor only keeps its arguments.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
	private Context mContext;
	private boolean mBigSpace;
	/**
	 * Starts empty, so getCount returns zero until setListItems runs; setListItems then stores the
	 * caller's list itself, not a copy.
	 */
	private List<IconifiedText> mItems = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context, boolean bigSpace) {
		mContext = context;
		mBigSpace = bigSpace;
	}

	public void setListItems(List<IconifiedText> items) {
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id names a row only until the list is replaced.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every call builds a fresh row view.
		return new IconifiedTextView(mContext, mItems.get(position), mBigSpace);
	}
}

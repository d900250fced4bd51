/*
 * Builds the rows of a navigation drawer list from two parallel arrays, showing the name and image
 * resource that share each position's index.
 */
package com.welrevan.KernelBooster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NavigationDrawerBaseAdapter extends BaseAdapter {
	private String[] names;
	private int[] images;
	private LayoutInflater inflater = null;
	private Context context;

	public NavigationDrawerBaseAdapter(MainActivity mainActivity,
			String[] names, int[] images) {
		this.names = names;
		this.images = images;
		context = mainActivity;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// The row count comes from names alone, so images needs at least as many entries or
		// getView throws ArrayIndexOutOfBoundsException.
		return names.length;
	}

	public Object getItem(int position) {
		// Returns the position itself, not the name at that position.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		// A new row is inflated on every call, without a parent, and convertView is never reused.
		View rowView = inflater.inflate(R.layout.navigation_drawer_list, null);

		holder.label = (TextView) rowView.findViewById(R.id.textView1);
		holder.icon = (ImageView) rowView.findViewById(R.id.imageView1);
		holder.label.setText(names[position]);
		holder.icon.setImageResource(images[position]);

		return rowView;
	}

	/**
	 * Each Holder is only a local during getView and is not attached to the row.
	 */
	public class Holder {
		TextView label;
		ImageView icon;
	}
}

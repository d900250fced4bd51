/*
 * Supplies the rows of the navigation drawer list, pairing names[position] with icons[position] in
 * each row. getCount follows the names array, so icons needs at least as many entries. getItem and
 * getItemId both return the position itself.
 */
package com.welrevan.KernelBooster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NavigationDrawerAdapter extends BaseAdapter {
	
	private String[] names;
	private Context context;
	private int[] icons;
	private LayoutInflater inflater = null;
	
	public class ViewHolder{
		TextView label;
		ImageView icon;
	}
	
	public NavigationDrawerAdapter(MainActivity context, String[] names, int[] icons) {
		
		this.names = names;
		this.icons = icons;
		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public int getCount() {
		return names.length;
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        
    	// Every call inflates a fresh row and does not reuse the view passed in; the holder only
    	// groups the two lookups.
    	ViewHolder holder = new ViewHolder();
        view = inflater.inflate(R.layout.navigation_drawer_list, null);
        
        holder.label = (TextView) view.findViewById(R.id.textView1);
        holder.icon = (ImageView) view.findViewById(R.id.imageView1);
        
        holder.label.setText(names[position]);
        holder.icon.setImageResource(icons[position]);
        return view;
    }

}

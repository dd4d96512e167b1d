/*
 * Adapts two parallel string arrays into list rows, inflating one list_single row per position and
 * putting the title in the first text view and the matching info entry in the second.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CustomList extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] title;
	private final String[] info;

	public CustomList(Activity context, String[] title,String[] info) {
		// The superclass counts items from title alone, so info needs at least as many entries as
		// title or getView fails at the index.
		super(context, R.layout.list_single, title);
		this.context = context;
		this.title = title;
		this.info = info;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.list_single, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
		
		TextView extratxt = (TextView) rowView.findViewById(R.id.txt2);

		txtTitle.setText(title[position]);

		extratxt.setText(info[position]);
		return rowView;
	}
}

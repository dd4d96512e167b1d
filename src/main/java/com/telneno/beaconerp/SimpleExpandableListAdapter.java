/*
 * Serves an ExpandableListView from a list of group maps and, for each group, a list of child
 * maps, inflating the group or child layout and copying map values into TextViews. mChildData must
 * hold one list per group, in the same order, since child counts and children are looked up by
 * group position.
 */
package com.telneno.beaconerp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Binds groups and their children from maps: each key in a "from" array is shown in the TextView
 * of the same index in its "to" array. mGroupData and mChildData may be swapped by subclasses.
 */
public class SimpleExpandableListAdapter extends BaseExpandableListAdapter {
	protected List<? extends Map<String, ?>> mGroupData;
	protected List<? extends List<? extends Map<String, ?>>> mChildData;
	private final int mGroupLayout, mChildLayout;
	private final String[] mGroupFrom, mChildFrom;
	private final int[] mGroupTo, mChildTo;
	private final LayoutInflater mInflater;

	public SimpleExpandableListAdapter(Context context, List<? extends Map<String, ?>> groupData,
			int groupLayout, String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData, int childLayout,
			String[] childFrom, int[] childTo) {
		mGroupData = groupData;
		mGroupLayout = groupLayout;
		mGroupFrom = groupFrom;
		mGroupTo = groupTo;
		mChildData = childData;
		mChildLayout = childLayout;
		mChildFrom = childFrom;
		mChildTo = childTo;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		return mGroupData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids restart at 0 in each group.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is rebound in full, so every mapped TextView gets the new row's text.
		View v = convertView != null ? convertView : mInflater.inflate(mGroupLayout, parent, false);
		bindView(v, mGroupData.get(groupPosition), mGroupFrom, mGroupTo);
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : mInflater.inflate(mChildLayout, parent, false);
		bindView(v, mChildData.get(groupPosition).get(childPosition), mChildFrom, mChildTo);
		return v;
	}

	private void bindView(View view, Map<String, ?> data, String[] from, int[] to) {
		// The loop runs over to, so from needs at least as many keys. A TextView missing from the
		// layout is skipped, and a missing or null value shows as empty text. For example, from
		// {"name"} with to {someId} puts data.get("name").toString() into the view with someId.
		for (int i = 0; i < to.length; i++) {
			TextView v = (TextView) view.findViewById(to[i]);
			if (v != null) {
				Object value = data.get(from[i]);
				v.setText(value == null ? "" : value.toString());
			}
		}
	}
}

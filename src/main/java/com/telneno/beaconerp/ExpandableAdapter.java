/*
 * Backs an expandable friend list in which group maps supply a title and child maps supply name,
 * remark, id and w. Each child row gets a photo, a tap dialog, a touch highlight and, for some
 * entries, a long-press menu that opens WebActivity. Photos come from MainActivity.photoData when
 * cached; otherwise a PhotoTask loads them while a placeholder shows. The filter keeps the full
 * lists in groupData and childData, builds narrowed copies, swaps them into the superclass's
 * mGroupData and mChildData, and then calls MainActivity.expandFriendList.
 */
package com.telneno.beaconerp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import view.InfoDialog;
import view.TopBorderTextView;

public class ExpandableAdapter extends SimpleExpandableListAdapter {
	Context context;

	public ExpandableAdapter(Context context,ArrayList<HashMap<String, String>> groupData, ArrayList<ArrayList<HashMap<String, String>>> childData) {
		super(context, groupData, R.layout.list_head,groupFrom, groupTo, childData, R.layout.list_item, childFrom,childTo);
		this.context = context;
		// These references are kept apart from what the filter swaps into the superclass, so every
		// query starts again from the full data even after a narrowed set has been shown.
		this.groupData = groupData;
		this.childData = childData;
	}

	/**
	 * Collapsing and expanding both redraw the groups so that getGroupView can swap the arrow
	 * icon.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
		notifyDataSetChanged();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		notifyDataSetChanged();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View groupView = super.getGroupView(groupPosition, isExpanded,
				convertView, parent);
		TopBorderTextView group = (TopBorderTextView) groupView
				.findViewById(R.id.topBorderTextView1);
		// Groups with no children show a red dot instead of an arrow; otherwise arrow_up marks an
		// expanded group and arrow_down2 a collapsed one.
		int size = this.getChildrenCount(groupPosition);
		if (size == 0) {
			group.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.red_dot, 0);

		} else {

			if (isExpanded) {
				group.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.arrow_up, 0);

			} else {
				group.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.arrow_down2, 0);
			}
		}
		return groupView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, ViewGroup parent) {
		final HashMap<String, String> cdata = (HashMap<String, String>) this
				.getChild(groupPosition, childPosition);

		final String w = cdata.get("w");
		View chiledView = super.getChildView(groupPosition, childPosition,
				isLastChild, convertView, parent);
		String id = cdata.get("id");
		ImageView photo = (ImageView) chiledView.findViewById(R.id.icon);
		// The child's id is stored as the icon's content description so that the long-press menu
		// can read it back from the row view when it builds the WebActivity intent.
		photo.setContentDescription(id);
		// An id of 0 gets the logo. Any other id uses the cached photo when MainActivity.photoData
		// has one; otherwise it shows the person placeholder and starts a PhotoTask with that id.
		if (id.equals("0")) {
			photo.setImageDrawable(context.getResources().getDrawable(
					R.drawable.logo));
		} else {
			if (MainActivity.photoData.get(id) == null) {
				photo.setImageDrawable(context.getResources().getDrawable(
						R.drawable.person));
				new PhotoTask(photo).execute(id);
			} else {
				photo.setImageDrawable(MainActivity.photoData.getDrawable(id));

			}
		}

		// The info dialog is told to show the level only for entries whose w is 2; this flag and
		// cdata are captured separately for each row.
		final boolean showLevel = cdata.get("w").equals("2");
		chiledView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoDialog idialog = new InfoDialog(context, showLevel, cdata);
				idialog.show();
			}

		});
		chiledView.setClickable(true);

		// The touch listener only tints the row cyan while a finger is down and returns it to
		// white on up, outside or cancel; returning false leaves the event to the click and
		// long-click listeners.
		chiledView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				int action = e.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					chiledView.setBackgroundColor(Color.parseColor("#00FFFF"));
					break;
				case MotionEvent.ACTION_UP:
					chiledView.setBackgroundColor(Color.WHITE);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					chiledView.setBackgroundColor(Color.WHITE);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					chiledView.setBackgroundColor(Color.parseColor("#00FFFF"));
					break;
				case MotionEvent.ACTION_POINTER_UP:
					chiledView.setBackgroundColor(Color.WHITE);
					break;
				case MotionEvent.ACTION_CANCEL:
					chiledView.setBackgroundColor(Color.WHITE);
					break;
				}
				return false;
			}

		});

		chiledView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {

				// Only entries with w equal to 1 get the friend popup. Both of its items start
				// WebActivity with the menu item's title, the id from the icon's content
				// description and the name from the row's first line.
				if (w.equals("1")) {
					PopupMenu popup = new PopupMenu(context, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.friend, popup.getMenu());

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							boolean value = true;
							switch (item.getItemId()) {
							case R.id.action_sc:
								ImageView photo = (ImageView) v
										.findViewById(R.id.icon);
								TextView firstLine = (TextView) v
										.findViewById(R.id.firstLine);
								Intent shoucang = new Intent(context,
										WebActivity.class);
								shoucang.putExtra("title", item.getTitle());
								shoucang.putExtra("id",
										photo.getContentDescription());
								shoucang.putExtra("name", firstLine.getText());
								context.startActivity(shoucang);

								break;
							case R.id.action_wt:
								ImageView photo2 = (ImageView) v
										.findViewById(R.id.icon);
								TextView firstLine2 = (TextView) v
										.findViewById(R.id.firstLine);
								Intent wentie = new Intent(context,
										WebActivity.class);
								wentie.putExtra("title", item.getTitle());
								wentie.putExtra("id", photo2.getContentDescription());
								wentie.putExtra("name", firstLine2.getText());
								context.startActivity(wentie);
								break;

							default:
								value = false;
							}
							return value;
						}

					});

					popup.show();

				}
				// The long press is reported as not consumed, so Android may still deliver the
				// ordinary click when the finger lifts.
				return false;
			}
		});

		return chiledView;
	}

	/**
	 * Holds one filtered group list and its matching child lists so that both travel together in
	 * FilterResults.values.
	 */
	private class MyListData {

		private List<? extends Map<String, ?>> groupData;
		private List<? extends List<? extends Map<String, ?>>> childData;

		public MyListData(
				ArrayList<HashMap<String, String>> group,
				ArrayList<ArrayList<HashMap<String, String>>> child) {
			this.setGroupData(group);
			this.setChildData(child);
		}

		public List<? extends Map<String, ?>> getGroupData() {
			return groupData;
		}

		public void setGroupData(List<? extends Map<String, ?>> groupData) {
			this.groupData = groupData;
		}

		public List<? extends List<? extends Map<String, ?>>> getChildData() {
			return childData;
		}

		public void setChildData(
				List<? extends List<? extends Map<String, ?>>> childData) {
			this.childData = childData;
		}
	}

	/**
	 * Creates the filter on first request and reuses the same instance afterwards.
	 */
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new MyFilter();
		}

		return mFilter;
	}

	private Filter mFilter;

	ArrayList<HashMap<String, String>> groupData;
	ArrayList<ArrayList<HashMap<String, String>>> childData;

	/**
	 * fstr remembers the last query that was applied, so repeating it returns no values and leaves
	 * the display unchanged.
	 */
	String fstr = "";

	@SuppressWarnings("unchecked")
	private class MyFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();

			// Returns an empty result, which publishResults ignores, when the text equals the
			// previous query or there are no child lists at all; for example, typing an twice in a
			// row filters only the first time.
			if (fstr.equals(constraint.toString()) || childData.size() == 0) {

				result.values = null;
				result.count = 0;

				return result;
			}

			fstr = constraint.toString();

			ArrayList<HashMap<String, String>> nGroupData = new ArrayList<HashMap<String, String>>();
			ArrayList<ArrayList<HashMap<String, String>>> nChildData = new ArrayList<ArrayList<HashMap<String, String>>>();

			// An empty query, once it differs from the previous one, restores every group and
			// child list in full.
			if (constraint == null || constraint.toString().length() == 0) {
				nGroupData.addAll(groupData);
				nChildData.addAll(childData);

			} else {

				// A group is kept only if at least one child's name or remark contains the text,
				// and it keeps just those children. With group A holding Ann and Bob and group B
				// holding Ben, the query n keeps A with Ann and B with Ben. Matching is case
				// sensitive.
				for (int i = 0; i < childData.size(); i++) {
					ArrayList<HashMap<String, String>> cdata = childData.get(i);
					ArrayList<HashMap<String, String>> xd = new ArrayList<HashMap<String, String>>();

					for (int j = 0; j < cdata.size(); j++) {
						HashMap<String, String> cmap = cdata.get(j);

						String name = cmap.get("name");
						String remark = cmap.get("remark");

						// the search text is matched literally
						String pattern = "^.*" + Pattern.quote(fstr) + ".*$";
						if (name.matches(pattern) || remark.matches(pattern)) {
							xd.add(cmap);
						}
					}

					if (xd.size() > 0) {
						nGroupData.add(groupData.get(i));
						nChildData.add(xd);
					}
				}
			}

			result.values = new MyListData(nGroupData, nChildData);
			// count is the number of surviving groups, and publishResults uses it to choose
			// between a change notice and invalidation.
			result.count = nChildData.size();

			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// A null value means the query was skipped, so the adapter keeps whatever it currently
			// shows.
			if (results.values != null) {
				MyListData list = (MyListData) results.values;

				// The narrowed lists replace the superclass's displayed data, while groupData and
				// childData here stay whole for the next query.
				mGroupData = list.getGroupData();
				mChildData = list.getChildData();
				
				if (results.count > 0) {
					notifyDataSetChanged();

				} else {
					notifyDataSetInvalidated();

				}

				// This is called after every applied result, whether or not any group survived.
				MainActivity.expandFriendList();
			}
		}
	}

	/**
	 * Group rows bind the title key and child rows bind name and remark, each key going to the
	 * view id at the same index.
	 */
	static final String[] groupFrom = { "title" };
	static final int[] groupTo = { R.id.topBorderTextView1 };
	static final String[] childFrom = { "name", "remark" };
	static final int[] childTo = { R.id.firstLine, R.id.secLine };

}

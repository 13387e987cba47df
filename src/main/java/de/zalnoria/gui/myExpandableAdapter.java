/*
 * Feeds an ExpandableListView from two parallel lists: one label per group and, per group, a list
 * of single-entry maps from a day name to "on" or "off". Rows are inflated only when the list
 * offers no recycled view and are otherwise rebound in place. Each time a group row is bound, its
 * TextView is also stored in the static grouptxt, so code outside the adapter always reaches the
 * group row bound most recently.
 */
package de.zalnoria.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.zalnoria.internetcom.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Day list of the time picker: each group shows the day summary, each child one day, whose map
 * holds one entry from the day name to "on" or "off".
 */
public class myExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Text view of the group last shown, so ProView can update the summary in place.
	 */
	public static TextView grouptxt;

	/**
	 * The lists are kept as passed, not copied, so the caller's later changes appear once the list
	 * view is refreshed.
	 */
	Context context;
	ArrayList<String> groups;
	/**
	 * childs must hold an entry for every index of groups, because getChildrenCount and
	 * getChildView look it up by group position without a check.
	 */
	ArrayList<ArrayList<HashMap<String, String>>> childs;

	public myExpandableAdapter(Context context, ArrayList<String> groups,
			ArrayList<ArrayList<HashMap<String, String>>> childs) {
		this.context = context;
		this.groups = groups;
		this.childs = childs;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childs.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childs.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves: group 2 has id 2, and child 0 has id 0 in every group.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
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
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.group_row, parent, false);
		// grouptxt is overwritten on each bind of any group row, so it only points to the latest
		// one.
		grouptxt = (TextView) convertView.findViewById(R.id.grouptxt);
		grouptxt.setText(groups.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.child_row, parent, false);
		HashMap<String, String> day = childs.get(groupPosition).get(childPosition);
		// The first key is taken as the day name, which holds because each map has one entry; an
		// empty map would throw NoSuchElementException. Any value other than "on", null included,
		// leaves the check box unchecked.
		String name = day.keySet().iterator().next();
		((TextView) convertView.findViewById(R.id.childtxt)).setText(name);
		((CheckBox) convertView.findViewById(R.id.check1)).setChecked("on".equals(day.get(name)));
		return convertView;
	}
}

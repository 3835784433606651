/*
 * Lists download file names with a check mark on rows whose positions are selected. Rows are
 * cached in a ViewHolder tag and colored once on inflate. On each bind they get their name and a
 * mark that is visible only when mSelectedPositions holds the position. Positions are added or
 * removed one at a time.
 */
package com.quarovel.murakumo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.Constants;
import com.quarovel.murakumo.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

public class RemoveDownloadAdapter extends ArrayAdapter<String> implements Constants {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * May hold a position more than once; contains stays true until every copy is removed.
	 */
	private List<Integer> mSelectedPositions;

	private static class ViewHolder {
		TextView downloadTitle;
		ImageView checkMark;
	}

	public RemoveDownloadAdapter(Context context, List<String> fileNames) {
		super(context, R.layout.list_remove_download, fileNames);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedPositions = new ArrayList<>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_remove_download, parent, false);
			vh = new ViewHolder();
			vh.downloadTitle = convertView.findViewById(R.id.download_title);
			vh.checkMark = convertView.findViewById(R.id.check_mark);
			// set text colors
			String mainTextColor = ColorDataManager.getColorData(getContext(), 9);
			vh.downloadTitle.setTextColor(Color.parseColor(mainTextColor));
			// set drawables
			vh.checkMark.setBackground(MyUtil.getColoredDrawable(mContext, R.drawable.ic_common_check_mark,
					8));
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		vh.downloadTitle.setText(getItem(position));
		// Set in both branches since a recycled row may still show the last position's mark.
		if (mSelectedPositions.contains(position)) {
			vh.checkMark.setVisibility(View.VISIBLE);
		} else {
			vh.checkMark.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public void addSelectedPosition(int position) {
		mSelectedPositions.add(position);
	}

	public void removeSelectedPosition(int position) {
		// The cast makes this List.remove(Object), removing the value instead of the element at
		// that index.
		mSelectedPositions.remove((Integer) position);
	}

	public List<Integer> getSelectedPositions() {
		// The returned list is the same one getView reads.
		return mSelectedPositions;
	}
}

/*
 * Binds bookmark titles to list rows and tracks which rows are checked. Each row's views are
 * cached in a ViewHolder kept as its tag; on every bind the title is written and the check mark is
 * shown only when the position is in mSelectedPositions, which callers edit through the add,
 * remove and clear methods.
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
import com.quarovel.murakumo.entity.BookmarkData;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.Constants;
import com.quarovel.murakumo.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<BookmarkData> implements Constants {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Row indexes currently checked; duplicates are kept, so a position added twice stays checked
	 * after one removal.
	 */
	private List<Integer> mSelectedPositions;

	private static class ViewHolder {
		TextView bookmarkTitle;
		ImageView checkMark;
	}

	public BookmarkAdapter(Context context, List<BookmarkData> bookmarkData) {
		super(context, R.layout.list_bookmark, bookmarkData);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedPositions = new ArrayList<>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Colors and the check drawable are the same for every row, so they are set only when a
		// row is first inflated; recycled rows keep them.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_bookmark, parent, false);
			vh = new ViewHolder();
			vh.bookmarkTitle = convertView.findViewById(R.id.bookmark_title);
			vh.checkMark = convertView.findViewById(R.id.check_mark);
			// set text colors
			String mainTextColor = ColorDataManager.getColorData(getContext(), 9);
			vh.bookmarkTitle.setTextColor(Color.parseColor(mainTextColor));
			// set drawables
			vh.checkMark.setBackground(MyUtil.getColoredDrawable(mContext, R.drawable.ic_common_check_mark,
					8));
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		BookmarkData bookmark = getItem(position);
		if (bookmark != null) {
			vh.bookmarkTitle.setText(bookmark.title);
		}
		// Both branches run because a recycled row may still show the previous position's mark.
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
		// The Integer cast selects List.remove(Object), so the stored value is removed rather than
		// the element at that index.
		mSelectedPositions.remove((Integer) position);
	}

	public void clearSelectedPosition() {
		mSelectedPositions.clear();
	}

	public List<Integer> getSelectedPositions() {
		return mSelectedPositions;
	}
}

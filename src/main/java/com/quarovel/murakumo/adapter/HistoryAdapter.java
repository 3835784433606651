/*
 * Shows each history entry's title in a list row, reusing rows through a ViewHolder kept as the
 * view's tag.
 */
package com.quarovel.murakumo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.entity.HistoryData;
import com.quarovel.murakumo.util.Constants;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<HistoryData> implements Constants {
	private LayoutInflater mInflater;

	private static class ViewHolder {
		TextView historyTitle;
	}

	public HistoryAdapter(Context context, List<HistoryData> historyData) {
		super(context, R.layout.list_history, historyData);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;

		// The text color is read and applied only when a row is inflated; recycled rows keep it,
		// so a later color change reaches only newly inflated rows.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_history, parent, false);
			vh = new ViewHolder();
			vh.historyTitle = convertView.findViewById(R.id.history_title);
			// set text colors
			String mainTextColor = ColorDataManager.getColorData(getContext(), 9);
			vh.historyTitle.setTextColor(Color.parseColor(mainTextColor));
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		HistoryData history = getItem(position);
		// A null item leaves a recycled row showing its previous title.
		if (history != null) {
			vh.historyTitle.setText(history.title);
		}
		return convertView;
	}
}

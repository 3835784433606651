/*
 * Renders a list of plain strings, one per row, with the text color from ColorDataManager applied
 * once per inflated row and rows reused through a ViewHolder.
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
import com.quarovel.murakumo.util.Constants;

import java.util.List;

public class ListDialogAdapter extends ArrayAdapter<String> implements Constants {
	private LayoutInflater mInflater;

	private static class ViewHolder {
		TextView entry;
	}

	public ListDialogAdapter(Context context, List<String> entries) {
		super(context, R.layout.list_dialog_entries, entries);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Only new rows are inflated and colored; a recycled row's holder comes back from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_dialog_entries, parent, false);
			vh = new ViewHolder();
			vh.entry = convertView.findViewById(R.id.entry);
			// set text colors
			String mainTextColor = ColorDataManager.getColorData(getContext(), 9);
			vh.entry.setTextColor(Color.parseColor(mainTextColor));
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Written on every bind because the reused row may still show another entry.
		vh.entry.setText(getItem(position));
		return convertView;
	}
}

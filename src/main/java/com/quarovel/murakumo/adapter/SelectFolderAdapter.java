/*
 * Shows files in a list with a type icon and name. Each row's views are cached in a ViewHolder
 * tag. On bind, the file's type from MyUtil.getFileType picks one of seven drawables, which is
 * passed through MyUtil.getColoredDrawable with argument 8, and the name is set. No selection
 * state or thumbnails are kept.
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

import java.io.File;
import java.util.List;

public class SelectFolderAdapter extends ArrayAdapter<File> implements Constants {
	private Context mContext;
	private LayoutInflater mInflater;

	private static class ViewHolder {
		ImageView fileImage;
		TextView fileName;
	}

	public SelectFolderAdapter(Context context, List<File> files) {
		super(context, R.layout.list_select_folder, files);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// The name color is applied only on inflate; reused rows keep it.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_select_folder, parent, false);
			vh = new ViewHolder();
			vh.fileImage = convertView.findViewById(R.id.file_image);
			vh.fileName = convertView.findViewById(R.id.file_name);
			// set text colors
			String mainTextColor = ColorDataManager.getColorData(mContext, 9);
			vh.fileName.setTextColor(Color.parseColor(mainTextColor));
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		File file = getItem(position);
		// A null item leaves the recycled row with its previous icon and name.
		if (file != null) {
			int fileType = MyUtil.getFileType(file);
			String fileName = file.getName();
			// set drawable
			int id = 0;
			// Type 1 gets the folder icon; any value outside 0 to 6 leaves id at 0, which is still
			// passed to getColoredDrawable.
			switch (fileType) {
				case 1:
					id = R.drawable.ic_file_type_folder;
					break;
				case 5:
					id = R.drawable.ic_file_type_document;
					break;
				case 6:
					id = R.drawable.ic_file_type_archive;
					break;
				case 2:
					id = R.drawable.ic_file_type_video;
					break;
				case 4:
					id = R.drawable.ic_file_type_image;
					break;
				case 3:
					id = R.drawable.ic_file_type_music;
					break;
				case 0:
					id = R.drawable.ic_file_type_unknown;
					break;
			}
			vh.fileImage.setBackground(MyUtil.getColoredDrawable(mContext, id, 8));
			vh.fileName.setText(fileName);
		}
		return convertView;
	}
}

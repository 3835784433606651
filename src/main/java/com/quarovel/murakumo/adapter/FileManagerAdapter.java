/*
 * Lists files with a type icon, name, size or entry count, modification time and a check mark for
 * selected rows. getView builds or reuses a row through a ViewHolder and fills it from the File at
 * that position. For types 2 and 4, when the thumbnail preference is on, it starts a
 * ThumbnailHandler on a new thread. That thread looks the file up in MediaStore and posts back to
 * the UI thread, which replaces the icon only if the holder still points at the same file.
 * Selection is a list of positions edited by the add, remove and clear methods.
 */
package com.quarovel.murakumo.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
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
import java.util.ArrayList;
import java.util.List;

public class FileManagerAdapter extends ArrayAdapter<File> implements Constants {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Integer> mSelectedPositions;

	private static class ViewHolder {
		ImageView fileImage;
		TextView fileName;
		TextView fileSize;
		TextView fileLastModified;
		ImageView checkMark;
		/**
		 * File last bound to this row; the thumbnail callback compares against it by reference to
		 * skip rows reused for another file.
		 */
		File file;
	}

	public FileManagerAdapter(Context context, List<File> fileInfo) {
		super(context, R.layout.list_file_manager, fileInfo);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedPositions = new ArrayList<>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_file_manager, parent, false);
			vh = new ViewHolder();
			vh.fileImage = convertView.findViewById(R.id.file_image);
			vh.fileName = convertView.findViewById(R.id.file_name);
			vh.fileSize = convertView.findViewById(R.id.file_size);
			vh.fileLastModified = convertView.findViewById(R.id.file_last_modified);
			vh.checkMark = convertView.findViewById(R.id.check_mark);
			// set text colors
			String mainTextColor = ColorDataManager.getColorData(mContext, 9);
			String subTextColor = ColorDataManager.getColorData(mContext, 10);
			vh.fileName.setTextColor(Color.parseColor(mainTextColor));
			vh.fileSize.setTextColor(Color.parseColor(subTextColor));
			vh.fileLastModified.setTextColor(Color.parseColor(subTextColor));
			// set drawables
			vh.checkMark.setBackground(MyUtil.getColoredDrawable(mContext, R.drawable.ic_common_check_mark,
					8));
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		File file = getItem(position);
		if (file != null) {
			// determine file type
			int fileType = MyUtil.getFileType(file);

			String fileName = file.getName();
			String fileSize;
			// Type 1 is shown with the folder icon and sized by its entry count: a folder listing
			// three names reads "3 " plus the item string, and a null listing reads "0 " plus it.
			if (fileType == 1) {
				if (file.list() == null) {
					fileSize = "0 " + mContext.getString(R.string.item);
				} else {
					fileSize = file.list().length + " " + mContext.getString(R.string.item);
				}
			} else {
				fileSize = MyUtil.getFileSize(file.length());
			}
			String fileLastModified = (String) DateFormat.format("yyyy/MM/dd HH:mm", file.lastModified());
			// set drawable
			int id = 0;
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
			// display thumbnail image
			vh.file = file;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			// The preference defaults to true, so thumbnails load when it was never set.
			if (preferences.getBoolean("key_show_thumbnails", true)
					&& (fileType == 2 || fileType == 4)) {
				new Thread(new ThumbnailHandler(mContext, file, vh)).start();
			}
			// set texts
			vh.fileName.setText(fileName);
			vh.fileSize.setText(fileSize);
			vh.fileLastModified.setText(fileLastModified);
			if (mSelectedPositions.contains(position)) {
				vh.checkMark.setVisibility(View.VISIBLE);
			} else {
				vh.checkMark.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * Built through Handler's no-argument constructor inside getView, so it binds to the UI
	 * thread's Looper and handleMessage runs there while run() executes on the worker thread.
	 */
	private static class ThumbnailHandler extends Handler implements Runnable {
		private Context mContext;
		private File mFile;
		private ViewHolder mViewHolder;
		private Bitmap mBitmap;

		private ThumbnailHandler(Context context, File file, ViewHolder vh) {
			mContext = context;
			mFile = file;
			mViewHolder = vh;
		}

		// -- Handler -- //
		@Override
		public void handleMessage(Message msg) {
			// run() writes mBitmap before sending the message. getThumbnail may return null, and
			// then the type icon stays. A row rebound to another file meanwhile keeps its own.
			if (msg.what == 0 && mBitmap != null && mViewHolder.file == mFile) {
				BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), mBitmap);
				mViewHolder.fileImage.setBackground(drawable);
			}
		}

		// -- Runnable -- //
		@Override
		public void run() {
			// The type is read again to pick the matching MediaStore table; only types 2 and 4
			// have a branch.
			int fileType = MyUtil.getFileType(mFile);
			if (fileType == 2) {
				ContentResolver contentResolver = mContext.getContentResolver();
				// Finds the media row whose stored path equals this file's path; only its _ID is
				// needed to fetch the thumbnail.
				Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Video.VideoColumns._ID},
						MediaStore.Video.VideoColumns.DATA + " = ?", new String[]{mFile.getPath()}, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						long videoID = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
						mBitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, videoID,
								MediaStore.Video.Thumbnails.MINI_KIND, null);
						sendEmptyMessage(0);
					} else {
						MyUtil.insertThumbnail(mContext, mFile);
					}
					// Closed on both branches, after the ID has been read or the fallback has run.
					cursor.close();
				}
			} else if (fileType == 4) {
				ContentResolver contentResolver = mContext.getContentResolver();
				// Same lookup as for video, against the images table and its thumbnails.
				Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Images.ImageColumns._ID},
						MediaStore.Images.ImageColumns.DATA + " = ?", new String[]{mFile.getPath()}, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						long imageID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
						mBitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageID,
								MediaStore.Images.Thumbnails.MINI_KIND, null);
						sendEmptyMessage(0);
					} else {
						MyUtil.insertThumbnail(mContext, mFile);
					}
					cursor.close();
				}
			}
		}
	}

	public void addSelectedPosition(int position) {
		mSelectedPositions.add(position);
	}

	public void removeSelectedPosition(int position) {
		// The Integer cast selects List.remove(Object), so the stored value is removed, not the
		// element at that index; only its first occurrence goes.
		mSelectedPositions.remove((Integer) position);
	}

	public void clearSelectedPosition() {
		mSelectedPositions.clear();
	}

	public List<Integer> getSelectedPositions() {
		// Returns the adapter's own list, so changes made through it show on the next bind.
		return mSelectedPositions;
	}
}

/*
 * Lists the .jpg and .jpeg files of a folder, sorted by name, and shows them in a grid of 100 dp
 * tall, center-cropped thumbnails. getView decodes each one downsampled; when nothing matches, the
 * grid shows its empty view.
 */
package com.p2p.viewcam;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Image playback: the JPEG snapshots of the folder in extra "path" as a grid, or txtNoPhotos. */
public class PhotoThumbnailsActivity extends Activity {
	public List<String> mPhotos = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_thumbnails);
		// The "path" extra must be set; listFiles returns null for a missing or unreadable folder,
		// which leaves the list empty.
		File[] files = new File(getIntent().getStringExtra("path")).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				// The name is lowercased first, so IMG.JPG also matches.
				String name = f.getName().toLowerCase();
				if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg")))
					mPhotos.add(f.getAbsolutePath());
			}
		}
		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setEmptyView(findViewById(R.id.txtNoPhotos));
		grid.setAdapter(new ThumbnailAdapter());
	}

	public class ThumbnailAdapter extends BaseAdapter {
		public int getCount() {
			return mPhotos.size();
		}

		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = new ImageView(PhotoThumbnailsActivity.this);
				// 100 dp converted to pixels for this screen.
				int size = (int) (100 * getResources().getDisplayMetrics().density);
				image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image size, without allocating any pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPhotos.get(position), opts);
			// Aims at about 160 pixels of width: a 1920-wide photo gives 12, and the max raises
			// any quotient of 0 to 1.
			opts.inSampleSize = Math.max(1, opts.outWidth / 160);
			opts.inJustDecodeBounds = false;
			image.setImageBitmap(BitmapFactory.decodeFile(mPhotos.get(position), opts));
			return image;
		}
	}
}

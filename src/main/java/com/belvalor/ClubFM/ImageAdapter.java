package com.belvalor.ClubFM;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Feeds the gallery. Callers replace mImageIds before use; the default holds one drawable.
 */
public class ImageAdapter extends BaseAdapter {

	int mGalleryItemBackground;
	private Context mContext;
	/**
	 * Side length in pixels by distance from the selection: 0→120, 1→90, 2→60, 3→30, further→0.
	 */
	private int[] myScale = { 120, 90, 60, 30, 0};

	public int[] mImageIds = { R.drawable.c_0 };

	public ImageAdapter(Context c) {
		mContext = c;

		/* Retrieve the gallery item background from the styled attributes */
		TypedArray a = c.obtainStyledAttributes( R.styleable.Gallery1);
		mGalleryItemBackground = a.getResourceId(
				R.styleable.Gallery1_android_galleryItemBackground, 0);
		a.recycle();
	}

	/**
	 * 	 Simple method that returns the number of images we have
	 */
	public int getCount() {
		return mImageIds.length;
	}

	public Object getItem(int position) {
		return position;
	}

	/**
	 * Calculate the scale of an ImageView based on how far it is away from the
	 * offset value.
	 */
	public float getScale(int offset) {
		// Halves per step: offset 0→1, ±1→0.5, ±2→0.25.
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}

	public int getMyScale(int offset) {
		int myReturn = 0;

		switch (offset) {
		case 0:
			myReturn = myScale[0];
			break;
		case -1:
		case 1:
			myReturn = myScale[1];
			break;
		case -2:
		case 2:
			myReturn = myScale[2];
			break;
		case 3:
		case -3:
			myReturn = myScale[3];
			break;
		default:
			myReturn = myScale[4];
		}
		return myReturn ;
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the ImageView to be displayed, sized by its distance from the selected item.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent must be a Gallery, or the cast fails.
		int selectedIndex = ((Gallery) parent).getSelectedItemPosition();
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
		} else {
			imageView = (ImageView) convertView;
		}

		imageView.setImageResource(mImageIds[position]);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Example: selection 5, position 7 gives offset 2, so 60×60.
		int scale = getMyScale(position - selectedIndex);
		imageView.setLayoutParams(new Gallery.LayoutParams(scale, scale));
		imageView.setBackgroundResource(mGalleryItemBackground);
		
		return imageView;
	}
}

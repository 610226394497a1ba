/*
 * Holds one row's text and icon, set once by the constructor and returned unchanged by the
 * getters.
 */
package com.belvalor.ClubFM;

import android.graphics.drawable.Drawable;

/**
 * One list row: a name and the icon shown before it.
 */
public class IconifiedText {
	private String mText;
	private Drawable mIcon;

	public IconifiedText(String text, Drawable bullet) {
		mText = text;
		mIcon = bullet;
	}

	public String getText() {
		return mText;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}

/*
 * Builds a horizontal row holding an icon and centered blue text, both taken from an
 * IconifiedText. The bigSpace flag gives larger paddings and fixes the text height at 50. setText
 * and setIcon let an existing row show new content without rebuilding it.
 */
package com.belvalor.ClubFM;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconifiedTextView extends LinearLayout {
	private ImageView mIcon;
	private TextView mText;
	
	public IconifiedTextView(Context context, IconifiedText aIconifiedText, boolean bigSpace) { 
		super(context);
		this.setOrientation(HORIZONTAL);		
		
		mIcon = new ImageView(context);   
		mIcon.setImageDrawable(aIconifiedText.getIcon());  	
		
		// Top and bottom padding is 12/8 normally and 22/18 with bigSpace, which lowers the icon
		// in taller rows.
		if (!bigSpace) mIcon.setPadding(5, 12, 5, 8);
		else mIcon.setPadding(5, 22, 5, 18);
		
		addView(mIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,        
				                                     LayoutParams.WRAP_CONTENT));
		
		mText = new TextView(context);
		mText.setText(aIconifiedText.getText());
		mText.setGravity(Gravity.CENTER);
		mText.setTextColor(Color.BLUE);
		
		if (!bigSpace) mText.setPadding(0, 10, 5, 0);
		else mText.setPadding(0, 20, 5, 0);
		
		// With bigSpace the text view has a fixed height of 50 pixels, so rows keep an even
		// height.
		if (!bigSpace) addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT));
		else  addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  50));
	} 
	
	public void setText(String words) {       
		mText.setText(words); 
	}  
	
	public void setIcon(Drawable icon) {
		mIcon.setImageDrawable(icon); 
	}
}

/*
 * Image button showing one drawable over a transparent background. Each AddImage call replaces the
 * image and ignores the time, so the last image added is the one shown. Start and Stop do nothing.
 */
package com.garbevel.android.buttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class AndroidButtonStatic extends AndroidButton{

	public AndroidButtonStatic(Context context, View.OnClickListener onListener){
		
		ImageButton button = new ImageButton(context);
		button.setScaleType(ImageView.ScaleType.FIT_END);
		button.setPadding(0, 0, 0, 0);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(onListener);
		
		this.view = button;
	}
	
	public void AddImage(Drawable image, int time){
		ImageButton button = (ImageButton)view;
		button.setImageDrawable(image);
	}
	
	public void Start(){}
	public void Stop(){}


}

/*
 * Image button whose frames play as a looping AnimationDrawable set as its background. AddImage
 * appends frames to that background. The first call also sets a transparent bitmap of that frame's
 * intrinsic size as the foreground image, so the button takes that size. Start and Stop rely on
 * the background still being that AnimationDrawable.
 */
package com.garbevel.android.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class AndroidButtonAnimated extends AndroidButton{
	
	/**
	 * Stays true until the first AddImage call, so the placeholder bitmap is created only once.
	 */
	private boolean firstimage;
	
	public AndroidButtonAnimated(Context context, View.OnClickListener onListener){
		
		ImageButton button = new ImageButton(context);
		AnimationDrawable anim = new AnimationDrawable();
		anim.setOneShot(false);
		button.setScaleType(ImageView.ScaleType.FIT_END);
		button.setAdjustViewBounds(true);
		button.setPadding(0, 0, 0, 0);
		button.setOnClickListener(onListener);
		button.setBackgroundDrawable(anim);
		
		this.view = button;
		firstimage = true;
	}
	
	public void AddImage(Drawable image, int time){
		ImageButton button = (ImageButton)view;
		// The first image needs a positive intrinsic width and height, since Bitmap.createBitmap
		// rejects sizes of zero or less.
		if(firstimage) {
			// transparent placeholder so the button takes the size of the frames
			Bitmap b = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(),
		                    Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.TRANSPARENT);
			button.setImageBitmap(b);
			firstimage = false;
		}
		AnimationDrawable anim = (AnimationDrawable)button.getBackground();
		anim.addFrame(image, time);
	}
	
	public void Start(){
		AnimationDrawable anim = (AnimationDrawable) ((ImageButton)view).getBackground();
		anim.start();
	}
	public void Stop(){
		AnimationDrawable anim = (AnimationDrawable) ((ImageButton)view).getBackground();
		anim.stop();
	}

}

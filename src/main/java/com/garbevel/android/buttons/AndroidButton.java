/*
 * Base for image buttons that wrap a View created by subclasses. Hide makes the view invisible
 * rather than gone, so it keeps its layout space. GenerateAnimation builds a looping
 * AnimationDrawable that splits a total duration across frame states by their repeat counts.
 */
package com.garbevel.android.buttons;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

public abstract class AndroidButton {
	
	public View view;
	
	abstract public void AddImage(Drawable image, int time);
	
	abstract public void Start();
	abstract public void Stop();
	
	public void Show(){
		view.setVisibility(View.VISIBLE);
	}
	
	public void Hide(){
		view.setVisibility(View.INVISIBLE);
	}
	
	class ButtonState{
		ButtonState(Drawable image, int repeating){
			this.picture = image;
			this.repeat = repeating;
		}
		
		Drawable picture;
		int repeat;
		
		
	}
	static AnimationDrawable GenerateAnimation(List<ButtonState> pictures , int duration) {
		int countPicture = 0;
        for(ButtonState state : pictures)
        	countPicture += state.repeat;
		// An empty list, or all-zero repeats, leaves countPicture at zero, and the division throws
		// ArithmeticException. Trace for duration 100 with repeats 1, 1, 1: average is 33, addTime
		// is 1 and acc starts at 1. The frames get 33, 34 and 33, which sum to 100.
		int  average = duration / countPicture;
		int addTime = duration % countPicture;

		// spread the remainder of the duration evenly over the frames, with rounding
		int acc = countPicture / 2;
		AnimationDrawable anim = new AnimationDrawable();
		for(ButtonState state : pictures){
			acc += addTime * state.repeat;
			anim.addFrame(
					state.picture,
					average * state.repeat + (acc / countPicture)
					);
			acc %= countPicture;
		}
		anim.setOneShot(false);
		return anim;
	}
	
}

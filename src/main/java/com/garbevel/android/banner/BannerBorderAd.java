/*
 * Pairs a web banner with an image border placed at the given position, with the banner set inside
 * the border at a fixed offset. Show, Hide and SetVisible each forward first to the banner and
 * then to the inner border helper. That helper repeats BannerAd's attach-or-move logic for an
 * ImageView.
 */
package com.garbevel.android.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public final class BannerBorderAd extends BannerAd{
	BorderAd border;
	
	int banOffsetX, banOffsetY;
	
	public BannerBorderAd(int borderX, int borderY, int banOffsetX, int banOffsetY, 
			int sizeX, int sizeY, int resId,
			WebViewClient AdClient, View.OnTouchListener onListener, Context context){
		super(sizeX, sizeY, AdClient, onListener, context);
		this.border = new BorderAd(borderX, borderY, resId, context);
		
		this.banOffsetX = banOffsetX;
		this.banOffsetY = banOffsetY;
	}

	public void Show(int posX, int posY, RelativeLayout layout) {
		// Only the banner is shifted. For example, posX 10 with banOffsetX 4 puts the banner's
		// left edge at 14, while the border stays at 10. When both are newly attached, the border
		// is added after the banner, so it is drawn over it.
		super.Show(posX + banOffsetX, posY + banOffsetY, layout);
		border.Show(posX, posY, layout);
	}
	
	public void Hide(){
		super.Hide();
		border.Hide();
	}
	
	public void SetVisible(int visibility) {
		super.SetVisible(visibility);
		border.SetVisible(visibility);
	}
	
	class BorderAd{
		ImageView border;
		RelativeLayout.LayoutParams borderParams;
		
		public BorderAd(int sizeX, int sizeY, int resId,Context context){
			border = new ImageView(context);
			border.setImageResource(resId);
			// FIT_XY stretches the image to the full border size, whatever its aspect ratio.
			border.setScaleType(ImageView.ScaleType.FIT_XY);
			
			borderParams = new RelativeLayout.LayoutParams(sizeX, sizeY);
		}
		
		public void Show(int posX, int posY, RelativeLayout layout){
			borderParams.leftMargin = posX;
			borderParams.topMargin = posY;
			if (border.getParent() != null) 
				border.setLayoutParams(borderParams);
			else 
				if (borderParams.width!=0 && borderParams.height!=0)
					layout.addView(border, borderParams);
		}
		
		public void Hide(){
			ViewGroup container = (ViewGroup) border.getParent();
			if (container != null) container.removeView(border);
		}
		
		public void SetVisible(int visibility) {
			border.setVisibility(visibility);
		}

	}

}

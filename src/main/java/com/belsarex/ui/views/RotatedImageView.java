/*
 * An ImageView that draws only a BitmapDrawable with a bitmap, shrunk to 85% and tilted 3 degrees,
 * and draws nothing otherwise because super.onDraw is not called.
 */
package com.belsarex.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotatedImageView extends ImageView
{
    public RotatedImageView(Context c, AttributeSet attrs) {
    	super(c, attrs);
    }
	@Override
	protected void onDraw(Canvas canvas) {

		Drawable d= getDrawable();
		
		if(d != null && d instanceof BitmapDrawable ) {
			// only bitmaps are drawn, scaled down and slightly rotated
		
			BitmapDrawable bitmapDrawable = (BitmapDrawable)d;
			
			if (bitmapDrawable.getBitmap() != null) {
				Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
				int paddingLeft= getPaddingLeft() ;
				int paddingTop= getPaddingTop() ;

				// save and restore keep the scale, rotation and shifts from leaking into later
				// drawing on this canvas.
				canvas.save();
				canvas.scale(.85f,.85f);
				 canvas.rotate(3f,0f,0f);
				 
				 // Translating after scale and rotate scales the padding too: 10 px of left
				 // padding moves the bitmap 8.5 px along the tilted axis.
				 if (paddingLeft !=0) canvas.translate(paddingLeft,0);
				 if (paddingTop !=0) canvas.translate(0,paddingTop);
				 
				canvas.drawBitmap(bitmapDrawable.getBitmap(), 0, 0, drawPaint);
				 canvas.restore();
			}
		}
	}


}

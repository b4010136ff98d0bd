/*
 * Draws one flippable card by scaling a bitmap to the view bounds. onDraw picks the front, the
 * cover or one of their mirrored copies from the open flag and the angle of a running
 * ZRotateAnimation. The cover and its mirror are decoded once into statics that every card shares,
 * while each card decodes its own front. toggle swaps every bitmap with its mirror and flips the
 * open flag, so the caller runs it once per finished flip.
 */
package com.cynovik.treasurehunt.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.cynovik.treasurehunt.R;

public class MemoryCardView extends View{
	private static final String TAG = "MemoryCardView";
	
	private boolean isOpened = false;
	private Bitmap mForeground = null;	//front image of this card
	private Bitmap mForeground2 = null;	
	private Bitmap mBackground = null;	//back image of this card
	private Bitmap mBackground2 = null;
	private boolean isAnimating = false;
	private static Bitmap BACKGROUND = null;
	private static Bitmap BACKGROUND2 = null;
	/**
	 * Built from the size of the first bitmap mirrored, then reused for every later one.
	 */
	private static Matrix matrix = null;
	public MemoryCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (BACKGROUND == null) {			
			BACKGROUND = BitmapFactory.decodeResource(getResources(), R.drawable.card_cover);
			BACKGROUND2 = createMirroredBitmap(BACKGROUND);
		}
		mBackground = BACKGROUND;
		mBackground2 = BACKGROUND2;
		
	}
	
	private Bitmap createMirroredBitmap(Bitmap bitmap) {
		if (matrix == null) {
			matrix = new Matrix();
		    Camera c = new Camera(); 
		    c.rotateY(180); 
		    c.getMatrix(matrix);    
		    // The translations move the flip axis to the bitmap's center: for a 200 by 300 bitmap
		    // the camera's Y rotation pivots on x = 100, y = 150.
		    matrix.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); 
		    matrix.postTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		 }
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false); 
	}
	
	public MemoryCardView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	public MemoryCardView(Context context) {
		this(context,null);
	}
	
	public void setForeground(int resId) {
		setForeground(BitmapFactory.decodeResource(getResources(), resId));
	}
	
	public void setForeground(Bitmap bitmap) {		
		mForeground = bitmap;
		mForeground2 = createMirroredBitmap(mForeground);
	}
	
	/**
	 * Two toggles restore every field; after one, an open card at rest draws mForeground, which
	 * now holds the mirrored front.
	 */
	public void toggle() {
		isOpened = !isOpened;
		Bitmap tm = mForeground;
		mForeground = mForeground2;
		mForeground2 = tm;
		
		tm = mBackground;
		mBackground = mBackground2;
		mBackground2 = tm;
		
	}
	
	public boolean isOpened() {
		return isOpened;
	}
	
	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		isAnimating = true;
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Animation anim = getAnimation();
		Bitmap bitmap = null;
		// Angles are folded into 0 to 180, so 200 degrees acts as 20, and from 90 on the
		// second-half bitmaps are drawn; a closed card at 120 degrees draws mForeground2.
		if (null != anim && !anim.hasEnded()) {
			if (anim instanceof ZRotateAnimation) {
				float degree = ((ZRotateAnimation)anim).getDegree();
				
				if (degree >= 180.0f) {
					degree -= 180.0f;
				}
				if (isOpened) {					
					if (degree >= 90.0f) {
						bitmap = mBackground2;						
					} else {
						bitmap = mForeground;
					}
				} else {
					if (degree >= 90.0f) {
						bitmap = mForeground2;
					} else {												
						bitmap = mBackground;
					}
				}
			}
		} else {
			// isAnimating, set in onAnimationStart, marks the first draw after the animation has
			// ended or been removed. That frame picks the mirror slot above API 10 and the plain
			// slot on older releases, then clears the flag.
			if (isAnimating) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					if (isOpened) {
						bitmap = mBackground2;
					} else {
						bitmap = mForeground2;
					}
				} else {
					if (isOpened) {
						bitmap = mForeground;
					} else {
						bitmap = mBackground;
					}
				}
				isAnimating = false;
			} else {
				if (isOpened) {
					bitmap = mForeground;
				} else {
					bitmap = mBackground;
				}
			}
		}
		drawBitmap(canvas,bitmap);
	}
	
	private void drawBitmap(Canvas canvas, Bitmap bitmap) {
		Rect ori = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect dst = new Rect(0,0,getRight()-getLeft(),getBottom()-getTop());
		canvas.drawBitmap(bitmap, ori, dst, new Paint());
	}
	
	

}

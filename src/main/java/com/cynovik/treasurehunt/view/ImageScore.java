package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.cynovik.treasurehunt.R;

/**
 * The class wrap the drawable to show points with images
 * 
 */
public class ImageScore extends Drawable {
	
	private Bitmap mCoin = null;
	private int mScore = 0;
	private int mOffset = 0;
	private Paint mPaint = new Paint();
	
	public ImageScore(Context context, int score) {
		mCoin = BitmapFactory.decodeResource(context.getResources(), R.drawable.coin_reward);
		mOffset = context.getResources().getDimensionPixelOffset(R.dimen.coin_offset);
		mScore = score;
		// A score of zero or less gives empty bounds.
		if (mScore > 0) {
			setBounds(0, 0, mCoin.getWidth() * mScore - mOffset * (mScore - 1), mCoin.getHeight());
		} else {
			setBounds(0, 0, 0, 0);
		}
	}
	
	@Override
	public int getIntrinsicWidth() {
		return mCoin.getWidth() * mScore - mOffset * (mScore - 1);
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mCoin.getHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		int myOffset = 0;
		// Each coin overlaps the previous one by mOffset pixels, starting at the left edge; coins 30
		// wide with an offset of 10 and a score of 3 are put at x 0, 20 and 40.
		for (int i = 0; i < mScore; i++) {
			canvas.drawBitmap(mCoin, myOffset, 0, mPaint);
			myOffset += mCoin.getWidth() - mOffset;
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

}

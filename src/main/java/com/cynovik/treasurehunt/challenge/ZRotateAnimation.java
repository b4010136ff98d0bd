package com.cynovik.treasurehunt.challenge;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view 180 degrees about its vertical axis through its centre. Each run goes on from the
 * angle the last one ended at (0 to 180, then 180 to 360), and the end angle stays applied.
 */
public class ZRotateAnimation extends Animation {
	private static final long DURATION = 500;

	private final Camera mCamera = new Camera();
	private float mCenterX;
	private float mCenterY;
	private float mFromDegree = 0;
	private float mDegree = 0;
	private Object mTag;

	public ZRotateAnimation() {
		setDuration(DURATION);
		setFillAfter(true);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCenterX = width / 2f;
		mCenterY = height / 2f;
	}

	@Override
	public void reset() {
		super.reset();
		mFromDegree = mDegree % 360;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		mDegree = mFromDegree + 180 * interpolatedTime;
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(mDegree);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}

	public float getDegree() {
		return mDegree;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}
}

/*
 * RadioButton subclass that only forwards its three constructors and its drawing to RadioButton,
 * so it looks and acts like a plain RadioButton.
 */
package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class TextRadioButton extends RadioButton {

	public TextRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextRadioButton(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}

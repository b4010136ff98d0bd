/*
 * Builds a stamp wallet screen at runtime: a scaled wallet image is added under the title, then
 * each of the eight regions gets a stamp image at a fixed offset from the wallet's top-left
 * corner, with its name label beneath it. Sizes and offsets are written in 320-wide design units
 * and multiplied by the scale factor that addBackground returns. addBackground must therefore run
 * before any addStamp call, because the stamps also anchor to the wallet's view id.
 */
package com.cynovik.turfhunt.west;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.cynovik.library.util.ScaleFactory;
import com.cynovik.treasurehunt.TreasureHuntApp;

public class StampActivity extends Activity {
	private static final String	TAG			= "StampActivity";

	private Typeface			mTypeface;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(R.drawable.bg_custom_welcome);
		setContentView(R.layout.stamp);

		mTypeface = ((TreasureHuntApp) getApplication()).getTypeFaceShag();

		((TextView) findViewById(R.id.stamp_title)).setTypeface(mTypeface);

		final RelativeLayout rlStamp = (RelativeLayout) findViewById(R.id.stamp_main);

		final float scaleFactor = addBackground(rlStamp);

		// Coordinates are design units from the wallet's top-left corner; with scale 1.5, region 0
		// lands at 94 by 85 pixels (63*1.5=94.5 and 57*1.5=85.5, both truncated).
		addStamp(0, scaleFactor, rlStamp, 63, 57);
		addStamp(1, scaleFactor, rlStamp, 142, 57);
		addStamp(2, scaleFactor, rlStamp, 42, 155);
		addStamp(3, scaleFactor, rlStamp, 115, 191);
		addStamp(4, scaleFactor, rlStamp, 191, 155);
		addStamp(5, scaleFactor, rlStamp, 42, 266);
		addStamp(6, scaleFactor, rlStamp, 115, 300);
		addStamp(7, scaleFactor, rlStamp, 191, 266);
	}

	private float addBackground(final RelativeLayout rlStamp) {
		// screen width 320 object width 300 ratio 0.9375
		// object width will be object width * (screen width / 320)
		final float scaleFactor = ScaleFactory.getScale(this);

		final ImageView img = new ImageView(this);
		img.setId(R.id.bg_stamp);
		img.setImageResource(R.drawable.wallet_open);
		img.setScaleType(ScaleType.FIT_XY);
		// The wallet is 300 by 465 design units; at scale 1.5 that gives 450 by 697 pixels, since
		// the int cast truncates 697.5.
		final LayoutParams params = new RelativeLayout.LayoutParams((int) (300 * scaleFactor),
				(int) (465 * scaleFactor));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.stamp_title);
		rlStamp.addView(img, params);
		return scaleFactor;
	}

	private void addStamp(final int regionIndex, final float scaleFactor,
			final RelativeLayout rlStamp, final float x, final float y) {
		final ImageView imv = new ImageView(this);
		// The stamp reuses the region's own resource id so that the label below can anchor to it,
		// which means the ids must be unique within this layout.
		imv.setId(Regions.REGIONS[regionIndex].id);
		imv.setImageResource(Regions.REGIONS[regionIndex].logoRes);
		imv.setScaleType(ScaleType.FIT_XY);
		imv.setTag(regionIndex);
		// Played regions draw fully opaque; unplayed ones draw at 63 out of 255, roughly a quarter
		// opacity.
		imv.setAlpha(Regions.REGIONS[regionIndex].isPlayed ? 255 : 63);

		LayoutParams param = new RelativeLayout.LayoutParams((int) (65 * scaleFactor),
				(int) (65 * scaleFactor));
		// Both alignments pin the stamp to the wallet's top-left corner, so the margins act as
		// offsets from that corner and not from the layout.
		param.addRule(RelativeLayout.ALIGN_TOP, R.id.bg_stamp);
		param.addRule(RelativeLayout.ALIGN_LEFT, R.id.bg_stamp);
		param.leftMargin = (int) (x * scaleFactor);
		param.topMargin = (int) (y * scaleFactor);
		rlStamp.addView(imv, param);

		final TextView txt = new TextView(this);
		txt.setText(Regions.REGIONS[regionIndex].nameRes);
		txt.setTextSize(12);
		txt.setTypeface(mTypeface);
		txt.setTextColor(Color.BLACK);
		txt.setGravity(Gravity.CENTER);

		param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Aligning both edges to the stamp makes the label exactly as wide as the stamp, and
		// centered gravity places the name in the middle under it.
		param.addRule(RelativeLayout.ALIGN_LEFT, Regions.REGIONS[regionIndex].id);
		param.addRule(RelativeLayout.ALIGN_RIGHT, Regions.REGIONS[regionIndex].id);
		param.addRule(RelativeLayout.BELOW, Regions.REGIONS[regionIndex].id);

		rlStamp.addView(txt, param);
	}

}

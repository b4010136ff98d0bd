package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cynovik.treasurehunt.R;

/**
 * In fullscreen the view takes the base drawable's intrinsic size; otherwise it follows the
 * parent's measure specs.
 */
public class CompassView extends View {
    
    /** fullscreen view */
    private boolean mFullscreen = false;
    
    /** degree to draw view */
    private float mDegree = 0f;
    
    // resource to draw view
    private Drawable mArrow = getResources().getDrawable(com.cynovik.treasurehunt.R.drawable.compass_arrow);
    private Drawable mBase = getResources().getDrawable(com.cynovik.treasurehunt.R.drawable.compass_base);
    private Drawable mDials = getResources().getDrawable(com.cynovik.treasurehunt.R.drawable.compass_dials);
    
    
    public CompassView(Context context) {
	this(context, null);
    }
    
    public CompassView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }
    
    public CompassView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	if (mFullscreen) {
	    // using intrinsic width and height of base to draw the image
	    setMeasuredDimension(mBase.getIntrinsicWidth(), mBase.getIntrinsicHeight());
	} else {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    }
    
    /**
     * Set degree to draw compass
     * 
     * @param degree
     */
    public void setDegree(float degree) {
	// set the degree
	this.mDegree = degree;
	// redraw
	invalidate();
    }
    
    /**
     * Fullscreen will be set if true, otherwise small screen will be set
     * 
     * @param bFullscreen
     * 		:	full screen layout is set if true, otherwise small screen is set
     */
    public void setToFullScreen(boolean bFullscreen) {
	// relayout takes the target mode as a parameter, so the flag can be flipped after it.
	if (this.mFullscreen != bFullscreen) {
	    relayout(bFullscreen);
	    this.mFullscreen = bFullscreen;
	}
    }
    
    /**
     * Toggle full screen to small screen or vice versa
     */
    public void toggleFullscreen() {
	this.relayout(!this.mFullscreen);
	this.mFullscreen = !this.mFullscreen;
    }
    
    /**
     * Layout the compass view based on full screen or small screen
     * 
     * @param bFullscreen
     * 		: 	full screen layout is set if true, otherwise small screen is set
     */
    private void relayout(boolean bFullscreen) {
	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	
	if (bFullscreen) {
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	} else {
	    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    params.addRule(RelativeLayout.LEFT_OF, R.id.team_score);
	    params.addRule(RelativeLayout.ALIGN_TOP, R.id.team_score);
	    // A 10 dp right margin converted to pixels, for example 20 px at density 2.0.
	    params.rightMargin = (int) (10 * getResources().getDisplayMetrics().density);
	}
	
	setLayoutParams(params);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	super.onSizeChanged(w, h, oldw, oldh);
	int x = 0;
	int y = 0;
	
	// When the view is wider than tall, every drawable is squeezed into the rightmost h-by-h
	// square; w=300 and h=100 give x from 200 to 300.
	if (w > h) {
	    x = w - h;
	}
	
	mBase.setBounds(x, y, w, h);
	mDials.setBounds(x, y, w, h);
	mArrow.setBounds(x, y, w, h);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
	// Fullscreen draws the base only, and small mode draws the dials under the base; the arrow is
	// drawn in both.
	if(mFullscreen){
	    // fullscreen wants to draw its base and arrow
	    mBase.draw(canvas);
	}
	else {
	    // small screen wants to draw its dial
	    mDials.draw(canvas);
	    mBase.draw(canvas);
	}

	// drawing the image and rotating with degree of compass
	canvas.save();
	// By operator precedence the pivot x is width - height/2, the centre of that right-hand
	// square; 300 by 100 pivots at (250, 50).
	canvas.rotate(this.mDegree, this.getMeasuredWidth() - this.getMeasuredHeight() / 2, this.getMeasuredHeight() / 2);
	mArrow.draw(canvas);
	canvas.restore();
    }
    
}

/*
 * Scales a layout designed for a 320x480 screen to the real width and centres it vertically,
 * filling the leftover bands above and below with colours or images from XML attributes. The
 * two-argument constructor reads background_top and background_bottom into maps. On the first
 * onLayout it derives the scale factors and band height, repositions every descendant through
 * resizeView, and adds one ImageView per band. Later layout passes change nothing.
 */
package com.lordevik.shake.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordevik.shake.bbshake.R;

import java.util.HashMap;

public class AutoResizeRelativeLayout extends RelativeLayout {
	/**
	 * Set on the first layout so scaling and band creation happen only once.
	 */
	boolean firstAppear = false;
	private float rw; // resize width
	private float rh; // resize height
	/**
	 * Target content height: 1.5 times the width, keeping the design's 2:3 ratio.
	 */
	private int resize; // resize를 통해 왜곡될 View의 새로운 길이 결정
	private int topMargin;
	
	/**
	 * Keys are "TypedValue" (the attribute's value type) and "value" (a colour, a resource id, or
	 * -1).
	 */
	private HashMap<String,Integer> background_top;
	private HashMap<String,Integer> background_bottom;


	/**
	 * Only this constructor fills the background maps that onLayout reads, so the layout has to be
	 * inflated with attributes.
	 */
	public AutoResizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeRelativeLayout);

		background_top = new HashMap<String,Integer>();
		background_bottom = new HashMap<String,Integer>();

		TypedValue val = new TypedValue();

		arr.getValue(R.styleable.AutoResizeRelativeLayout_background_top, val); 
		background_top.put("TypedValue", val.type); 
		// Colour literals are stored as colours; a drawable reference reads as TYPE_STRING (its
		// file path), so its resource id is stored instead.
		if(val.type >= TypedValue.TYPE_FIRST_COLOR_INT && val.type <= TypedValue.TYPE_LAST_COLOR_INT){
			background_top.put("value", arr.getColor(R.styleable.AutoResizeRelativeLayout_background_top, -1));
		}else if( val.type == TypedValue.TYPE_STRING){
			background_top.put("value", arr.getResourceId(R.styleable.AutoResizeRelativeLayout_background_top, -1));
		}else {
			background_top.put("value", -1);
		}
		
		
		arr.getValue(R.styleable.AutoResizeRelativeLayout_background_bottom, val); 
		background_bottom.put("TypedValue", val.type); 
		if(val.type >= TypedValue.TYPE_FIRST_COLOR_INT && val.type <= TypedValue.TYPE_LAST_COLOR_INT){
			background_bottom.put("value", arr.getColor(R.styleable.AutoResizeRelativeLayout_background_bottom, -1));
		}else if( val.type == TypedValue.TYPE_STRING){
			background_bottom.put("value", arr.getResourceId(R.styleable.AutoResizeRelativeLayout_background_bottom, -1));
		}else {
			background_bottom.put("value", -1);
		}

	}


	public AutoResizeRelativeLayout(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
	}
	

	public AutoResizeRelativeLayout(Context context) {
		super(context);
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		if (!firstAppear) {
			firstAppear = true;
	
			// Example: r = 480 gives resize 720, rw 1.5 and rh 1.5; with b = 800 the content spans
			// 720 px and topMargin is (800 - 720) / 2 = 40.
			resize = r * 3 / 2;
			rw = (float) r / 320;
			rh = (float) resize / 480;
			
			topMargin = (int) Math.abs( (float)(b - 480*rh)/2 );
			
			resizeView(this);
			
			ImageView v = new ImageView(getContext());
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			
			int value = background_top.get("value");
			
			// Any type other than TYPE_STRING, including an absent attribute, is treated as a
			// colour.
			if( background_top.get("TypedValue") == TypedValue.TYPE_STRING){
				v.setImageResource(value);
			}else{
				v.setBackgroundColor( value );
			} 
			
			v.layout( 0, 0, r, topMargin );
			addView( v );
			
			v = new ImageView(getContext());
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			value = background_bottom.get("value");
			
			if( background_bottom.get("TypedValue") == TypedValue.TYPE_STRING){
				v.setImageResource(value);
			}else{
				v.setBackgroundColor( value );
			}
			// The bottom band starts just below the scaled 480-unit content (760 in the example
			// above) and runs to b.
			v.layout( 0, (int)(480*rh+topMargin), r, b);
			addView( v );
			
		}
	}


	/**
	 * Places each child from its margins and measured size multiplied by rw and rh, then recurses
	 * into child groups; iTableView2 subtrees are left alone.
	 */
	public void resizeView(ViewGroup v) {
		
		if(v instanceof iTableView2 ){
			// This Layout is not resized. it will resized by only iTableView.which is inside of view.  
		}else if( v instanceof ViewGroup ) {
			for (int j=0; j<v.getChildCount(); j++) {
				View child = v.getChildAt(j);
				// Every child must carry RelativeLayout.LayoutParams, or this cast throws.
				RelativeLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
				
				int l = (int)(lp.leftMargin * rw);
				// Only this layout's own children move down by the top band; nested ones are placed
				// within their parent.
				int t = (int)(lp.topMargin * rh + (v == this ? topMargin : 0));
				int r = (int)(l + child.getMeasuredWidth() * rw);
				int b = (int)(t + child.getMeasuredHeight() * rh);
				
				child.layout( l, t, r, b );

				// A child's animation is restarted after the child is moved.
				if (child.getAnimation() != null) {
					child.getAnimation().start();
				}
				PLog.d( getClass().getSimpleName(), "[" + j + "] l : " + l + ", t : " + t + ", r : " + r + ", b : " + b );
				if (child instanceof ViewGroup) {
					resizeView((ViewGroup) child);
				}
			}
		}
		
	}

}

/*
 * Wraps a view animation whose settings are recorded first and built into a fresh AnimationSet
 * each time start() runs. Each translate, rotate, scale or alpha setter keeps one step in a small
 * holder object. start() turns every holder that is set into a platform animation and gives it
 * this object's duration and interpolator. It then applies this object's fill flags, delay and
 * listener to the new set. The set plays on the given view once or, after setLooping, again every
 * interval until AnimationInvalidate() removes the pending run.
 */
package com.lordevik.shake.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.lordevik.shake.bbshake.value.StaticValues;

public class Animation extends AnimationSet {

	/**
	 * Both are assigned in start() and used by AnimationInvalidate(), so they stay null until
	 * start() has run.
	 */
	public Runnable r;
	public Handler h;

	private boolean isLoop = false;
	private long loopInterval = 0;
	/**
	 * Used in ms as the start offset of the built set, so it holds back every run.
	 */
	private long delay = 0L;

	/**
	 * Each holder stays null until its setter runs, and start() adds only the non-null ones. A
	 * later setter call replaces the earlier values rather than adding a second step.
	 */
	private Rotate rotate;
	private Translate trans;
	private Scale scale;
	private Alpha alpha;

	private View view;

	/**
	 * Used only to run the first play on the UI thread.
	 */
	private Activity activity;
	/**
	 * Stored here rather than passed to the superclass; start() attaches it to the set that
	 * actually plays on the view.
	 */
	private AnimationListener animationListener;

	public enum Accelelator {
		EaseInOut,
		EaseOut,
		AnticipateInterpolator,
		AnticipateOvershootInterpolator,
		BounceInterpolator,
		CycleInterpolator,
		EaseIn,
		LinearInterpolator,
		OvershootInterpolator
	}

	public Animation(Activity activity) {
		super(true);
		this.activity = activity;
		// start() copies this flag to the set it builds, so by default the view returns to its
		// start state when a run ends.
		setFillAfter(false);
	}

	/**
	 * The animation restarts every interval ms, counted from each start, whatever the
	 * set's own duration. It stops only through AnimationInvalidate().
	 */
	public void setLooping(long interval) {
		isLoop = true;
		loopInterval = interval;
	}

	public void setDelayed(long delay){
		this.delay = delay;
	}

	/**
	 * EaseOut maps to AccelerateInterpolator and EaseIn to DecelerateInterpolator. The Anticipate,
	 * Cycle and Linear constants match no branch and leave the current interpolator unchanged.
	 */
	public void setInterpolator(Accelelator accelerator) {
		if (accelerator == Accelelator.EaseOut) {
			setInterpolator(new AccelerateInterpolator());
		} else if (accelerator == Accelelator.EaseInOut) {
			setInterpolator(new AccelerateDecelerateInterpolator());
		} else if (accelerator == Accelelator.EaseIn) {
			setInterpolator(new DecelerateInterpolator());
		} else if (accelerator == Accelelator.BounceInterpolator) {
			setInterpolator(new BounceInterpolator());
		} else if (accelerator == Accelelator.OvershootInterpolator) {
			setInterpolator(new OvershootInterpolator());
		}
	}

	@Override
	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}

	/**
	 * Replaces any listener set before. The callback receives this Animation and the view last
	 * passed to start().
	 */
	public void setEventListener(final EventListener listener) {
		animationListener = new AnimationListener() {
			@Override
			public void onAnimationEnd(android.view.animation.Animation a) {
				listener.onAnimationEnd(Animation.this, view);
			}

			@Override
			public void onAnimationRepeat(android.view.animation.Animation arg0) {
			}

			@Override
			public void onAnimationStart(android.view.animation.Animation arg0) {
			}
		};
	}

	/**
	 * Same as setTranslate, but the values are used as given instead of going through getDP.
	 */
	public void setTranslateByPx(int X, int Y) {
		trans = new Translate();
		trans.x = X;
		trans.y = Y;
	}
	
	/**
	 * Both values go through StaticValues.staticValues.getDP. The end offsets stay 0, so the view
	 * moves from (X, Y) back to its own place.
	 */
	public void setTranslate(int X, int Y) {
		trans = new Translate();
		trans.x = StaticValues.staticValues.getDP(X);
		trans.y = StaticValues.staticValues.getDP(Y);
	}
	
	/**
	 * The end angle stays 0, so the view turns from degrees back to 0 about its centre.
	 */
	public void setRotate(float degrees) {
		rotate = new Rotate();
		rotate.degrees = degrees;
	}
	
	/**
	 * The end scales stay 1, so the view scales from (xScale, yScale) back to full size about its
	 * centre.
	 */
	public void setScale(float xScale, float yScale) {
		scale = new Scale();
		scale.xScale = xScale;
		scale.yScale = yScale;
	}
	
	/**
	 * The p arguments are the end position: setTranslate(0, 50, 0, 0) slides from 50 back to 0 on
	 * x.
	 */
	public void setTranslate(int pX, int X, int pY, int Y) {
		trans = new Translate();
		trans.x = StaticValues.staticValues.getDP(X);
		trans.y = StaticValues.staticValues.getDP(Y);
		trans.px = StaticValues.staticValues.getDP(pX);
		trans.py = StaticValues.staticValues.getDP(pY);
	}

	public void setTranslateByPx(int pX, int X, int pY, int Y) {
		trans = new Translate();
		trans.x = X;
		trans.y = Y;
		trans.px = pX;
		trans.py = pY;
	}
	
	/**
	 * The first argument is the end angle: setRotate(90, 0) turns from 0 to 90.
	 */
	public void setRotate(float pDegrees, float degrees) {
		setRotate(degrees);
		rotate.pDegrees = pDegrees;
	}
	
	/**
	 * As with translate, the p values are the end scales: setScale(2, 1, 2, 1) grows from 1 to 2.
	 */
	public void setScale(float pXScale, float xScale, float pYScale, float yScale) {
		scale = new Scale();
		scale.xScale = xScale;
		scale.yScale = yScale;
		scale.pxScale = pXScale;
		scale.pyScale = pYScale;
	}
	
	/**
	 * Unlike the other steps, the first argument here is the start value: setAlpha(0, 1) fades in
	 * from 0 to 1.
	 */
	public void setAlpha(float pAlpha, float alpha){
		this.alpha = new Alpha();
		this.alpha.pAlpha = pAlpha;
		this.alpha.alpha = alpha;
	}
	
	public Animation start(final View view) {
		this.view = view;
		
		// A new set is built on every call, so settings changed after start() take effect only on
		// the next start(), even for a running loop.
		AnimationSet set = new AnimationSet(true);

		if (rotate != null) {
			RotateAnimation ra = new RotateAnimation(rotate.degrees, rotate.pDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			// Duration and interpolator are read from this object, so setDuration and
			// setInterpolator must be called before start().
			ra.setDuration(getDuration());
			ra.setInterpolator(getInterpolator());
			set.addAnimation(ra);
		}
		
		if (trans != null) {
			TranslateAnimation t = new TranslateAnimation(trans.x, trans.px, trans.y, trans.py);
			t.setDuration(getDuration());
			t.setInterpolator(getInterpolator());
			set.addAnimation(t);
		}

		if (scale != null) {
			ScaleAnimation sa = new ScaleAnimation(scale.xScale, scale.pxScale, scale.yScale, scale.pyScale, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			sa.setDuration(getDuration());
			sa.setInterpolator(getInterpolator());
			set.addAnimation(sa);
		}
		
		if (alpha != null) {
			AlphaAnimation aa = new AlphaAnimation(alpha.pAlpha, alpha.alpha);
			aa.setDuration(getDuration());
			aa.setInterpolator(getInterpolator());
			set.addAnimation(aa);
		}
		
		set.setStartTime(delay);
		
		if (getInterpolator() != null) {
			set.setInterpolator(getInterpolator());
		}

		set.setAnimationListener(animationListener);
		set.setFillBefore(getFillBefore());
		set.setFillAfter(getFillAfter());
		// Each startAnimation restarts the set with this offset, so loop repeats are delayed too.
		set.setStartOffset(delay);

		// Created here, so start() must be called on a thread with a Looper. AnimationInvalidate()
		// needs start() to have run first, since h and r are only set here. A loop from an earlier
		// start is stopped first, so AnimationInvalidate() reaches the only one left.
		if (h != null) h.removeCallbacks(r);
		h = new Handler();
		r = new Runnable() {
			public void run() {
				// Repeats are posted through h, so after the first play they run on the thread
				// that called start(). With isLoop false the set plays once.
				view.startAnimation(set);
				if (isLoop) {
					h.postDelayed(this, loopInterval);
				}
			}
		};
		// runOnUiThread runs r at once when start() is already on the UI thread, and otherwise
		// posts it there.
		activity.runOnUiThread(r);
		return this;
	}

	/**
	 * Removes only the pending repeat; a run already playing on the view is not cancelled.
	 */
	public void AnimationInvalidate() {
		h.removeCallbacks(r);
	}
	
	@SuppressWarnings("unused")
	private class AnimationTask extends AsyncTask<AnimationSet, Void, Void> {
		private View view;
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (rotate != null) {
					RotateAnimation ra = new RotateAnimation(0, set.rotate.degrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					ra.setDuration(set.getDuration());
					ra.setInterpolator(set.getInterpolator());
					set.addAnimation(ra);
				}
				
				if (trans != null) {
					TranslateAnimation t = new TranslateAnimation(0, set.trans.x, 0, set.trans.y);
					t.setDuration(set.getDuration());
					t.setInterpolator(set.getInterpolator());
					set.addAnimation(t);
				}
				
				if (scale != null) {
					ScaleAnimation sa = new ScaleAnimation(1, set.scale.xScale, 1, set.scale.yScale, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					sa.setDuration(set.getDuration());
					sa.setInterpolator(set.getInterpolator());
					set.addAnimation(sa);
				}
				view.startAnimation(set);
			}
		};
		private Animation set;
		private boolean isStart = true;

		public AnimationTask(View view) {
			this.view = view;
		}

		@Override
		protected Void doInBackground(AnimationSet... params) {
			if (isStart) {
				set = (Animation) params[0];
				handler.sendMessage(handler.obtainMessage());
				isStart = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * x and y are the start offsets, and px and py the end offsets, handed to TranslateAnimation.
	 */
	private class Translate {
		int x = 0;
		int y = 0;
		int px = 0;
		int py = 0;

		public Translate() {

		}
	}

	/**
	 * degrees is the start angle and pDegrees the end angle.
	 */
	private class Rotate {
		float degrees = 0;
		float pDegrees = 0;

		public Rotate() {

		}
	}
	
	/**
	 * The defaults of 1 mean unscaled, so an end scale left unset returns the view to full size.
	 */
	private class Scale {
		float xScale = 1;
		float yScale = 1;
		float pxScale = 1;
		float pyScale = 1;
		
		public Scale() {
			
		}
	}
	
	/**
	 * pAlpha is the start opacity and alpha the end one; 1 is fully opaque.
	 */
	private class Alpha {
		float alpha = 1;
		float pAlpha = 1;
		
		public Alpha() {
			
		}
	}

	/**
	 * Called from the set's end callback, once for each run that finishes.
	 */
	public interface EventListener {
		void onAnimationEnd(Animation animation, View view);
	}
}

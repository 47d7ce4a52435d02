/*
 * Shows a splash screen and then reports back to whoever started it. A frame animation plays on
 * the loading image while the whole layout fades in for two seconds, stays fully visible, then
 * fades out. When the fade-out ends, the layout is hidden and the activity finishes with
 * RESULT_OK, passing back its starting intent. RootActivity starts it with request code 1 and
 * continues startup only on that result. Back presses are ignored, so the splash always runs to
 * the end.
 */
package com.lordevik.shake.bbshake;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.lordevik.shake.utils.AnimationView;
import com.lordevik.shake.utils.AutoResizeRelativeLayout;

public class IntroActivity extends Activity {
	private ImageView mProgressBar;
	private AutoResizeRelativeLayout mLayout;
	@Override
	public void onCreate(Bundle saved){
		super.onCreate(saved);
		
		setContentView(R.layout.shake_intro);
		
		mLayout = (AutoResizeRelativeLayout) findViewById(R.id.shake_intro_layout);
		mProgressBar = (ImageView)findViewById(R.id.shake_intro_img_loding);
		// Posting to the image view defers the frame animation until the view is attached, and it
		// still runs on the UI thread.
		mProgressBar.post(new Runnable(){
			public void run(){
				AnimationView mAnimProgress = new AnimationView();
				mAnimProgress.setFrameAnimation("Intro", IntroActivity.this, mProgressBar, "",100);
				mAnimProgress.startFrameAnimation();
			}
		});
		
		// onCreate already runs on the UI thread, so this block runs at once rather than being
		// queued.
		runOnUiThread(new Runnable(){
			public void run(){
				AnimationSet mAnimaitionSets = new AnimationSet(true);
				AlphaAnimation mFadeIn = new AlphaAnimation(0.0f, 1.0f);
				mFadeIn.setStartOffset(0);
				mFadeIn.setDuration(2000);
				AlphaAnimation mFadeOut = new AlphaAnimation(1.0f,0.0f);
				// The fade-in covers 0 to 2 s and the fade-out starts at 4 s, so the layout stays
				// fully opaque from 2 s to 4 s and vanishes at 6 s.
				mFadeOut.setStartOffset(4000);
				mFadeOut.setDuration(2000);
				mAnimaitionSets.addAnimation(mFadeIn);
				mAnimaitionSets.addAnimation(mFadeOut);
				mAnimaitionSets.setAnimationListener(new Animation.AnimationListener(){
					public void onAnimationStart(Animation animation) {
						
					}
					public void onAnimationRepeat(Animation animation) {
						
					}
					public void onAnimationEnd(Animation animation) {
						mLayout.setVisibility(View.INVISIBLE);
						// RootActivity.onActivityResult checks for RESULT_OK before it picks the
						// account or main flow.
						setResult(Activity.RESULT_OK,getIntent());
						finish();
						overridePendingTransition(0, android.R.anim.fade_out);
					}
				});
				mLayout.startAnimation(mAnimaitionSets);
			}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * The empty body swallows Back, so the splash cannot be closed before the animation ends.
	 */
	public void onBackPressed(){
		
	}
}

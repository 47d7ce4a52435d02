/*
 * Wraps one View or ViewGroup with an AnimationSet and builds it from tween steps (alpha,
 * translate, scale, rotate), a shared interpolator and fill flags, then plays it either directly
 * through startViewAnimation or through startLayoutAnimation. startLayoutAnimation runs
 * AnimationTask, which disables the target, sends an optional external handler a message, posts a
 * message back to the calling thread to start the animation, and re-enables the target afterwards.
 * Whether that start is a plain view animation or a layout animation depends on isViewGroup.
 * Separately, setFrameAnimation loads a fixed list of bitmap frames into an AnimationDrawable set
 * as an ImageView background, and startFrameAnimation and stopFrameAnimation control it. The set
 * is created only by the element constructors, so the tween builders need one of those.
 */
package com.lordevik.shake.utils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.lordevik.shake.bbshake.R;

/**
 * Although it subclasses Animation, the animation actually played is mAnimationSet; this object
 * itself is never passed to startAnimation here.
 */
public class AnimationView extends android.view.animation.Animation {
	protected View 				mView;
	protected ViewGroup 		mViewGroup;
	protected AnimationSet		mAnimationSet;
	/**
	 * Set by whichever element constructor ran, so only the matching one of mView and mViewGroup
	 * is non-null; AnimationTask branches on it.
	 */
	protected boolean 			isViewGroup;
	/**
	 * Optional external handler that AnimationTask sends one empty message to, just before the
	 * start message is posted.
	 */
	protected Handler			mHandler;
	
	/**
	 * Built in startLayoutAnimation and applied only when isViewGroup is true.
	 */
	protected LayoutAnimationController layoutController;
	
	/**
	 * Each tween field holds only the most recently created animation of its kind; earlier ones
	 * stay inside mAnimationSet.
	 */
	private AlphaAnimation 		pAlphaAnimation;
	private TranslateAnimation 	pTransAnimation;
	private ScaleAnimation 		pScaleAnimation;
	private RotateAnimation 	pRotateAnimation;
	protected AnimationDrawable mAnimDrawable;
	/**
	 * Frames chosen by the last setFrameAnimation call; it points at one of the per-type arrays
	 * below or at a freshly allocated array.
	 */
	private BitmapDrawable 		mFrame[];
	private BitmapDrawable 		mFrameEasy[];			// PlayList 효과 Easy
	private BitmapDrawable 		mFrameNormal[];			// PlayList 효과 Normal
	private BitmapDrawable 		mFrameHard[];			// PlayList 효과 Hard
	private BitmapDrawable 		mFrameExtreme[];		// PlayList 효과 Extreme
	private BitmapDrawable 		mFrameToday[];			// Rank 리스트 효과 Today
	private BitmapDrawable 		mFrameMonth[];			// Rank 리스트 효과 Month
	private BitmapDrawable 		mFrameTotal[];			// Rank 리스트 효과 Total
	
	
	/**
	 * Leaves mAnimationSet null, so only the frame-animation methods and getters work on an
	 * instance built this way.
	 */
	public AnimationView() {
		
	}
	
	public AnimationView(View pElement) {
		// Passing true makes the set's interpolator shared by every added child, which
		// setInterpolatorAnimation relies on.
		mAnimationSet = new AnimationSet( true );
		this.isViewGroup = false;
		mView = pElement;
	}
	
	/**
	 * For a group, the set later becomes the per-child animation of a LayoutAnimationController in
	 * startLayoutAnimation.
	 */
	public AnimationView(ViewGroup pElement) {
		mAnimationSet = new AnimationSet( true );
		this.isViewGroup = true;
		mViewGroup = pElement;
	}
	
	
	
	/**
	 * Passing null clears the handler, so AnimationTask then sends no external message.
	 */
	public void setHandler(Handler pHandler) {
		if( pHandler != null )
			mHandler = pHandler;
		else
			mHandler = null;
	}
	
	
	/**
	 * Alpha값 조절을 위한 매소드.
	 * @param lStartAlpha - 시작 Alpha 값
	 * @param lEndAlpha - 종료 Alpha 값
	 */
	public void setAlphaAnimation(long lStartTime, long lDuration, float lStartAlpha, float lEndAlpha, int iRepeatMode ) {
		// Alpha runs from lStartAlpha to lEndAlpha, e.g. 0f to 1f fades in; the step waits
		// lStartTime ms after the set starts and then lasts lDuration ms.
		pAlphaAnimation = new AlphaAnimation( lStartAlpha, lEndAlpha );
		pAlphaAnimation.setDuration( lDuration );
		pAlphaAnimation.setStartOffset( lStartTime );
		// Repeat mode only takes effect once a repeat count is set, for example through
		// getAlphaAnimation(); no count is set here.
		pAlphaAnimation.setRepeatMode( iRepeatMode );
		// Each call adds another child, so calling twice stacks two fades in the same set.
		mAnimationSet.addAnimation(pAlphaAnimation);
	}
	
	
	/**
	 * 지정한 방향으로 Animation을 이동시킨다.<br/>
	 * @param fromXDelta
	 * @param fromYDelta
	 * @param toXDelta
	 * @param toYDelta
	 * @param iRepeatMode
	 */
	public void setTranslateAnimation(long lStartTime, long lDuration, float fromXDelta, float fromYDelta, float toXDelta, float toYDelta, int fromXType, int fromYType, int toXType, int toYType, int iRepeatMode ) {
		// The Android constructor takes the x from/to pair before the y pair, so the parameters
		// are reordered; each type decides whether its delta is pixels or a fraction, e.g.
		// RELATIVE_TO_SELF with fromXDelta 1f and toXDelta 0f slides in from one own width to the
		// right.
		pTransAnimation = new TranslateAnimation( fromXType, fromXDelta, toXType, toXDelta, fromYType, fromYDelta, toYType, toYDelta );
		pTransAnimation.setDuration( lDuration );
		pTransAnimation.setStartOffset( lStartTime );
		pTransAnimation.setRepeatMode( iRepeatMode );
		mAnimationSet.addAnimation(pTransAnimation);
	}
	
	
	
	public void setScaleAnimation(long lStartTime, long lDuration, float fromX, float fromY, float toX, float toY, float pivotX, float pivotY, int pivotXType, int pivotYType, int iRepeatMode ) {
		// Scale factors of 1f mean unchanged size; the pivot type and value fix the point that
		// stays still, e.g. RELATIVE_TO_SELF with 0.5f, 0.5f scales around the centre.
		pScaleAnimation = new ScaleAnimation( fromX, toX, fromY, toY, pivotXType, pivotX, pivotYType, pivotY );
		pScaleAnimation.setDuration( lDuration );
		pScaleAnimation.setStartOffset( lStartTime );
		pScaleAnimation.setRepeatMode( iRepeatMode );
		mAnimationSet.addAnimation(pScaleAnimation);
	}
	
	
	
	public void setRotateAnimation(long lStartTime, long lDuration, float fromDegree, float toDegree, float pivotX, float pivotY, int pivotXType, int pivotYType, int iRepeatMode ) {
		// Rotates from fromDegree to toDegree (0f to 360f is one clockwise turn) around a pivot
		// given the same way as in setScaleAnimation.
		pRotateAnimation = new RotateAnimation( fromDegree, toDegree, pivotXType, pivotX, pivotYType, pivotY );
		pRotateAnimation.setDuration( lDuration );
		pRotateAnimation.setStartOffset( lStartTime );
		pRotateAnimation.setRepeatMode( iRepeatMode );
		mAnimationSet.addAnimation(pRotateAnimation);
	}
	
	
	
	/**
	 * Maps 0 to 6 onto interpolators in case order; any other value leaves the set's current
	 * interpolator unchanged, and because the set shares it, the choice applies to every added
	 * step.
	 */
	public void setInterpolatorAnimation( int iType )
	{
		switch (iType)
		{
			case 0 :
				mAnimationSet.setInterpolator( new AccelerateInterpolator() );
				break;
				
			case 1 : 
				mAnimationSet.setInterpolator( new DecelerateInterpolator() );
				break;
				
			case 2 : 
				mAnimationSet.setInterpolator( new AccelerateDecelerateInterpolator() );
				break;
				
			case 3 : 
				mAnimationSet.setInterpolator( new AnticipateInterpolator()  );
				break;
				
			case 4 : 
				mAnimationSet.setInterpolator( new OvershootInterpolator()  );
				break;
				
			case 5 : 
				mAnimationSet.setInterpolator( new AnticipateOvershootInterpolator()  );
				break;
				
			case 6 :
				mAnimationSet.setInterpolator( new BounceInterpolator()  );
				break;
		}
	}
	
	
	
	/**
	 * Overrides Animation's own flag but forwards it to the set, so the flag on this object itself
	 * stays unchanged.
	 */
	@Override
	public void setFillEnabled( boolean bChecked ) {
		mAnimationSet.setFillEnabled( bChecked );
	}
	
	
	
	/**
	 * Fill after keeps the final transformation (for example the end alpha) once the set ends
	 * instead of snapping back.
	 */
	public void setFillAfterAnimation( boolean bChecked ) {
		mAnimationSet.setFillAfter( bChecked );
	}
	
	
	
	/**
	 * Fill before applies the starting transformation while the start offset is still running.
	 */
	public void setFillBeforeAnimation( boolean bChecked ) {
		mAnimationSet.setFillBefore( bChecked );
	}
	
	
	
	/**
	 * Frame Animation 을 실행하기 위한 Method<br/>
	 * @param pView - Frame animation 이 적용될 위치 Class 명
	 * @param context
	 * @param pImg - Target 화면의 ImageView
	 * @param strType - 사용할 Frame 종류
	 * @param miniDuration - 각 Frame 표시 시간
	 */
	public void setFrameAnimation(String pView, Context context, ImageView pImg, String strType, int miniDuration ) {
		
		// A new drawable on each call, so any previous frame list is replaced rather than appended
		// to.
		mAnimDrawable = new AnimationDrawable();
		
		// pView picks the screen and strType the variant; both comparisons are case-sensitive and
		// pView must not be null.
		if( pView.equals("PlayList") ) {
			mFrame = new BitmapDrawable[4];
			
			if( strType.equals("EASY") ) {
				mFrameEasy = new BitmapDrawable[3];
				mFrameEasy[0] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_easy_effect01 );
				mFrameEasy[1] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_easy_effect02 );
				mFrameEasy[2] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_easy_effect03 );
				
				mFrame = mFrameEasy;
			}
			else if( strType.equals("NORMAL") ){
				mFrameNormal = new BitmapDrawable[3];
				mFrameNormal[0] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_normal_effect01 );
				mFrameNormal[1] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_normal_effect02 );
				mFrameNormal[2] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_normal_effect03 );
				
				mFrame = mFrameNormal;
			}
			else if( strType.equals("HARD") ) {
				mFrameHard = new BitmapDrawable[3];
				mFrameHard[0] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_hard_effect01 );
				mFrameHard[1] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_hard_effect02 );
				mFrameHard[2] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_hard_effect03 );
				
				mFrame = mFrameHard;
			}
			else if( strType.equals("EXTREME") ) {
				mFrameExtreme = new BitmapDrawable[3];
				mFrameExtreme[0] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_extreme_effect01 );
				mFrameExtreme[1] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_extreme_effect02 );
				mFrameExtreme[2] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.playlist_img_extreme_effect03 );
				
				mFrame = mFrameExtreme;
			}
		}
		else if( pView.equals("Ranklist") ) {
			mFrame = new BitmapDrawable[3];
			
			if( strType.equals("TODAY") ) {
				mFrameToday = new BitmapDrawable[3];
				mFrameToday[0] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.rank_img_today_effect01 );
				mFrameToday[1] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.rank_img_today_effect02 );
				mFrameToday[2] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.rank_img_today_effect03 );
				
				mFrame = mFrameToday;
			}
			else if( strType.equals("MONTH") ){
				mFrameMonth = new BitmapDrawable[3];
				mFrameMonth[0] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.rank_img_month_effect01 );
				mFrameMonth[1] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.rank_img_month_effect02 );
				mFrameMonth[2] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.rank_img_month_effect03 );
				
				mFrame = mFrameMonth;
			}
			else if( strType.equals("ALL") ) {
				mFrameTotal = new BitmapDrawable[3];
				mFrameTotal[0] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.rank_img_total_effect01 );
				mFrameTotal[1] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.rank_img_total_effect02 );
				mFrameTotal[2] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.rank_img_total_effect03 );
				
				mFrame = mFrameTotal;
			}
		}
		else if( pView.equals("Intro") ) {
			// Intro frames are added in reverse numeric order, from img_loading_12 down to
			// img_loading_1.
			mFrame = new BitmapDrawable[12];
			mFrame[0] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_12 );
			mFrame[1] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_11 );
			mFrame[2] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_10 );
			mFrame[3] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_9 );
			mFrame[4] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_8 );
			mFrame[5] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_7 );
			mFrame[6] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_6 );
			mFrame[7] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_5 );
			mFrame[8] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_4 );
			mFrame[9] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_3 );
			mFrame[10] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_2 );
			mFrame[11] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.img_loading_1 );
		}
		else if( pView.equals("GameResult") ) {
			mFrame = new BitmapDrawable[3];
			mFrame[0] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.card_img_cardeffect_s_01 );
			mFrame[1] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.card_img_cardeffect_s_02 );
			mFrame[2] = (BitmapDrawable) context.getResources().getDrawable( R.drawable.card_img_cardeffect_s_03 );
		}
		
		// Every frame shows for miniDuration ms; e.g. 3 frames at 100 ms give a 300 ms cycle.
		for( int i = 0; i < mFrame.length; i++ ) {
			mAnimDrawable.addFrame( mFrame[i], miniDuration );
		}
		
		pImg.setBackgroundDrawable(mAnimDrawable);
		// Read back from the view so mAnimDrawable is the instance the view actually draws.
		mAnimDrawable = (AnimationDrawable)pImg.getBackground();
		
		// 한번만 실행하려면 True로 
		mAnimDrawable.setOneShot(false);
	}
	
	
	
	/**
	 * Frame Animation 을 Start 하기 위한 Method<br/>
	 */
	public void startFrameAnimation() {
		// Requires a prior setFrameAnimation call, since mAnimDrawable is null until then.
		mAnimDrawable.start();
	}
	
	
	
	/**
	 * Frame Animation 에 대한 Stop 처리를 위한 Method
	 */
	public void stopFrameAnimation() {
		mAnimDrawable.stop();
	}
	
	
	
	public View getView() {
		return mView;
	}
	
	
	
	public ViewGroup getViewGroup() {
		return mViewGroup;
	}
	
	
	
	public AnimationSet getAnimationSet() {
		return mAnimationSet;
	}
	
	
	
	public TranslateAnimation getTranslateAnimation() {
		return pTransAnimation;
	}
	
	
	
	public ScaleAnimation getScaleAnimation() {
		return pScaleAnimation;
	}
	
	
	
	public RotateAnimation getRotateAnimation() {
		return pRotateAnimation;
	}
	
	
	
	public AlphaAnimation getAlphaAnimation() {
		return pAlphaAnimation;
	}
	
	
	
	
	
	public void startViewAnimation() {
		// Only for instances built with a View; the set starts at once, without the enable/disable
		// handling of startLayoutAnimation.
		mView.startAnimation( mAnimationSet );
	}
	
	
	
	/**
	 * Thread 로 LayoutAnimation 에 대한 처리를 위한 Method<br/>
	 * View에 대한 LayoutAnimationController를 만들고, Animation Task를 생성하여 처리하게 만드는 Method
	 * @param percent - LayoutAnimationController 의 DELAY 값
	 */
	public void startLayoutAnimation( float percent ) {
		// percent is the delay between consecutive children as a fraction of the set's duration,
		// e.g. 0.5f with a 400 ms set starts each child 200 ms after the previous; the controller
		// is built even for a single View, where it goes unused.
		layoutController = new LayoutAnimationController( mAnimationSet, percent );
		// The set passed to execute is not read by the task, which uses the outer fields directly.
		new AnimationTask().execute( mAnimationSet );
	}
	
	
	
	private class AnimationTask extends AsyncTask<AnimationSet, Void, Void> {

		/**
		 * The no-argument Handler binds to the looper of the thread that creates the task, the
		 * caller of startLayoutAnimation, so the view work below runs there rather than in the
		 * background thread.
		 */
		final Handler handler = new Handler() {

			@Override
			public void handleMessage( Message msg ) {
				// A single view is made visible first, so a view hidden before the call appears as
				// its animation begins.
				if( !isViewGroup ) {
					mView.setVisibility( View.VISIBLE );
					mView.startAnimation(mAnimationSet);
				}
				else {
					mViewGroup.setLayoutAnimation( layoutController );
					mViewGroup.startLayoutAnimation();
				}
			}
		};

		@Override
		protected void onPreExecute() {
			// Disables the target while the task runs; onPostExecute enables it again.
			if( !isViewGroup )
				mView.setEnabled(false);
			else
				mViewGroup.setEnabled(false);
		}


		@Override
		protected Void doInBackground( AnimationSet... params ) {
			
			// The external handler is notified before the start message is sent; its message
			// carries no what value or payload.
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				mHandler.sendMessage( msg );
			}

			// The background step does no work of its own; it only posts the start message, so the
			// animation never starts off the handler's thread.
			Message msg = handler.obtainMessage();
			handler.sendMessage( msg );
			return null;
		}


		@Override
		protected void onPostExecute( Void result ) {
			// Re-enabling happens once the task finishes, which can be before the animation itself
			// has finished playing.
			if( !isViewGroup )
				mView.setEnabled(true);
			else
				mViewGroup.setEnabled(true);
		}
	}

}

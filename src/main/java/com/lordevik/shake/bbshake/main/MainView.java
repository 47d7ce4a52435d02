/*
 * Drives the main menu screen: it inflates the menu layout, wires six image buttons to one click
 * handler, and plays an intro sequence on the first resume after isFirst is set. The intro fades
 * in captions, brings in the buttons, reveals the letter images one by one, then shows a flash.
 * Meanwhile a shared Handler runs three message-driven loops: a flip of the play button, a flip of
 * the card button once the shop button has arrived, and a one-second blink of the play button
 * image. The two flip loops share the frame counter, and the blink loop runs until onDestroyView
 * sets isRepeatEnd. Each click logs an analytics event, pushes the matching screen through
 * Super.pushView and plays a sound effect.
 */
package com.lordevik.shake.bbshake.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.about.About;
import com.lordevik.shake.bbshake.account.AccountList;
import com.lordevik.shake.bbshake.cardlist.CardMenu;
import com.lordevik.shake.bbshake.playlist.PlayList;
import com.lordevik.shake.bbshake.rank.Ranklist;
import com.lordevik.shake.bbshake.shop.Shop;
import com.lordevik.shake.bbshake.value.StaticValues;
import com.lordevik.shake.utils.Animation;
import com.lordevik.shake.utils.Animation.Accelelator;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.iMageButton;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class MainView extends BaseFragment implements View.OnClickListener {
	/**
	 * Records which of the two play button images is showing; message 3 reads it to pick the other
	 * image, so the first tick switches to main_btn_play_s.
	 */
	private boolean isPlay_s = false;
	private boolean isbtnPlay;
	/**
	 * Stop flag for the blink loop, since message 3 reposts itself only while this is false; it is
	 * cleared right before the loop starts and set in onDestroyView.
	 */
	private boolean isRepeatEnd;

	/**
	 * Public, and only ever cleared in this class, so the intro in onResume runs only if a caller
	 * sets it true before the fragment resumes; it is reset at once so later resumes skip the
	 * intro.
	 */
	public boolean isFirst = false;
	
	//Animation
	int frame;
	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that creates the
	 * fragment. Message 1 flips btnPlay, message 2 flips btnCard and message 3 toggles the play
	 * image; the first two share frame, so whatever starts either loop sets frame to 0 first.
	 */
	final Handler handler = new Handler(){
		public void handleMessage(Message msg){
			Animation ani = new Animation(getActivity());

			// A flip is two chained scale animations, the second with its first two arguments
			// swapped, and the end of the second sends message 1 again while frame is below 4, so
			// the loop makes two flips in all.
			if(msg.what == 1){
				// frame advances on every half of the flip
				ani.setScale(0, 1, 1, 1);
				ani.setInterpolator(Accelelator.EaseInOut);
				// Half lengths follow a sine curve: with frame 0, 1, 2 and 3 the halves last 100,
				// 138, 170 and 192 ms after the cast to long truncates, so the flip slows as it
				// goes.
				ani.setDuration((long)(Math.sin(frame++*Math.PI/8) * 100 + 100));
				ani.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(android.view.animation.Animation animation) { }
					public void onAnimationRepeat(android.view.animation.Animation animation) { }

					public void onAnimationEnd(android.view.animation.Animation animation) {
						Animation ani = new Animation(getActivity());
						ani.setScale(1, 0, 1, 1);
						ani.setDuration((long)(Math.sin(frame++*Math.PI/8) * 100 + 100));
						ani.setInterpolator(Accelelator.EaseInOut);
						ani.setAnimationListener(new AnimationListener() {
							public void onAnimationStart(android.view.animation.Animation animation) { }

							public void onAnimationRepeat(android.view.animation.Animation animation) { }

							public void onAnimationEnd(android.view.animation.Animation animation) {
								if(frame < 4)
									handler.sendEmptyMessage(1);
							}
						});
						ani.start(btnPlay);
					}
				});
				ani.start(btnPlay);
			}else if(msg.what == 2){
				// Only the opening half of each card flip gets a setDelayed value; the closing
				// half has none.
				ani.setDelayed(50);
				ani.setScale(0, 1, 1, 1);
				ani.setInterpolator(Accelelator.EaseOut);
				// Longer curve than message 1: frames 0 to 3 give 200, 230, 258 and 280 ms.
				ani.setDuration((long)(Math.sin(frame++*Math.PI/10) * 100 + 200));
				ani.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(android.view.animation.Animation animation) { }

					public void onAnimationRepeat(android.view.animation.Animation animation) { }

					public void onAnimationEnd(android.view.animation.Animation animation) {
						Animation ani = new Animation(getActivity());
						ani.setScale(1, 0, 1, 1);
						ani.setDuration((long)(Math.sin(frame++*Math.PI/10) * 100 + 200));
						ani.setInterpolator(Accelelator.EaseOut);
						ani.setAnimationListener(new AnimationListener() {
							public void onAnimationStart(android.view.animation.Animation animation) { }

							public void onAnimationRepeat(android.view.animation.Animation animation) { }

							public void onAnimationEnd(android.view.animation.Animation animation) {
								if(frame < 4)
									handler.sendEmptyMessage(2);
							}
						});
						ani.start(btnCard);
					}
				});
				ani.start(btnCard);
			}else if(msg.what == 3){
				// toggle the play button image every second
				if(isPlay_s){
					btnPlay.setImageResource(R.drawable.main_btn_play);
					isPlay_s = false;
					if(!isRepeatEnd)
						handler.sendEmptyMessageDelayed(3, 1000);
				}else{
					btnPlay.setImageResource(R.drawable.main_btn_play_s);
					isPlay_s = true;
					if(!isRepeatEnd)
						handler.sendEmptyMessageDelayed(3, 1000);
				}
			}
		}
	};
	
	
	// about Auto Animations
	private ImageView img_B1, img_B2, img_I, img_A, img_G1, img_G2, img_N, img_Shake;
	private ImageView img_GD, img_TY, img_DS, img_SR, img_TOP;
	
	// Buttons
	private iMageButton btnPlay, btnShop, btnAbout, btnAccount, btnRank, btnCard;
	
	//Flash animation
	private ImageView flash;
	//====================================================================
	//LifeCycle
	//====================================================================
	//----------------------------------------------------------------------
	//OnCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass result is ignored; the inflated layout goes into the inherited view field
		// and is returned.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// view 등록
		view  = inflater.inflate(R.layout.shake_main, container, false);

		// About Auto Animations
		img_B1 = (ImageView)view.findViewById(R.id.shake_imgView_B1);
		img_I = (ImageView)view.findViewById(R.id.shake_imgView_I);
		img_G1 = (ImageView)view.findViewById(R.id.shake_imgView_G1);
		img_B2 = (ImageView)view.findViewById(R.id.shake_imgView_B2);
		img_A = (ImageView)view.findViewById(R.id.shake_imgView_A);
		img_N = (ImageView)view.findViewById(R.id.shake_imgView_N);
		img_G2 = (ImageView)view.findViewById(R.id.shake_imgView_G2);
		img_Shake = (ImageView)view.findViewById(R.id.shake_imgView_Shake);
		img_GD = (ImageView)view.findViewById(R.id.shake_imgView_GD);
		img_TY = (ImageView)view.findViewById(R.id.shake_imgView_TY);
		img_DS = (ImageView)view.findViewById(R.id.shake_imgView_DS);
		img_SR = (ImageView)view.findViewById(R.id.shake_imgView_SR);
		img_TOP = (ImageView)view.findViewById(R.id.shake_imgView_TOP);
		
		// Buttons
		btnPlay = (iMageButton)view.findViewById(R.id.shake_iMgbtn_Play);
		btnAccount = (iMageButton)view.findViewById(R.id.shake_iMgbtn_Account);
		btnRank = (iMageButton)view.findViewById(R.id.shake_iMgbtn_Rank);
		btnAbout = (iMageButton)view.findViewById(R.id.shake_iMgbtn_Bigbang);
		btnShop = (iMageButton)view.findViewById(R.id.shake_iMgbtn_Shop);
		btnCard = (iMageButton)view.findViewById(R.id.shake_iMgbtn_Card);
		
		//Flash animation
		flash = (ImageView)view.findViewById(R.id.shake_imgView_Flash);
		
		//button EventHandler로 연결
		btnPlay.setOnClickListener(this);
		// All six buttons share this fragment as listener, and onClick tells them apart by view
		// id.
		btnAccount.setOnClickListener(this);
		btnRank.setOnClickListener(this);
		btnAbout.setOnClickListener(this);
		btnShop.setOnClickListener(this);
		btnCard.setOnClickListener(this);
		
		return view;
	}
	
	//----------------------------------------------------------------------
	//OnResume
	@Override
	public void onResume() {
		super.onResume();
		// Intro path: each step is scheduled by its own setDelayed value instead of waiting for
		// the step before, except the flips and the blink, which start from end listeners.
		if(isFirst){
			isFirst = false;
			// frame must start at 0 for message 1 to make its two flips.
			frame = 0;

			isbtnPlay = true;
			handler.sendEmptyMessage(1);

			// About Auto Animations start ===========================
			int countDelay = 0, duration = 190;
			// One Animation object is reconfigured and started in turn for the five caption images
			// and then the five buttons, with a fresh set of setter calls before each start.
			Animation ani = new Animation(Super);
			// countDelay is incremented after use, so the captions get delays of 850, 1040, 1230,
			// 1420 and 1610 ms, 190 ms apart, each fading in over 190 ms.
			ani.setDelayed(850 + (countDelay++ * 190));
			ani.setDuration(duration);
			ani.setAlpha(0, 1);
			ani.setFillAfter(true);
			ani.setInterpolator(Animation.Accelelator.EaseIn);
			ani.start(img_GD);

			ani.setDelayed(850 + (countDelay++ * 190));
			ani.setDuration(duration);
			ani.setAlpha(0, 1);
			ani.setFillAfter(true);
			ani.setInterpolator(Animation.Accelelator.EaseIn);
			ani.start(img_TY);

			ani.setDelayed(850 + (countDelay++ * 190));
			ani.setDuration(duration);
			ani.setAlpha(0, 1);
			ani.setFillAfter(true);
			ani.setInterpolator(Animation.Accelelator.EaseIn);
			ani.start(img_DS);

			ani.setDelayed(850 + (countDelay++ * 190));
			ani.setDuration(duration);
			ani.setAlpha(0, 1);
			ani.setFillAfter(true);
			ani.setInterpolator(Animation.Accelelator.EaseIn);
			ani.start(img_SR);

			ani.setDelayed(850 + (countDelay++ * 190));
			ani.setDuration(duration);
			ani.setAlpha(0, 1);
			ani.setFillAfter(true);
			ani.setInterpolator(Animation.Accelelator.EaseIn);
			ani.start(img_TOP);

			duration = 100;
			// Buttons follow 50 ms apart, from 2000 ms for btnCard to 2200 ms for btnShop, each
			// over 100 ms; all but btnCard also get a setTranslate offset.
			ani.setDelayed(2000);
			ani.setDuration(duration);
			ani.setAlpha(0, 1);
			ani.setFillAfter(true);
			ani.setInterpolator(Animation.Accelelator.EaseOut);			
			ani.start(btnCard);

			ani.setDelayed(2050);
			ani.setDuration(duration);
			ani.setAlpha(0, 1);
			ani.setTranslate(-100, 0);
			ani.setFillAfter(true);
			ani.setInterpolator(Animation.Accelelator.EaseIn);			
			ani.start(btnAccount);

			ani.setDelayed(2100);
			ani.setDuration(duration);
			ani.setAlpha(0, 1);
			ani.setTranslate(290, 0);
			ani.setFillAfter(true);
			ani.setInterpolator(Animation.Accelelator.EaseIn);			
			ani.start(btnRank);
		
			ani.setDelayed(2150);
			ani.setDuration(duration);
			ani.setAlpha(0, 1);
			ani.setTranslate(240, 0);
			ani.setFillAfter(true);
			ani.setInterpolator(Animation.Accelelator.EaseIn);
			ani.start(btnAbout);

			ani.setDelayed(2200);
			ani.setDuration(duration);
			ani.setAlpha(0, 1);
			ani.setTranslate(-50, 0);
			ani.setFillAfter(true);
			ani.setInterpolator(Animation.Accelelator.EaseIn);
			// btnShop is the last button in; its end listener starts the card flip.
			ani.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(android.view.animation.Animation animation) { }
				public void onAnimationRepeat(android.view.animation.Animation animation) { }

				public void onAnimationEnd(android.view.animation.Animation animation) {
					// Message 1 has left frame at 4 by this point, so it must be reset or message
					// 2 would stop after a single flip.
					frame = 0;
					handler.sendEmptyMessage(2);
				}
			});
			ani.start(btnShop);
			
			duration = 150;
			// Each letter image gets its own Animation object and fades from 0.1 to full alpha
			// over 150 ms: B1 and G1 together at 2650 ms, then N, B2, I, A and G2 at 150 ms steps
			// up to 3400 ms.
			Animation ani1 = new Animation(Super);
			ani1.setDelayed(2650);
			ani1.setDuration(duration);
			ani1.setAlpha(0.1f, 1);
			ani1.setFillAfter(true);
			ani1.setInterpolator(Animation.Accelelator.EaseIn);
			ani1.start(img_B1);
				
			Animation ani2 = new Animation(Super);
			ani2.setDelayed(2650);
			ani2.setDuration(duration);
			ani2.setAlpha(0.1f, 1);
			ani2.setFillAfter(true);
			ani2.setInterpolator(Animation.Accelelator.EaseIn);
			ani2.start(img_G1);

			Animation ani3 = new Animation(Super);
			ani3.setDelayed(2800);
			ani3.setDuration(duration);
			ani3.setAlpha(0.1f, 1);
			ani3.setFillAfter(true);
			ani3.setInterpolator(Animation.Accelelator.EaseIn);
			ani3.start(img_N);

			Animation ani4 = new Animation(Super);
			ani4.setDelayed(2950);
			ani4.setDuration(duration);
			ani4.setAlpha(0.1f, 1);
			ani4.setFillAfter(true);
			ani4.setInterpolator(Animation.Accelelator.EaseIn);
			ani4.start(img_B2);

			Animation ani5 = new Animation(Super);
			ani5.setDelayed(3100);
			ani5.setDuration(duration);
			ani5.setAlpha(0.1f, 1);
			ani5.setFillAfter(true);
			ani5.setInterpolator(Animation.Accelelator.EaseIn);
			ani5.start(img_I);

			Animation ani6 = new Animation(Super);
			ani6.setDelayed(3250);
			ani6.setDuration(duration);
			ani6.setAlpha(0.1f, 1);
			ani6.setFillAfter(true);
			ani6.setInterpolator(Animation.Accelelator.EaseIn);
			ani6.start(img_A);

			Animation ani7 = new Animation(Super);
			ani7.setDelayed(3400);
			ani7.setDuration(duration);
			ani7.setAlpha(0.1f, 1);
			ani7.setFillAfter(true);
			ani7.setInterpolator(Animation.Accelelator.EaseIn);
			ani7.start(img_G2);

			Animation ani8 = new Animation(Super);
			// img_Shake comes last, at 3550 ms, with a 100 ms translate and no alpha change; its
			// end listener starts the blink loop.
			ani8.setDelayed(3550);
			ani8.setDuration(100);
			ani8.setTranslate(320, 0);
			ani8.setInterpolator(Accelelator.EaseIn);
			ani8.setFillAfter(true);
			ani8.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(android.view.animation.Animation animation) { }
				public void onAnimationRepeat(android.view.animation.Animation animation) { }

				public void onAnimationEnd(android.view.animation.Animation animation) {
					// Cleared before the first message 3 so that tick reposts itself.
					isRepeatEnd = false;
					handler.sendEmptyMessage(3);
				}
			});
			ani8.start(img_Shake);
			// About Auto Animations End ==============================
			
			//Flash animation
			Animation ani9 = new Animation(Super);
			// The flash is made visible just before its 600 ms animation at 3700 ms and set GONE
			// in the end listener.
			flash.setVisibility(View.VISIBLE);
			ani9.setDelayed(3700);
			ani9.setDuration(600);
			ani9.setAlpha(0f, 0.7f);
			ani9.setScale(2f, 0.9f, 2f, 0.9f);
			ani9.setInterpolator(Accelelator.EaseOut);
			ani9.setFillAfter(false);
			ani9.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(android.view.animation.Animation animation) { }
				public void onAnimationRepeat(android.view.animation.Animation animation) { }
				public void onAnimationEnd(android.view.animation.Animation animation) {
					flash.setVisibility(View.GONE);
					Animation ani = new Animation(Super);
					ani.setDuration(300);
					ani.setAlpha(0.2f, 0f);
					ani.setScale(0.1f, 0f, 0.1f, 0f);
					ani.setInterpolator(Accelelator.EaseOut);
					ani.setFillAfter(false);
				}
			});
			ani9.start(flash);
			
		}else{
			// On later resumes the intro is skipped and only the blink loop is restarted; a tick
			// still pending from before the pause is dropped, so only one loop runs.
			isRepeatEnd = false;
			handler.removeMessages(3);
			handler.sendEmptyMessage(3);
		}
	}
	
	//----------------------------------------------------------------------
	//OnPaused
	@Override
	public void onPause() {
		// Sound effects are paused whenever the screen pauses; the blink loop is left running, and
		// the later-resume path in onResume drops its queued tick before starting a new one.
		StaticValues.staticValues.pauseEffect();
		super.onPause();
	}
	//----------------------------------------------------------------------
	//OnDestroyView
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the blink loop after its next tick; messages already queued are not removed here.
		isRepeatEnd = true;
	}

	//====================================================================
	//Click Even Listener
	@Override
	public void onClick(View v) {
		// Each case logs a Flurry event named Main# plus the target, with View set to Main and
		// Click set to the target, then pushes a new instance of that screen through
		// Super.pushView.
		switch (v.getId()) {
		case R.id.shake_iMgbtn_Play:
			// Only the play button also reports to Super.tracker.
			Super.tracker.trackEvent("Clicks", "Button", "Clicked", 77);
			Map<String, String> imagesParams1 = new HashMap<String, String>();
			imagesParams1.put("View", "Main");
			imagesParams1.put("Click", "PlayList");
			FlurryAgent.onEvent("Main#PlayList", imagesParams1);

			PlayList playlist = new PlayList();
			Super.pushView(playlist);
			//PlayList =================================
			break;
		case R.id.shake_iMgbtn_Card:
			//CardMenu =================================
			Map<String, String> imagesParams4 = new HashMap<String, String>();
			imagesParams4.put("View", "Main");
			imagesParams4.put("Click", "Card");
			FlurryAgent.onEvent("Main#Card", imagesParams4);

			CardMenu cardmenu = new CardMenu();
			Super.pushView(cardmenu);
			break;
		case R.id.shake_iMgbtn_Account:
			//AccountList =================================
			Map<String, String> imagesParams3 = new HashMap<String, String>();
			imagesParams3.put("View", "Main");
			imagesParams3.put("Click", "Account");
			FlurryAgent.onEvent("Main#Account", imagesParams3);

			AccountList accountlist = new AccountList();
			Super.pushView(accountlist);
			break;
		case R.id.shake_iMgbtn_Bigbang:

			Map<String, String> imagesParams2 = new HashMap<String, String>();
			imagesParams2.put("View", "Main");
			imagesParams2.put("Click", "About");
			FlurryAgent.onEvent("Main#About", imagesParams2);

			//About =================================
			About about = new About();
			Super.pushView(about);
			break;
		case R.id.shake_iMgbtn_Shop:
			//Shop =================================
			Map<String, String> imagesParams5 = new HashMap<String, String>();
			imagesParams5.put("View", "Main");
			imagesParams5.put("Click", "Shop");
			FlurryAgent.onEvent("Main#Shop", imagesParams5);

			Shop shop = new Shop();
			Super.pushView(shop);
			break;
		case R.id.shake_iMgbtn_Rank:
			//Ranklist =================================
			Map<String, String> imagesParams = new HashMap<String, String>();
			imagesParams.put("View", "Main");
			imagesParams.put("Click", "Rank");
			FlurryAgent.onEvent("Main#Rank", imagesParams);

			Ranklist ranklist = new Ranklist();
			Super.pushView(ranklist);
			
			break;
		default:
			break;
		}
		
		// The sound plays after the switch even for an id that no case matches: MAIN_PLAY for the
		// play button, MAIN_BUTTON for every other id.
		if(v.getId() == R.id.shake_iMgbtn_Play)
			StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.MAIN_PLAY);
		else
			StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.MAIN_BUTTON);
	}
}

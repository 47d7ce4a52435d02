/*
 * A fragment overlay holding a back button, a tap/shake mode switch and a dismissable tip panel,
 * shown above whichever fragment Super.visibleFragment() reports. onCreateView wires the buttons
 * and applies the saved game mode. setChangeTapped keeps exactly one mode button disabled, updates
 * the top image, passes the mode to a visible PlayList or Ranklist and saves it. onLayoutChanged
 * hides or restores the switch and tip, and needs onCreateView to have run first so the layouts
 * are found.
 */
package com.lordevik.shake.bbshake.mainback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.playlist.PlayList;
import com.lordevik.shake.bbshake.rank.Ranklist;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.bbshake.value.StaticValues;
import com.lordevik.shake.utils.Animation;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.PreferenceManager;
import com.lordevik.shake.utils.iMageButton;

public class MainBack extends BaseFragment {

	/**
	 * Current game mode: 1 selects tap, and any other value takes the shake branch.
	 */
	int currentSelect;
	private boolean clicked = false;

	public iMageButton btnBack;
	private RelativeLayout layoutTapWheel;
	boolean isAniTabWheel;
	public RelativeLayout layoutTip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.view = inflater.inflate(R.layout.mainback, container, false);

		btnBack = (iMageButton) view.findViewById(R.id.btnBack);

		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Disabled before popping so a second tap during the transition cannot pop again
				// or replay the back sound.
				btnBack.setEnabled(false);

				StaticValues.staticValues
						.playEffect(StaticValues.GameEffectSound.BACK_BTN);
				Super.popView();
			}
		});

		currentSelect = PreferenceManager.preferenceManager.getGameModePreference();
		layoutTapWheel = (RelativeLayout)this.view.findViewById(R.id.layoutTabWheel);
		iMageButton btnTap=(iMageButton)view.findViewById(R.id.btnTap);
		iMageButton btnShake=(iMageButton)view.findViewById(R.id.btnShake);

		View.OnClickListener btnChangeTapped = new View.OnClickListener() {

			public void onClick(View v) {
				// Each button's tag must hold an integer string; a missing or non-numeric tag
				// makes this throw.
				final int select=Integer.parseInt(v.getTag().toString());
				setChangeTapped(select);
			}
		};

		btnTap.setOnClickListener(btnChangeTapped);
		btnShake.setOnClickListener(btnChangeTapped);

		btnTap.setDisableResource(R.drawable.playlist_btn_tap_s);
		btnShake.setDisableResource(R.drawable.playlist_btn_shake_s);

		// Applies the saved mode at creation so the buttons and top image match it; this also
		// forwards the mode and writes it back to preferences.
		setChangeTapped(currentSelect);
		
		layoutTip=(RelativeLayout)view.findViewById(R.id.layoutTip);

		return this.view;
	}

	public void setChangeTopImage(int imageResID){
		if(view!=null){
			// -1 hides the back button and leaves the top image as it was; any other value shows
			// the back button again.
			if(imageResID==-1)
				btnBack.setVisibility(View.INVISIBLE);
			else{
				btnBack.setVisibility(View.VISIBLE);
				ImageView imgView=(ImageView)view.findViewById(R.id.topImage);
				imgView.setImageResource(imageResID);
			}
		}
	}

	/**
	 * The chosen mode's button is disabled, so it shows the disabled resource set in onCreateView
	 * as its selected look and cannot be chosen again.
	 */
	private void setChangeTapped(int select) {
		currentSelect = select;

		iMageButton btnTap=(iMageButton)view.findViewById(R.id.btnTap);
		iMageButton btnShake=(iMageButton)view.findViewById(R.id.btnShake);

		if (currentSelect == 1) {
			btnTap.setEnabled(false);
			btnShake.setEnabled(true);
			setChangeTopImage(R.drawable.playlist_txt_tap);
		}
		else {
			btnTap.setEnabled(true);
			btnShake.setEnabled(false);
			setChangeTopImage(R.drawable.playlist_txt_shake);
		}

		// Only PlayList and Ranklist are told of the change; any other visible fragment is left as
		// it is.
		BaseFragment fragment = Super.visibleFragment();

		if (fragment instanceof PlayList) {
			((PlayList) fragment).changeTab(currentSelect);
		}
		else if (fragment instanceof Ranklist) {
			((Ranklist) fragment).changeTab(currentSelect);
		}

		// persist the selected game mode off the UI thread
		new Thread() {
			@Override
			public void run() {
				// currentSelect is read when the thread runs, so if the mode changes twice quickly
				// both writes may save the later value.
				PreferenceManager.preferenceManager
						.setGameModePreference(currentSelect);
			}
		}.start();
	}

	public void onLayoutChanged(boolean hidden) {
		if (hidden) {
			layoutTapWheel.setVisibility(View.GONE);
			// INVISIBLE, not GONE: GONE marks a dismissed tip, and a hidden one shows again.
			if(layoutTip.getVisibility()==View.VISIBLE) layoutTip.setVisibility(View.INVISIBLE);
		} else {
			// Re-applies the mode on restore so the fragment now visible, which may differ from
			// before hiding, is switched to the current tab.
			setChangeTapped(currentSelect);
			layoutTapWheel.setVisibility(View.VISIBLE);
			if (!isAniTabWheel) {
				isAniTabWheel = true;
			}
			
			if(layoutTip.getVisibility()!=View.GONE){
				layoutTip.setVisibility(View.VISIBLE);
				
				iMageButton btnInfo=(iMageButton)layoutTip.findViewById(R.id.shake_playlist_btn_gameguide);
				TextView txtInfoContent=(TextView)layoutTip.findViewById(R.id.shake_playlist_txt_gameguide);
			
				// A new listener is set on each restore and replaces the previous one.
				btnInfo.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Animation ani=new Animation(Super);
						ani.setTranslate(0, 0, 100, 0);
						// When the 500 ms ease-in animation ends, the tip is set GONE, so later
						// restores skip it.
						ani.setDuration(500L);
						ani.setInterpolator(Animation.Accelelator.EaseIn);
						ani.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
							
							public void onAnimationStart(android.view.animation.Animation animation) {
								
							}
							
							public void onAnimationRepeat(android.view.animation.Animation animation) {
								
							}
							
							public void onAnimationEnd(android.view.animation.Animation animation) {
								layoutTip.setVisibility(View.GONE);
							}
						});
						ani.start(layoutTip);
					}
				});
				
				// The help text stored under the key "playlist" is reloaded on every restore while
				// the tip is shown.
				txtInfoContent.setText(DataBaseHelper._DataBaseHelper.getDataFromHelpList("playlist"));
			}
		}
	}

	
	Animation ani;
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}

}

/*
 * Settings screen with five on/off options: background music, effect sound, automatic ranking
 * update, game guide and vibration. onCreateView reads each stored preference into a boolean
 * field, sets the matching ToggleButton and shows either the On or the Off image for it. A click
 * on a toggle flips its boolean, updates the image pair through setOptionToggle and writes the new
 * value back through PreferenceManager. The boolean fields, not the ToggleButtons' own checked
 * states, decide both the images and the stored values. setOptionToggle needs view and the image
 * fields, so it may run only after onCreateView has set them.
 */
package com.lordevik.shake.bbshake.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.PreferenceManager;

public class AccountOption extends BaseFragment implements View.OnClickListener {
	/**
	 * Root view, kept so setOptionToggle can post image updates to it.
	 */
	View view;
	
	/**
	 * Local copies of the five preferences. onClick flips these and saves them, and the posted
	 * runnables read them.
	 */
	protected boolean _BGMChecked;
	protected boolean _EffectChecked;
	protected boolean _AutoRankChecked;
	protected boolean _GuideChecked;
	protected boolean _VibrateChecked;
	
	protected ToggleButton _BtnBGM;
	protected ToggleButton _BtnEffectSound;
	protected ToggleButton _BtnAutoRankingUpdate;
	protected ToggleButton _BtnGameGuide;
	protected ToggleButton _BtnVibrate;
	
	/**
	 * Each option has an On and an Off image. After setOptionToggle's runnable runs, one image of
	 * the pair is VISIBLE and the other GONE.
	 */
	protected ImageView _ImgBGMOn;
	protected ImageView _ImgEFSOn;
	protected ImageView _ImgRUPOn;
	protected ImageView _ImgGGDOn;
	protected ImageView _ImgVBROn;
	
	protected ImageView _ImgBGMOff;
	protected ImageView _ImgEFSOff;
	protected ImageView _ImgRUPOff;
	protected ImageView _ImgGGDOff;
	protected ImageView _ImgVBROff;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView( inflater, container, savedInstanceState );
		Super.mainBack.setChangeTopImage(R.drawable.option_txt_option);
		view = inflater.inflate(R.layout.shake_account_option, container, false);

		// Read once when the view is built. Later changes on this screen come only through
		// onClick.
		_BGMChecked = PreferenceManager.preferenceManager.getBGMPreference();
		_EffectChecked = PreferenceManager.preferenceManager.getEffectPreference();
		_AutoRankChecked = PreferenceManager.preferenceManager.getAutoRankPreference();
		_GuideChecked = PreferenceManager.preferenceManager.getGameGuidePreference();
		_VibrateChecked = PreferenceManager.preferenceManager.getVibrationPreference();

		_ImgBGMOn = (ImageView)view.findViewById(R.id.shake_account_option_img_bgmon);
		_ImgEFSOn = (ImageView)view.findViewById(R.id.shake_account_option_img_efson);
		_ImgRUPOn = (ImageView)view.findViewById(R.id.shake_account_option_img_rupon);
		_ImgGGDOn = (ImageView)view.findViewById(R.id.shake_account_option_img_ggdon);
		_ImgVBROn = (ImageView)view.findViewById(R.id.shake_account_option_img_vbron);

		_ImgBGMOff = (ImageView)view.findViewById(R.id.shake_account_option_img_bgmoff);
		_ImgEFSOff = (ImageView)view.findViewById(R.id.shake_account_option_img_efsoff);
		_ImgRUPOff = (ImageView)view.findViewById(R.id.shake_account_option_img_rupoff);
		_ImgGGDOff = (ImageView)view.findViewById(R.id.shake_account_option_img_ggdoff);
		_ImgVBROff = (ImageView)view.findViewById(R.id.shake_account_option_img_vbroff);

		_BtnBGM = (ToggleButton)view.findViewById(R.id.account_option_bgm_togglebutton);
		// setChecked runs before the listener is attached and does not go through onClick, so
		// loading the state does not flip or save anything.
		_BtnBGM.setChecked(_BGMChecked);
		_BtnBGM.setOnClickListener(this);
		_BtnEffectSound = (ToggleButton)view.findViewById(R.id.account_option_efs_togglebutton);
		_BtnEffectSound.setChecked(_EffectChecked);
		_BtnEffectSound.setOnClickListener(this);
		_BtnAutoRankingUpdate = (ToggleButton)view.findViewById(R.id.account_option_rup_togglebutton);
		_BtnAutoRankingUpdate.setChecked(_AutoRankChecked);
		_BtnAutoRankingUpdate.setOnClickListener(this);
		_BtnGameGuide = (ToggleButton)view.findViewById(R.id.account_option_ggd_togglebutton);
		_BtnGameGuide.setChecked(_GuideChecked);
		_BtnGameGuide.setOnClickListener(this);
		_BtnVibrate = (ToggleButton)view.findViewById(R.id.account_option_vbr_togglebutton);
		_BtnVibrate.setChecked(_VibrateChecked);
		_BtnVibrate.setOnClickListener(this);

		// Covers keys 1 to 5 so every image pair matches the loaded value; i < 6 stops after
		// vibration. Any key outside 1 to 5 matches no case and does nothing.
		for(int i = 1; i < 6; i++)
			setOptionToggle(i);
		
		return view;
	}

	// iKey: 1 BGM, 2 effect sound, 3 auto ranking update, 4 game guide, 5 vibration
	protected void setOptionToggle(int iKey) {
		switch(iKey) {
			case 1:
				// Posted to the view's queue, so the change runs later on the UI thread. The
				// runnable reads the field when it runs, not when it is posted. Example: two quick
				// taps before it runs both show the final value.
				view.post(new Runnable() {
					@Override
					public void run() {
						if(_BGMChecked) {
							_ImgBGMOn.setVisibility(View.VISIBLE);
							_ImgBGMOff.setVisibility(View.GONE);
						} else {
							_ImgBGMOn.setVisibility(View.GONE);
							_ImgBGMOff.setVisibility(View.VISIBLE);
						}
					}
				});
				break;
			case 2:
				view.post(new Runnable() {
					@Override
					public void run() {
						if(_EffectChecked) {
							_ImgEFSOn.setVisibility(View.VISIBLE);
							_ImgEFSOff.setVisibility(View.GONE);
						} else {
							_ImgEFSOn.setVisibility(View.GONE);
							_ImgEFSOff.setVisibility(View.VISIBLE);
						}
					}
				});
				break;
			case 3:
				view.post(new Runnable() {
					@Override
					public void run() {
						if(_AutoRankChecked) {
							_ImgRUPOn.setVisibility(View.VISIBLE);
							_ImgRUPOff.setVisibility(View.GONE);
						} else {
							_ImgRUPOn.setVisibility(View.GONE);
							_ImgRUPOff.setVisibility(View.VISIBLE);
						}
					}
				});
				break;
			case 4:
				view.post(new Runnable() {
					@Override
					public void run() {
						if(_GuideChecked) {
							_ImgGGDOn.setVisibility(View.VISIBLE);
							_ImgGGDOff.setVisibility(View.GONE);
						} else {
							_ImgGGDOn.setVisibility(View.GONE);
							_ImgGGDOff.setVisibility(View.VISIBLE);
						}
					}
				});
				break;
			case 5:
				view.post(new Runnable() {
					@Override
					public void run() {
						if(_VibrateChecked) {
							_ImgVBROn.setVisibility(View.VISIBLE);
							_ImgVBROff.setVisibility(View.GONE);
						} else {
							_ImgVBROn.setVisibility(View.GONE);
							_ImgVBROff.setVisibility(View.VISIBLE);
						}
					}
				});
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Each toggle is told apart by its id, and each case follows the same order: flip the
		// field, update the images, then save.
		switch(v.getId()) {
			case R.id.account_option_bgm_togglebutton:
				// Flips the stored value. Example: false becomes true, so the On image is shown
				// and true is saved. The ToggleButton's own checked state flips on its own and is
				// never read here.
				if(!_BGMChecked) _BGMChecked = true;
				else _BGMChecked = false;
				setOptionToggle(1);
				// Saved right away, so the setting persists even if the screen is left at once.
				PreferenceManager.preferenceManager.setBGMPreference(_BGMChecked);
				break;
			case R.id.account_option_efs_togglebutton:
				if(!_EffectChecked) _EffectChecked = true;
				else _EffectChecked = false;
				setOptionToggle(2);
				PreferenceManager.preferenceManager.setEffectPreference(_EffectChecked);
				break;
			case R.id.account_option_rup_togglebutton:
				if(!_AutoRankChecked) _AutoRankChecked = true;
				else _AutoRankChecked = false;
				setOptionToggle(3);
				PreferenceManager.preferenceManager.setAutoRankPreference(_AutoRankChecked);
				break;
			case R.id.account_option_ggd_togglebutton:
				if(!_GuideChecked) _GuideChecked = true;
				else _GuideChecked = false;
				setOptionToggle(4);
				PreferenceManager.preferenceManager.setGameGuidePreference(_GuideChecked);
				break;
			case R.id.account_option_vbr_togglebutton:
				if(!_VibrateChecked) _VibrateChecked = true;
				else _VibrateChecked = false;
				// Key 5 matches the vibration pair, as numbered above setOptionToggle.
				setOptionToggle(5);
				PreferenceManager.preferenceManager.setVibrationPreference(_VibrateChecked);
				break;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}

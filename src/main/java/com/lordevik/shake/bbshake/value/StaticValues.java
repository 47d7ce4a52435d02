/*
 * Keeps shared constants and the menu audio in one instance held in staticValues, set by alloc.
 * init, run from the constructor, sets the cache path, loads seven effect clips from assets into a
 * SoundPool and creates the background-music MediaPlayer, all through Application.context, which
 * must already be set. playEffect checks the user's sound preferences and plays at a volume
 * derived from the music stream, pauseEffect pauses only the music, and dealloc releases both
 * audio objects.
 */
package com.lordevik.shake.bbshake.value;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.utils.PreferenceManager;

import java.io.IOException;

public class StaticValues {

	public static StaticValues staticValues;

	public final String DeckPkg = "com.lordevik.shake.bbshake.deckpkg1";
	public final String DeckPkgName = "Girls' Generation Deck + 20";

	public final String app_id = "YOUR_FACEBOOK_APP_ID";
	public final String facebook_app = "BigBang SHAKE";
	public final String facebook_url = "http://www.facebook.com/examplepage";
	public final String facebook_icon = "http://api.app.example/assets/BBShakeIcon100.png";
	public final String shortURL = "http://on.fb.me/example";
	public final String hashTag = "#SHAKE ";

	public final String ADD_RANK = "msaccountrankupdate.do";
	public final String KEY_ACCOUNT_UID = "accountuid";
	public final String KEY_SELECT_STR = "select";
	public final String KEY_SONG_UID_STR = "songuid";
	public final String KEY_DIFFICULTY_STR = "difficulty";
	public final String KEY_SCORE_STR = "score";
	public final String KEY_GRADE_STR = "grade";
	public final String KEY_SCORE2_STR = "score2";

	/**
	 * Set by init to the app's cache directory with a trailing slash, so callers can append file
	 * names directly.
	 */
	public String EXT_PATH;

	private SoundPool GameEffect;
	private int back;
	private MediaPlayer main_bgm;
	private int main_button;
	private int main_play;
	private int combine;
	private int combine_best;
	private int combine_bad;
	private int combine_error;
	private AudioManager mAudioManager;

	public static void dealloc() {
		// The pool and the music player hold native audio resources, released with the values.
		if (staticValues != null) {
			staticValues.GameEffect.release();
			if (staticValues.main_bgm != null) staticValues.main_bgm.release();
		}
		staticValues = null;
	}

	public static StaticValues alloc() {

		staticValues = new StaticValues();
		return staticValues;
	}

	public StaticValues() {
		init();
	}

	public StaticValues init() {

		EXT_PATH = Application.context.getCacheDir().getPath() + "/";
		
		// At most 8 effects play at once, on the music stream.
		GameEffect = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		AssetManager am = Application.context.getAssets();
		
		// One IOException stops loading the remaining assets, leaving their ids at 0.
		try {
			AssetFileDescriptor afd = am.openFd("all_sound_back.ogg");
			back = GameEffect.load(afd, 1);
			afd.close();
			
			// Created between clip loads, so a failure opening all_sound_back.ogg also skips the
			// music player.
			main_bgm = MediaPlayer.create(Application.context, R.raw.bgm);
			
			afd = am.openFd("main_sound_button.ogg");
			main_button = GameEffect.load(afd, 1);
			afd.close();
			
			afd = am.openFd("main_sound_play.ogg");
			main_play = GameEffect.load(afd, 1);
			afd.close();
			
			afd = am.openFd("combine.ogg");
			combine = GameEffect.load(afd, 1);
			afd.close();
			
			afd = am.openFd("combine_bad.ogg");
			combine_bad = GameEffect.load(afd, 1);
			afd.close();
			
			afd = am.openFd("combine_best.ogg");
			combine_best = GameEffect.load(afd, 1);
			afd.close();
			
			afd = am.openFd("wrong.ogg");
			combine_error = GameEffect.load(afd, 1);
			afd.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mAudioManager = (AudioManager) Application.context.getSystemService(Context.AUDIO_SERVICE);

		return staticValues;
	}
	
	public enum GameEffectSound 
	{
		MAIN_BGM,
		MAIN_BUTTON,
		MAIN_PLAY,
		COMBINE_NORMAL,
		COMBINE_GOOD,
		COMBINE_BAD,
		COMBINE_WRONG,
		BACK_BTN
	}
	
	public void playEffect(GameEffectSound sound)
	{
		// Background music is gated by the BGM preference and every other sound by the effect
		// preference.
		boolean play = false;
		
		if(sound == GameEffectSound.MAIN_BGM)
			play = PreferenceManager.preferenceManager.getBGMPreference();
		else
			play = PreferenceManager.preferenceManager.getEffectPreference();
		
		if(play)
		{
			float actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Scales effects to the current music volume, e.g. level 9 of 15 gives 0.6 on both
			// channels; MAIN_BGM ignores it and starts the player at its own volume.
			float volume = actualVolume / maxVolume;
			
			if(sound == GameEffectSound.MAIN_BGM)
				main_bgm.start();
			else if(sound == GameEffectSound.MAIN_BUTTON)
				GameEffect.play(main_button, volume, volume, 1, 0, 1f);
			else if(sound == GameEffectSound.MAIN_PLAY)
				GameEffect.play(main_play, volume, volume, 1, 0, 1f);
			else if(sound == GameEffectSound.COMBINE_NORMAL)
				GameEffect.play(combine, volume, volume, 1, 0, 1f);
			else if(sound == GameEffectSound.COMBINE_GOOD)
				GameEffect.play(combine_best, volume, volume, 1, 0, 1f);
			else if(sound == GameEffectSound.COMBINE_BAD)
				GameEffect.play(combine_bad, volume, volume, 1, 0, 1f);
			else if(sound == GameEffectSound.COMBINE_WRONG)
				GameEffect.play(combine_error, volume, volume, 1, 0, 1f);
			else if(sound == GameEffectSound.BACK_BTN)
				GameEffect.play(back, volume, volume, 1, 0, 1f);
		}
	}
	
	/**
	 * Pauses only the background music; SoundPool effects already playing continue.
	 */
	public void pauseEffect()
	{
		if(main_bgm.isPlaying())
			main_bgm.pause();
	}
	
	public int getDP(int dp)
	{
		 DisplayMetrics metrics  = Application.context.getResources().getDisplayMetrics();
		 
		 // Converts dp to pixels with the screen density, e.g. 16 dp at density 2.0 gives 32; the
		 // cast truncates fractions.
		 return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}
	
	public Display getDisplay()
	{
		WindowManager wm = (WindowManager) Application.context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
}

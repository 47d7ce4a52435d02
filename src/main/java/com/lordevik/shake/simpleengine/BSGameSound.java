/*
 * Plays the background track and short sound effects for a game and keeps the music clock in
 * static fields. initialize creates the single shared instance on first use or rewinds the
 * existing player; the constructor opens a cached file whose name comes from
 * BSGameOption.bsGameOption.musicPath, so that option must be set first. When the track finishes,
 * the completion listener ends the game through BSGameAction. destroy releases both players and
 * clears the shared instance, so the next initialize builds a new one.
 */
package com.lordevik.shake.simpleengine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;

import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.bbshake.play.AndroidShakeGameActivity;
import com.lordevik.shake.utils.DownloadUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class BSGameSound {
	
	public String strDataPath;
	public MediaPlayer mplayGameBGM;
	public SoundPool mEffectPool;
	private int mClapGameEffect;
	private int mFeverGameEffect;
	private static float volume;
	private int mReadyGameEffect;
	
	public static BSGameSound bsGameSound;
	
	/**
	 * Music clock that BSGameAction_Tap compares with note times; this class only resets it to 0.
	 */
	public static float mCurrentMusicTime;
	public static int mTotalMusicTime;		
	
	public AudioManager mAudioManager;
	
	public Context context = Application.context;
    
	
	/**
	 * The first call builds the shared instance; later calls reuse the loaded track, pausing it,
	 * rewinding it to the start at full volume and zeroing the clock fields.
	 */
	public static void initialize(){
		if(bsGameSound == null){
			bsGameSound = new BSGameSound();
		}else{
			mCurrentMusicTime = 0.f;
	        mTotalMusicTime = 0;
	        

        	bsGameSound.mplayGameBGM.pause();
    		bsGameSound.mplayGameBGM.setVolume(1, 1);
    		bsGameSound.mplayGameBGM.seekTo(0);
	       	
			volume = 1.f;
		}
	}
	  
	/**
	 * Stops and releases both players and clears the shared instance, so the next initialize loads
	 * the track afresh.
	 */
	public void destroy(){
		this.mplayGameBGM.stop();
    	this.mplayGameBGM.setOnCompletionListener(null);
    	
    	DownloadUtils.HashMp3(bsGameSound.strDataPath);
		
    	this.mplayGameBGM.release();
    	this.mEffectPool.release();
		bsGameSound = null;
	}
	
    public BSGameSound(){    	    
    	String SD_PATH = Environment.getExternalStorageDirectory()+"/sjshake/";
    	String LOCAL_PATH = "/sjshake/";
    	
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    		strDataPath = SD_PATH + DownloadUtils.convertMD5(BSGameOption.bsGameOption.musicPath);
    	}else{
    		strDataPath = LOCAL_PATH + DownloadUtils.convertMD5(BSGameOption.bsGameOption.musicPath);
    	}
    	

    	// The track is read from the app cache directory under a name made by
    	// DownloadUtils.convertMD5 from BSGameOption.bsGameOption.musicPath.
    	strDataPath = context.getCacheDir().getPath() + "/" + DownloadUtils.convertMD5(BSGameOption.bsGameOption.musicPath);
		    
    	mCurrentMusicTime = 0.f;
        mTotalMusicTime = 0;
        
        this.mplayGameBGM = new MediaPlayer();
       
    	try {
    		DownloadUtils.HashMp3(strDataPath);
            FileInputStream fis = new FileInputStream(new File(strDataPath));
            FileDescriptor fd = fis.getFD();
            
    		mplayGameBGM.reset();    		
    		mplayGameBGM.setDataSource(fd);   
    		fis.close();
    		
    		mplayGameBGM.prepare();			
			
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
			// An IOException gets one retry of the same open-and-prepare steps; a second failure
			// is ignored.
			try {
				
				DownloadUtils.HashMp3(strDataPath);
	            FileInputStream fis = new FileInputStream(new File(strDataPath));
	            FileDescriptor fd = fis.getFD();
	            
	    		mplayGameBGM.reset();    		
	    		mplayGameBGM.setDataSource(fd);   
	    		fis.close();
	    		
	    		mplayGameBGM.prepare();			
				
			} catch (IOException e1) {;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} 
		
		mplayGameBGM.setVolume(1, 1);
    	
		try {
			// When the track plays to its end, a new BSGameAction ends the game.
			mplayGameBGM.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				
				@Override
				public void onCompletion(MediaPlayer mp) {
					new BSGameAction().gameEnd();
				}
			});	
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		}
				
		// Up to 5 effects can play at once on the music stream; each load returns the sound id
		// kept for playEffect.
		mEffectPool = new SoundPool( 5, AudioManager.STREAM_MUSIC, 0);
    	try {
    		AssetManager assetManager = context.getAssets();
			AssetFileDescriptor descriptor;
			
			descriptor = assetManager.openFd("clap.ogg");
			mClapGameEffect = mEffectPool.load(descriptor, 1);
			descriptor.close();
			
			descriptor = assetManager.openFd("fever.ogg");
			mFeverGameEffect = mEffectPool.load(descriptor, 1);
			descriptor.close();
			
			descriptor = assetManager.openFd("ready.ogg");
			mReadyGameEffect = mEffectPool.load(descriptor, 1);
			descriptor.close();
		    
		} catch (IOException e) {
			e.printStackTrace();			
		}
    	
    	mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        
        volume = 1.0f;
    	
    }
    
    public enum EffectSound{
    	Ready,
    	Clap,
    	Fever
    }
    
    /**
     * Scales effect volume by the music stream's current level over its maximum, so level 6 of 15
     * plays at 0.4 on both channels. The local volume hides the static field of the same name.
     */
    public void playEffect(EffectSound index){
    	float gain = 1.0F;
    	float volume;
		float maxVolume;
		 
		volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);         
		
		gain = volume / maxVolume;
		float left = gain;
		float right = gain;

		if(index == EffectSound.Clap){
			mEffectPool.play(mClapGameEffect, left, right, 1, 0, 1);
		}else if(index == EffectSound.Fever){
			mEffectPool.play(mFeverGameEffect, left, right, 1, 0, 1);
		}else if(index == EffectSound.Ready){
			mEffectPool.play(mReadyGameEffect, left, right, 1, 0, 1);
		}
    }
	
	/**
	 * flags masks the ringer mode; with 3, as the callers shown pass, vibrate and normal modes
	 * give a 60 ms vibration and silent mode gives none.
	 */
	public void playVibeEffect(int flags){
		
		int ringerMode = mAudioManager.getRingerMode() & flags;
		
		switch(ringerMode){
		case AudioManager.RINGER_MODE_VIBRATE:		
			AndroidShakeGameActivity.vibe.vibrate(60);
			break;
		case AudioManager.RINGER_MODE_NORMAL:			
			AndroidShakeGameActivity.vibe.vibrate(60);
			break;
		default:
			break;
		}	
		
	}
	
	/**
	 * Each call lowers the shared volume by 0.02 and applies it; from 1.0 it takes about 50 calls
	 * to drop below zero, after which false is returned. initialize sets the volume back to 1.
	 */
	public boolean playerFadeOut(){
		
		volume -= 0.02;
		mplayGameBGM.setVolume(volume, volume);
		
		boolean isReturns = true;
		
		if (volume < 0.0f){
			isReturns = false;
		}
		return isReturns;
	}	
    
}

/*
 * Drives each game frame. It updates the shared music clock from the background track and runs a
 * 120-frame countdown that plays the Ready effect, then starts the track and switches to Play. It
 * ends the game once the clock passes the time limit, and has every shared control draw into one
 * renderer that is then flushed to GL. The static startAudioPlayed flag and frame counter form a
 * small state machine that BSGameView resets on resume.
 */
package com.lordevik.shake.simpleengine;

import com.lordevik.shake.simplegl.dGLRenderer;
import com.lordevik.shake.simplegl.dGLSprite;
import com.lordevik.shake.simplegl.dGLTexture;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class BSGameUI {
	public static boolean startAudioPlayed = true;
	public static Vector<BSGameControl> mGameControls = new Vector<BSGameControl>();
	public Vector<dGLTexture> _textures = new Vector<dGLTexture>();
	public Vector<dGLSprite> _sprites = new Vector<dGLSprite>();
	public dGLRenderer renderer = new dGLRenderer();

	public BSGameValues values = null;

	public void loadTextures(GL10 gl){}
	public void unloadTextures(){}
	
	public int frame = 120;
	
	public void render(GL10 gl) {
		if (BSGameSound.bsGameSound.mplayGameBGM != null) {
			if( BSGameOption.bsGameOption.status == BSGameOption.GameStatus.Play )
				BSGameSound.mCurrentMusicTime = BSGameSound.bsGameSound.mplayGameBGM.getCurrentPosition() / 1000.f;
		} else {
			BSGameSound.mCurrentMusicTime = 0.f;
		}
		
		// frame is post-decremented, so the controls see countdown values from 120 down to 1 in
		// mode 0.
		if( frame > 0 ) {
			if(startAudioPlayed){
				BSGameSound.bsGameSound.playEffect(BSGameSound.EffectSound.Ready);
				startAudioPlayed = false;	
				BSGameOption.bsGameOption.status = BSGameOption.GameStatus.Ready;
			}
			render(0,frame--);
		}
		else {
			
			// Runs once, when the countdown ends: it starts the BGM, if one is loaded, and switches
			// to Play.
			if(!startAudioPlayed){
				if (BSGameSound.bsGameSound.mplayGameBGM != null)
					BSGameSound.bsGameSound.mplayGameBGM.start();
				startAudioPlayed = true;
				BSGameOption.bsGameOption.status = BSGameOption.GameStatus.Play;
			}
			
			// A limitTime of -1 or lower disables the limit; with limitTime 60 the check fires
			// once music time passes 61 s, and gameEnd runs when playerFadeOut returns false.
			if(BSGameSound.mCurrentMusicTime > BSGameOption.bsGameOption.limitTime+1.f && BSGameOption.bsGameOption.limitTime > -1.0f){
				
				if( BSGameSound.bsGameSound.playerFadeOut() == false)
					new BSGameAction().gameEnd();
			}
			render(BSGameSound.mCurrentMusicTime);
		}

		renderer.render(gl);
	}
	
	
	public void render(double currentTime) {
		for (int i=0; i<mGameControls.size(); i++) {
			
			// Every control is pointed at the current BSGameValues singleton each frame, so a new
			// instance made by alloc is picked up on the next frame.
			mGameControls.get(i).values = BSGameValues.bsGameValues;
			
			mGameControls.get(i).render(renderer, currentTime);
			
		}
	}
	
	public void render(int mode,int frame) {
		for (int i=0; i<mGameControls.size(); i++){
			mGameControls.get(i).values = BSGameValues.bsGameValues;
			mGameControls.get(i).render(renderer, mode, frame);
		}
	}
	
}

/*
 * Hosts the game renderer in a GL surface and ties the Android lifecycle to game state. Pausing
 * drops textures, saves the music position in seconds and pauses the track if the game is in Play,
 * then toggles the renderer. Resuming toggles it back and resets the countdown so BSGameUI replays
 * the Ready sequence before starting the track again.
 */
package com.lordevik.shake.simpleengine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public class BSGameView extends GLSurfaceView implements SurfaceHolder.Callback
{
	SurfaceHolder holder;
	final BSGameRenderer mRenderer = new BSGameRenderer();

	public BSGameView(Context context, BSGameUI gameUI, float width, float height)
	{
		super(context);

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		mRenderer.mGameUI = gameUI;
		mRenderer._width = width;
		mRenderer._height = height;

		this.setRenderer(mRenderer);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		mRenderer.mGameUI.unloadTextures();
		if( BSGameOption.bsGameOption.status  == BSGameOption.GameStatus.Play ){
			BSGameSound.mCurrentMusicTime = BSGameSound.bsGameSound.mplayGameBGM.getCurrentPosition() / 1000.f;
			BSGameSound.bsGameSound.mplayGameBGM.pause();
		}

		mRenderer.togglePause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			mRenderer.togglePause();
			// Resetting frame and startAudioPlayed makes the next render replay the Ready effect
			// and 120-frame countdown.
			mRenderer.mGameUI.frame = 120;
			BSGameUI.startAudioPlayed = true;
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		
		mRenderer.mGameUI.unloadTextures();
	}
}

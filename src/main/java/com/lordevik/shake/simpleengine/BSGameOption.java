/*
 * Holds the settings of one play session: preference flags, time limits, difficulty, file paths,
 * texture mode strings and track data, plus the GameStatus that BSGameAction_Tap checks before
 * judging. The shared instance sits in the static bsGameOption field, which alloc replaces.
 */
package com.lordevik.shake.simpleengine;

import com.lordevik.shake.utils.CardInfo;
import com.lordevik.shake.utils.PreferenceManager;

import org.json.JSONObject;

public class BSGameOption {
	
	public enum GameStatus {
        Loading,
        Ready,
        Pause,
        Play,
        End,
        Destroy,
        PlayList
    };
    
    public boolean isAutoFever, isHidden, isMirror, isVibeCheck;
    public float startTime;
    public int accomplish;
    public float limitTime;
    public boolean isTutorial, firstTimerCall;
    public int select;
    public GameStatus status;
    public static BSGameOption bsGameOption;
    public String musicPath, notePath;
    public String cachePath, songName;
    
    public String TextureMakeMode;
    
    public String TextureBGAniMode;
    public String TextureBGAniSetMode;
    
    public String TextureShakeMode;
    public String TextureShakeBGSetMode;
    
    public String TextureTapMode;
    public String TextureTapBGSetMode;
    
    public JSONObject trackInfo;
    public int gameSpeed;
    public String noteUid;
    
    public CardInfo mCardInfo;

    public int difficulty;
    
    public BSGameValues values;
    
    
    private final String arrDifficulty[] = {"Easy", "Normal", "Hard", "Extreme"};

    public BSGameOption()
    {
        this.init();        
    }
    
    /**
     * Each call builds a new instance and makes it the shared one; existing references keep the
     * old object.
     */
    public static BSGameOption alloc()
    {
    	bsGameOption = new BSGameOption();
    	return bsGameOption;
    }
    
    /**
     * Sets both limits to -1, difficulty to 0, select and speed to 1 and status to null, and
     * rereads the hidden, mirror and vibration flags from PreferenceManager.preferenceManager. It
     * returns the static bsGameOption field.
     */
    public BSGameOption init()
    {
    	this.accomplish = 0;
        this.limitTime = -1.0f;
        this.startTime = -1.0f;
        this.difficulty = 0;
        this.select = 1;
        this.accomplish = 0;
        this.gameSpeed = 1;

        this.isHidden = PreferenceManager.preferenceManager.getHiddenPreference();
        this.isMirror = PreferenceManager.preferenceManager.getMirrorPreference();
        this.mCardInfo = null;
        this.isVibeCheck = PreferenceManager.preferenceManager.getVibrationPreference();
        this.status = null;
        
        return bsGameOption;
    }
    
    /**
     * Difficulty 1 to 4 maps to Easy through Extreme, for example 3 to Hard; any other value falls
     * outside the array.
     */
    public String getDiff(){
    	return arrDifficulty[difficulty - 1];
    }
    
}

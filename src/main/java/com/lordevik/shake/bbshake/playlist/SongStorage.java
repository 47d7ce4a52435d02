/*
 * Holds the selected song's JSON, card info, game mode, difficulty, speed, and mirror and hidden
 * flags, which Detail reads to fill the game options.
 */
package com.lordevik.shake.bbshake.playlist;

import com.lordevik.shake.utils.CardInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class SongStorage {
	private JSONObject _objSelJSON;
	private CardInfo _cardInfo;
	
	private int _iGameMode;
	private int _iGameDifficulty;
	private int _iGameSpeed;
	
	private boolean _mirror;
	private boolean _hidden;
	
	/**
	 * Not set by the constructor, so a caller must assign it before Detail reads it. Detail
	 * compares positions in this list, so its order is what ranks the grades.
	 */
	public ArrayList<String> arrGradeKeys;
	
	public SongStorage(JSONObject objSelJSON, CardInfo cardInfo, int iGameMode, int iGameDifficulty, int iGameSpeed, boolean mirror, boolean hidden) {
		_objSelJSON = objSelJSON;
		_cardInfo = cardInfo;
		_iGameMode = iGameMode;
		_iGameDifficulty = iGameDifficulty;
		_iGameSpeed = iGameSpeed;
		_mirror = mirror;
		_hidden = hidden;
	}
	
	public JSONObject get_objSelJSON() {
		return _objSelJSON;
	}
	public CardInfo get_cardInfo() {
		return _cardInfo;
	}
	public int get_iGameMode() {
		return _iGameMode;
	}
	public int get_iGameDifficulty() {
		return _iGameDifficulty;
	}
	public int get_iGameSpeed() {
		return _iGameSpeed;
	}
	public boolean is_mirror() {
		return _mirror;
	}
	public boolean is_hidden() {
		return _hidden;
	}
	
}

/*
 * Holds one round's score, judgement counts, combo, life and input state in a static singleton
 * that alloc replaces and init resets; life starts at 120 and each reset gives curTab a fresh,
 * unloaded chart.
 */
package com.lordevik.shake.simpleengine;

import com.lordevik.shake.utils.PLog;

import java.util.Hashtable;
import java.util.Map;

public class BSGameValues {
	public static BSGameValues bsGameValues;
	public BSGameAnimation chkAni;
	public int score;
	public int fever;
	public int life;
	public int booster;
	public int combo;
	public boolean startFlash; // 시작할땐 플래시가 켜져있으므로
	public int countOfBad;
	public int countOfGood;
	public int countOfGreat;
	public int countOfMiss;
	public int maxCombo;
	
	public Map<Integer, BSGameAnimation> touchStep;
	
	public int isWheeling; // 0 : not init, -1: CW, 1 : CCW
	public int direction; // 0 : (up, down), 1 : (left, right)
	public int wheelStep;
	public int wheelStep2;
	
	public float lastTime;
	public float angle;
	public float accel; // 음의 가속도도 표현하기 위함

	public int curMode; // 0,1,2 노멀 스타 캔들

	public BSGameTab curTab = null;

	/**
	 * Raises the stored maximum to the current combo before returning it, so a streak counts only
	 * if this runs before combo is reset.
	 */
	public int maxCombo() {
		if (maxCombo < combo)
			maxCombo = combo;
		return maxCombo;
	}

	public BSGameValues() {
		init();
	}

	/**
	 * Replaces the shared instance; code still holding the old object keeps seeing its old values.
	 */
	public static BSGameValues alloc() {
		bsGameValues = new BSGameValues();
		return bsGameValues;
	}

	public void init() {
		chkAni = null;
		score = 0;
		fever = 0;
		life = 120;
		booster = 0;
		combo = 0;
		startFlash = true;
		countOfBad = 0;
		countOfGood = 0;
		countOfGreat = 0;
		countOfMiss = 0;
		maxCombo = 0;
		touchStep = new Hashtable<Integer, BSGameAnimation>();
		
		isWheeling = 0;
		direction = 0;
		wheelStep = 0;
		wheelStep2 = 0;
		
		
		angle = 0;
		accel = 0;

		curMode = 0;
		curTab = new BSGameTab();
		PLog.d("GameResult", "init booster : " + booster);
	}
}

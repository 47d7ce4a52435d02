package com.lordevik.shake.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.bbshake.value.StaticInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent settings and account values, kept in the SharedPreferences file "shake_preference".
 */
public class PreferenceManager {

	public static PreferenceManager preferenceManager;

	private static final String PREF_NAME = "shake_preference";

	private SharedPreferences pref;

	public PreferenceManager() {
		init();
	}

	public static PreferenceManager alloc() {
		preferenceManager = new PreferenceManager();
		return preferenceManager;
	}

	public PreferenceManager init() {
		pref = Application.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return preferenceManager;
	}

	public static void dealloc() {
		preferenceManager = null;
	}

	private void putString(String key, String value) {
		pref.edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		pref.edit().putBoolean(key, value).commit();
	}

	private void putInt(String key, int value) {
		pref.edit().putInt(key, value).commit();
	}

	// 회원 정보
	public boolean getAccountUID() {
		StaticInfo.staticInfo.AccountUID = pref.getString("account_uid", "");
		return StaticInfo.staticInfo.AccountUID.length() > 0;
	}

	public void setAccountUID() {
		putString("account_uid", StaticInfo.staticInfo.AccountUID);
	}

	public String getAccountValuesPreference() {
		String json = pref.getString("account_values", "");
		try {
			StaticInfo.staticInfo.accountValues = new JSONObject(json);
		} catch (JSONException e) {
			StaticInfo.staticInfo.accountValues = new JSONObject();
		}
		return json;
	}

	public void setAccountValuesPreference(String json) {
		putString("account_values", json);
	}

	public String getReferenceUID() {
		StaticInfo.staticInfo.referenceUniqueId = pref.getString("reference_uid", "");
		return StaticInfo.staticInfo.referenceUniqueId;
	}

	public void setReferenceUID() {
		putString("reference_uid", StaticInfo.staticInfo.referenceUniqueId);
	}

	// push, 버전
	public String getC2dmSignature() {
		return pref.getString("c2dm_signature", "");
	}

	public void setC2dmSignature(String signature) {
		putString("c2dm_signature", signature);
	}

	public String getVersionName() {
		return pref.getString("version_name", "");
	}

	public void setVersionName(String name) {
		putString("version_name", name);
	}

	// 옵션
	public boolean getBGMPreference() {
		return pref.getBoolean("bgm", true);
	}

	public void setBGMPreference(boolean on) {
		putBoolean("bgm", on);
	}

	public boolean getEffectPreference() {
		return pref.getBoolean("effect", true);
	}

	public void setEffectPreference(boolean on) {
		putBoolean("effect", on);
	}

	public boolean getAutoRankPreference() {
		return pref.getBoolean("auto_rank", false);
	}

	public void setAutoRankPreference(boolean on) {
		putBoolean("auto_rank", on);
	}

	public boolean getGameGuidePreference() {
		return pref.getBoolean("game_guide", true);
	}

	public void setGameGuidePreference(boolean on) {
		putBoolean("game_guide", on);
	}

	public boolean getVibrationPreference() {
		return pref.getBoolean("vibration", true);
	}

	public void setVibrationPreference(boolean on) {
		putBoolean("vibration", on);
	}

	public boolean getHiddenPreference() {
		return pref.getBoolean("hidden", false);
	}

	public void setHiddenPreference(boolean on) {
		putBoolean("hidden", on);
	}

	public boolean getMirrorPreference() {
		return pref.getBoolean("mirror", false);
	}

	public void setMirrorPreference(boolean on) {
		putBoolean("mirror", on);
	}

	// 1 tap, 2 shake
	public int getGameModePreference() {
		return pref.getInt("game_mode", 1);
	}

	public void setGameModePreference(int mode) {
		putInt("game_mode", mode);
	}

	// 1 easy .. 4 extreme
	public int getLevelPreference() {
		return pref.getInt("level", 1);
	}

	public void setLevelPreference(int level) {
		putInt("level", level);
	}

	// 1, 2, 4, 8
	public int getSpeedPreference() {
		return pref.getInt("speed", 1);
	}

	public void setSpeedPreference(int speed) {
		putInt("speed", speed);
	}

	public long getReleasePreference() {
		return pref.getLong("release", -1);
	}

	public void setReleasePreference(long release) {
		pref.edit().putLong("release", release).commit();
	}

	// Twitter
	public String getTwitterToken() {
		return pref.getString("twitter_token", "");
	}

	public String getTwitterSecret() {
		return pref.getString("twitter_secret", "");
	}

	public void setTwitterToken(String token, String secret) {
		pref.edit().putString("twitter_token", token).putString("twitter_secret", secret).commit();
	}
}

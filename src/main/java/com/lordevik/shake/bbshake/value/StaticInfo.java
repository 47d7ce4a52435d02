/*
 * Holds process-wide session values — device identifiers, account fields, the selected song — in
 * one instance reached through the static staticInfo field, which alloc sets and dealloc clears.
 * The constructor resets the fields through init, reading both device ids from
 * DeviceUtils.deviceUtils, so that must exist first.
 */
package com.lordevik.shake.bbshake.value;

import com.lordevik.shake.bbshake.playlist.SongStorage;
import com.lordevik.shake.utils.DeviceUtils;

import org.json.JSONObject;

public class StaticInfo {

	public static StaticInfo staticInfo;
	public final String MSCode ="BBN";
	
	public boolean isMultiTouch;
	public String DeviceUID;
	public String NewDeviceUID;
	public String AccountUID;
	public long Release;
	public String Nickname;
	public String mSignature;
	public JSONObject accountValues;
	public long lastUpdate;
	public SongStorage selectedSong;
	public String referenceUniqueId;
	public boolean CHANGESYNC;

	
	public StaticInfo() {
		
		init();
	}

	public static StaticInfo alloc() {

		staticInfo = new StaticInfo();
		return staticInfo;
	}
	
	/**
	 * Walks the string from its last character and inserts a comma after every third one except at
	 * the front, e.g. "1234567" gives "1,234,567" and "123" stays "123".
	 */
	public String setTextComma(String number)
	{
		int count = 0;
		String returnNumber = new String();
		
		for(int k=number.length()-1;k>=0;k--)
		{
			count++;
			returnNumber = number.charAt(k) + returnNumber;
			if(k>0 && count == 3)
			{
				returnNumber = "," + returnNumber;
				count = 0;
			}
		}
		return returnNumber;
	}

	public StaticInfo init() {

		DeviceUID = DeviceUtils.deviceUtils.getDeviceUID();
		NewDeviceUID = DeviceUtils.deviceUtils.getNewDeviceUID();
		
		AccountUID = null;
		Nickname = null;
		Release = -1;

		accountValues = new JSONObject();
		
		mSignature = null;

		isMultiTouch = true;
		
		selectedSong = null;
		
		return staticInfo;
	}

	public static void dealloc()
	{
		staticInfo = null;
	}
}

/*
 * Each test launches the program and then calls the static helper instance it sets up. The tests
 * cover stored play lists and the byte encoding of their rows, help text chosen by the device
 * language, and the best stored score per mode, song and difficulty.
 */
package com.lordevik.shake.value;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.playlist.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/** The database rules, on the DataBaseHelper RootActivity makes at start. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

	@Test
	public void storedPlaylistReadsBackThroughCryptoCode() throws Exception {
		Launcher.launch(true);
		DataBaseHelper db = DataBaseHelper._DataBaseHelper;
		String json = "{\"code\":\"OK\",\"grades\":[\"GS\"],\"list\":[{\"title\":\"노래 Morning\"}]}";
		// Storing a play list returns null; called with time 0 and no json, the method returns the
		// newest row instead, as a map holding json and lasttime.
		assertEquals(null, db.chkDataFromPlayList(100L, "{\"list\":[]}"));
		db.chkDataFromPlayList(200L, json);

		HashMap<String, Object> newest = db.chkDataFromPlayList(0, null);
		assertEquals(json, newest.get("json"));
		// The newest row is the 200 one, stored last.
		assertEquals(200L, newest.get("lasttime"));

		// the row holds the encoded bytes, not the text
		db.openDataBase();
		// Reads the raw blob of the newest row, the highest no.
		Cursor c = db.mDataBase.rawQuery("select json from playlist2 order by no desc limit 1", null);
		c.moveToNext();
		byte[] stored = c.getBlob(0);
		c.close();
		db.mDataBase.close();
		assertFalse(Arrays.equals(json.getBytes("UTF-8"), stored));
		// cryptoCode applied to the stored bytes gives back the original text.
		assertArrayEquals(json.getBytes("UTF-8"), DataBaseHelper.cryptoCode(stored));
	}

	@Test
	public void helpTextFollowsDeviceLanguage() throws Exception {
		Launcher.launch(true);
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.KOREA);
			assertTrue(DataBaseHelper._DataBaseHelper.getDataFromHelpList("playlist").matches(".*[가-힣].*"));
			// a locale with a script ("ko_KR_#Kore") is read by its language too
			Locale.setDefault(Locale.forLanguageTag("ko-Kore-KR"));
			assertTrue(DataBaseHelper._DataBaseHelper.getDataFromHelpList("playlist").matches(".*[가-힣].*"));
			assertTrue(DataBaseHelper._DataBaseHelper.getDataFromHelpList("loading", 1).matches(".*[가-힣].*"));
			Locale.setDefault(Locale.US);
			String tip = DataBaseHelper._DataBaseHelper.getDataFromHelpList("playlist");
			// Under US only printable ASCII appears; the tip itself is the failure message.
			assertTrue(tip, tip.matches("[ -~]+"));
			// The loading help at index 2 is read in English.
			assertEquals("Long notes must be held until they end.", DataBaseHelper._DataBaseHelper.getDataFromHelpList("loading", 2));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void bestScoreIsTheHighestStoredForModeSongAndDifficulty() throws Exception {
		Launcher.launch(true);
		for (int score : new int[] {900, 12000, 5000})
			Player.recordScore("S2", 2, 3, score);
		// A higher score in mode 1 must not count for mode 2.
		Player.recordScore("S2", 1, 3, 99999);
		assertEquals(12000, DataBaseHelper._DataBaseHelper.getDataFromResult(2, 3, "S2"));
		// -1 is returned for a difficulty or a song with no stored score.
		assertEquals(-1, DataBaseHelper._DataBaseHelper.getDataFromResult(2, 4, "S2"));
		assertEquals(-1, DataBaseHelper._DataBaseHelper.getDataFromResult(2, 3, "S1"));
	}
}

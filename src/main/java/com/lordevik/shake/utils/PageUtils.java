package com.lordevik.shake.utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits the deck list (mscard_mydeck_a.do "list") into the pages of the deck grid: plain pages of
 * PAGE_SIZE cards, one page per member and one page per grade.
 */
public class PageUtils {

	// Cards per page: the deck grid (shake_thedeck) shows 4 x 2 cells
	private static final int PAGE_SIZE = 8;

	public int iMaxPage = 1;
	// Member pages in the deck screen's order; grade pages from the best grade down.
	public String[] strArtistName = { "BB", "DS", "GD", "SR", "TOP", "TY" };
	public String[] strGrade = { "GS", "SS", "S", "A", "B", "C" };

	/**
	 * Element i holds page i under the key String.valueOf(i). There is always at least one page.
	 */
	public ArrayList<HashMap<String, JSONArray>> setPagingList(JSONArray list) throws JSONException {
		ArrayList<HashMap<String, JSONArray>> pages = new ArrayList<HashMap<String, JSONArray>>();

		iMaxPage = Math.max(1, (list.length() + PAGE_SIZE - 1) / PAGE_SIZE);
		for (int i = 0; i < iMaxPage; i++) {
			JSONArray page = new JSONArray();
			for (int j = i * PAGE_SIZE; j < list.length() && j < (i + 1) * PAGE_SIZE; j++) {
				page.put(list.getJSONObject(j));
			}
			HashMap<String, JSONArray> map = new HashMap<String, JSONArray>();
			map.put(String.valueOf(i), page);
			pages.add(map);
		}
		return pages;
	}

	/**
	 * Element i holds the cards whose "artist_name" is strArtistName[i], keyed by that name. The
	 * names come from the server's "artists" list.
	 */
	public ArrayList<HashMap<String, JSONArray>> setArtistsSortList(JSONArray list, JSONArray artists) throws JSONException {
		for (int i = 0; i < artists.length() && i < strArtistName.length; i++) {
			strArtistName[i] = artists.getString(i);
		}
		return sortList(list, "artist_name", strArtistName);
	}

	/**
	 * Element i holds the cards whose "grade_name" is strGrade[i], keyed by that grade. The grades
	 * come from the server's "grades" list.
	 */
	public ArrayList<HashMap<String, JSONArray>> setGradeSortList(JSONArray list, JSONArray grades) throws JSONException {
		for (int i = 0; i < grades.length() && i < strGrade.length; i++) {
			strGrade[i] = grades.getString(i);
		}
		return sortList(list, "grade_name", strGrade);
	}

	private ArrayList<HashMap<String, JSONArray>> sortList(JSONArray list, String key, String[] names) throws JSONException {
		ArrayList<HashMap<String, JSONArray>> pages = new ArrayList<HashMap<String, JSONArray>>();

		for (int i = 0; i < names.length; i++) {
			JSONArray page = new JSONArray();
			for (int j = 0; j < list.length(); j++) {
				if (names[i].equals(list.getJSONObject(j).getString(key))) {
					page.put(list.getJSONObject(j));
				}
			}
			HashMap<String, JSONArray> map = new HashMap<String, JSONArray>();
			map.put(names[i], page);
			pages.add(map);
		}
		return pages;
	}

	/**
	 * Drops the two combined cards (by "card_get_uid") and appends the new one.
	 */
	public JSONArray setCombineList(JSONArray list, JSONObject card, String uid1, String uid2) throws JSONException {
		JSONArray result = new JSONArray();

		for (int i = 0; i < list.length(); i++) {
			String uid = list.getJSONObject(i).getString("card_get_uid");
			if (!uid.equals(uid1) && !uid.equals(uid2)) {
				result.put(list.getJSONObject(i));
			}
		}
		result.put(card);
		return result;
	}

	/**
	 * Appends the bought cards.
	 */
	public JSONArray addCard(JSONArray list, JSONArray cards) throws JSONException {
		for (int i = 0; i < cards.length(); i++) {
			list.put(cards.getJSONObject(i));
		}
		return list;
	}
}

/*
 * Checks the rank screen opened from the main menu against rounds that other players post to the
 * server. ranked posts one score for a new player; given a playmode, it first redeems a coupon,
 * takes the first deck card and reports a card round. nicks reads the nick of every adapter item.
 * row draws one adapter row and checks its rank image, and sort picks an entry in the sort menu
 * and waits for a player to appear. The single test covers tap and shake modes, the contents of a
 * row, refetching only when the sort changes, and how the sort menu opens and closes.
 */
package com.lordevik.shake.rank;

import static com.lordevik.shake.playlist.Player.image;
import static com.lordevik.shake.Players.post;
import static com.lordevik.shake.playlist.Player.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.playlist.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The ranking from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {

	/** Another player's ranked round: select 1 tap / 2 shake; a playmode means a round reported with that mode and a card. */
	static String ranked(String song, int select, int difficulty, long score, String playmode) throws Exception {
		// Each call makes a fresh player, so the returned id is the nick the list shows, and
		// rounds from separate calls never share a row.
		String player = Player.otherPlayer();
		if (playmode != null) {
			// The coupon gives the new player cards, because the card round below needs one; the
			// first entry of the deck list is the card used.
			post("mscoupon_a.do", "deviceuid", player, "coupon", "SHAKE10CARDS");
			String card = new JSONObject(post("mscard_mydeck_a.do", "deviceuid", player)).getJSONArray("list")
					.getJSONObject(0).getString("card_get_uid");
			post("mscard_result_a.do", "deviceuid", player, "trakuid", song, "playmode", playmode, "carduid", card);
		}
		// The numbers go as strings because every value post sends is text.
		post("msaccountrankupdate.do", "deviceuid", player, "select", "" + select, "songuid", song,
				"difficulty", "" + difficulty, "score", "" + score);
		return player;
	}

	static List<String> nicks(ListView list) {
		List<String> nicks = new ArrayList<String>();
		// Items are read through the adapter rather than through child views, so rows out of sight
		// count too; a list with no adapter yet gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			nicks.add(((JSONObject) list.getAdapter().getItem(i)).optString("nick"));
		return nicks;
	}

	/** The row of a player as the list draws it, and the rank image that position must show. */
	static View row(ListView list, String nick) throws Exception {
		// The nick must be in the list: position 0 draws the first row and must show rank_1,
		// position 1 must show rank_2, and so on.
		int position = nicks(list).indexOf(nick);
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(list.getResources().getIdentifier("rank_" + (position + 1), "drawable", "com.lordevik.shake.bbshake"),
				image(row, R.id.shake_ranklist_img_rank));
		return row;
	}

	/** Picks a sort in the menu and waits until the list holds the player. */
	static void sort(RootActivity root, int button, final ListView list, final String player) throws Exception {
		// The sort entries can only be reached once the setting button has opened the menu.
		root.findViewById(R.id.shake_ranklist_btn_setting).performClick();
		root.findViewById(button).performClick();
		assertTrue(Launcher.waitFor(() -> nicks(list).contains(player)));
	}

	@Test
	public void rankingSortsModesAndRows() throws Exception {
		// Tap mode (select 1) at difficulty 3 with no card round, drawn with the hard image; the
		// shaker below uses select 2 at difficulty 4 with a card round, drawn with the extreme
		// image.
		final String tapper = ranked("S1", 1, 3, 1987654321L, null);
		String shaker = ranked("S2", 2, 4, 1876543210L, "8|true|true");
		RootActivity root = Player.newUserOnMainMenu();
		View screen = root.getWindow().getDecorView();
		root.findViewById(R.id.shake_iMgbtn_Rank).performClick();
		Launcher.settle(100);
		final ListView list = (ListView) root.findViewById(R.id.tblRankList);

		// TODAY in tap mode: the TAB rows only
		assertTrue(Launcher.waitFor(() -> nicks(list).contains(tapper)));
		// The default view is today in tap mode, so the shake round posted just before stays out.
		assertFalse(nicks(list).contains(shaker));
		View row = row(list, tapper);
		assertEquals("Morning Drive", text(row, R.id.shake_ranklist_txt_title));
		assertEquals(tapper, text(row, R.id.shake_ranklist_txt_nickname));
		assertEquals(R.drawable.playlist_btn_hard, image(row, R.id.shake_ranklist_img_difficulty));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.shake_ranklist_img_card).getVisibility());
		assertEquals(R.drawable.gameresult_img_x1, image(row, R.id.shake_ranklist_img_speed));
		assertEquals(R.drawable.gameresult_img_hidden_s, image(row, R.id.shake_ranklist_img_mirror));
		assertEquals(R.drawable.gameresult_img_mirror_s, image(row, R.id.shake_ranklist_img_hidden));
		// The score is drawn with thousands separators.
		assertEquals("1,987,654,321", text(row, R.id.shake_ranklist_txt_score));

		// shake: the other rows, here with a card and speed 8, mirror and hidden
		root.findViewById(R.id.btnShake).performClick();
		// A fixed wait is used here rather than waitFor, since the check that follows is that the
		// tapper is gone.
		Launcher.settle(500);
		assertFalse(nicks(list).contains(tapper));
		row = row(list, shaker);
		assertEquals("Neon Steps", text(row, R.id.shake_ranklist_txt_title));
		assertEquals(R.drawable.playlist_btn_extreme, image(row, R.id.shake_ranklist_img_difficulty));
		assertEquals(View.VISIBLE, row.findViewById(R.id.shake_ranklist_img_card).getVisibility());
		assertEquals(new JSONObject(post("mscard_mydeck_a.do", "deviceuid", shaker)).getJSONArray("list").getJSONObject(0)
				.getString("mscard_name"), text(row, R.id.shake_ranklist_txt_cardname));
		assertEquals(R.drawable.gameresult_img_x8, image(row, R.id.shake_ranklist_img_speed));
		assertEquals(R.drawable.gameresult_img_hidden, image(row, R.id.shake_ranklist_img_mirror));
		assertEquals(R.drawable.gameresult_img_mirror, image(row, R.id.shake_ranklist_img_hidden));
		assertEquals("1,876,543,210", text(row, R.id.shake_ranklist_txt_score));

		// the menu fetches again only when the sort changes
		String late = ranked("S3", 2, 1, 1500000000L, null);
		sort(root, R.id.shake_ranklist_btn_month, list, late);
		assertEquals(R.drawable.rank_btn_month, image(screen, R.id.shake_ranklist_btn_setting));
		// Posted after the month fetch; choosing month again must not fetch, so this player stays
		// out until a different sort is chosen.
		String later = ranked("S3", 2, 2, 1400000000L, null);
		root.findViewById(R.id.shake_ranklist_btn_setting).performClick();
		root.findViewById(R.id.shake_ranklist_btn_month).performClick();
		// The earlier player is still there at once, because choosing the same sort leaves the
		// list as it was.
		assertTrue(nicks(list).contains(late));
		Launcher.settle(1000);
		assertFalse(nicks(list).contains(later));
		// Switching to total fetches again and brings in the later round.
		sort(root, R.id.shake_ranklist_btn_total, list, later);
		assertEquals(R.drawable.rank_btn_total, image(screen, R.id.shake_ranklist_btn_setting));

		// the menu button tapped again while its menu is open keeps the one menu; its background closes it
		root.findViewById(R.id.shake_ranklist_btn_setting).performClick();
		// This is the menu's background view, which is shown only while the menu is open.
		View menu = root.findViewById(R.id.shake_ranklist_btn_bgsetting);
		root.findViewById(R.id.shake_ranklist_btn_setting).performClick();
		assertTrue(menu.isShown());
		menu.performClick();
		assertFalse(menu.isShown());
	}
}

/*
 * Tests the card screens against the test server: paging and sorting the deck, combining two
 * cards, deck expansion and card packages through StoreManager, the card list page online and
 * offline, and using a card from the song list. The public helpers, shared with the shop tests,
 * make a user, grant card packages through the purchase endpoint, cut the network, tap views, read
 * texts and dialog messages, and play the system's part around StoreManager. deck reads the
 * account's deck from the server; the asserts rely on its order being the order of the app's grid,
 * 8 cards to a page, which tapCard and the index math use. pair finds two deck indices by grade
 * gap and artist for the combine tests.
 */
package com.lordevik.shake.cardlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.cardlist.CardDeck;
import com.lordevik.shake.bbshake.cardlist.CardList;
import com.lordevik.shake.bbshake.cardlist.CardMenu;
import com.lordevik.shake.bbshake.cardlist.PlayListDeck;
import com.lordevik.shake.bbshake.play.LoadingActivity;
import com.lordevik.shake.bbshake.playlist.MiniShop;
import com.lordevik.shake.bbshake.playlist.PlayList;
import com.lordevik.shake.bbshake.shop.StoreManager;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.utils.CardInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

/** The card menu, my deck, combining, more cards, the card list and using a card in the song list. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	/**
	 * Grade names from lowest to highest; a name's index gives its place in this order.
	 */
	static final List<String> GRADES = Arrays.asList("C", "B", "A", "S", "SS", "GS");

	// helpers shared with the shop tests

	public static RootActivity newUser() throws Exception {
		// Returns the activity that newPlayer started for a new account with a generated nickname.
		return Players.newPlayer(Players.nick());
	}

	/** The account bought a card package of 10, 20 or 30 cards earlier. */
	public static void giveCards(int count) throws Exception {
		// A purchase of the card package with transactionType "N" grants the account count cards.
		Players.post("msbuy_object_a.do", "uuid", StaticInfo.staticInfo.AccountUID, "productId",
				"com.lordevik.shake.bbshake.card" + count, "transactionType", "N");
	}

	static JSONArray deck() throws Exception {
		// The server's deck list for the current account; the tests treat its order as the grid's
		// order.
		return new JSONObject(Players.post("mscard_mydeck_a.do", "accountuid", StaticInfo.staticInfo.AccountUID)).getJSONArray("list");
	}

	/**
	 * No network. Launcher.setOnline(false) leaves Robolectric with no Wi-Fi or mobile network at all,
	 * where a device still reports both as disconnected (the app asks for them).
	 */
	public static void goOffline() {
		// After setOnline(false), both Wi-Fi and mobile are given a disconnected state so the
		// app's queries for each type still get an answer.
		Launcher.setOnline(false);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	public static void click(View v) throws Exception {
		// A hidden view fails here, and performClick is true only when a click listener handled
		// it.
		assertTrue(v.isShown());
		assertTrue(v.performClick());
		// The settle lets the click's effects on the main looper run.
		Launcher.settle(300);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the custom dialog on screen, or null. */
	public static String shownMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown, when the latest one is closed, or when it has no message
		// view.
		View t = d == null || !d.isShowing() ? null : d.findViewById(R.id.shake_customdialog_txt_message);
		return t == null ? null : ((TextView) t).getText().toString();
	}

	public static void closeDialog() throws Exception {
		click(ShadowDialog.getLatestDialog().findViewById(R.id.shake_customdialog_img_positive_check));
	}

	/**
	 * The system's part for a StoreManager started for result: runs it, confirms its transaction
	 * dialog if it shows one, and hands its result back to the root activity. Returns the StoreManager.
	 */
	public static Activity runStore(RootActivity root, IntentForResult started) throws Exception {
		// The started intent must name StoreManager; the intent itself then starts it.
		assertEquals(StoreManager.class.getName(), started.intent.getComponent().getClassName());
		// setup takes the store through create, start and resume, as the system would.
		final Activity store = Robolectric.buildActivity(StoreManager.class, started.intent).setup().get();
		// The wait ends when the store finishes by itself or shows its success message; its
		// outcome is checked by the assert after the click.
		Launcher.waitFor(() -> store.isFinishing() || String.valueOf(shownMessage()).startsWith("Successfully purchased"));
		// Still open means the success dialog is showing, and confirming it finishes the store.
		if (!store.isFinishing())
			click(ShadowDialog.getLatestDialog().findViewById(R.id.shake_customdialog_img_positive_check));
		assertTrue(store.isFinishing());
		// The result goes back under the original intent, so root handles it as the answer to its
		// own request.
		shadowOf(root).receiveResult(started.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		Launcher.settle(1000);
		return store;
	}

	static int grade(JSONObject card) throws Exception {
		// The grade is the name's position plus one, capped at 5: C is 1, A is 3, S is 4, and SS
		// and GS both count as 5; an unknown name gives 0.
		return Math.min(5, GRADES.indexOf(card.getString("grade_name")) + 1);
	}

	static RootActivity openDeck(int cards) throws Exception {
		RootActivity root = newUser();
		// Packages hold at most 30 cards, so 40 cards come as 30 and then 10.
		for (int n = cards; n > 0; n -= Math.min(n, 30))
			giveCards(Math.min(n, 30));
		return openDeck(root);
	}

	static RootActivity openDeck(final RootActivity root) throws Exception {
		click(root.findViewById(R.id.shake_iMgbtn_Card));
		assertTrue(root.visibleFragment() instanceof CardMenu);
		click(root.findViewById(R.id.shake_card_btn_thedeck));
		assertTrue(root.visibleFragment() instanceof CardDeck);
		// The deck is loaded once the count on screen equals the server's deck size.
		final String count = "" + deck().length();
		assertTrue(Launcher.waitFor(() -> count.equals(text(root, R.id.shake_thedeck_txt_exsitnum))));
		return root;
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.shake_thedeck_grid_list);
	}

	static String cellUid(Activity a, int i) {
		// Each grid cell carries its card's CardInfo as its tag.
		return ((CardInfo) grid(a).getChildAt(i).getTag()).getCardGetUID();
	}

	/** Pages to the card's page of the whole deck (8 a page) and taps it. */
	static void tapCard(RootActivity root, int index) throws Exception {
		// The page label counts from 1, so card index i is on page i / 8 + 1 in cell i % 8; index
		// 19 is on page 3, cell 3.
		while (Integer.parseInt(text(root, R.id.shake_thedeck_txt_page)) < index / 8 + 1)
			click(root.findViewById(R.id.shake_thedeck_btn_right));
		while (Integer.parseInt(text(root, R.id.shake_thedeck_txt_page)) > index / 8 + 1)
			click(root.findViewById(R.id.shake_thedeck_btn_left));
		click(grid(root).getChildAt(index % 8));
	}

	/** The card copies in the combine slots. */
	static int slotCopies(Activity a) {
		// Cards put in the combine slots are child views of the deck layout tagged with CardInfo;
		// no other child has that tag.
		ViewGroup layout = (ViewGroup) a.findViewById(R.id.shake_thedeck_layout);
		int n = 0;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i).getTag() instanceof CardInfo)
				n++;
		return n;
	}

	static void untapSlots(Activity a) throws Exception {
		ViewGroup layout = (ViewGroup) a.findViewById(R.id.shake_thedeck_layout);
		// Going backwards keeps the remaining indices valid when a click takes its slot copy off
		// the layout, as the count of 0 after this shows.
		for (int i = layout.getChildCount() - 1; i >= 0; i--)
			if (layout.getChildAt(i).getTag() instanceof CardInfo)
				click(layout.getChildAt(i));
	}

	@Test
	public void myDeckPagesAndSorts() throws Exception {
		RootActivity root = openDeck(40);
		JSONArray cards = deck();
		assertEquals("40", text(root, R.id.shake_thedeck_txt_decknum));
		assertEquals("1", text(root, R.id.shake_thedeck_txt_page));
		// 40 cards at 8 a page make 5 pages.
		assertEquals("5", text(root, R.id.shake_thedeck_txt_allpage));
		for (int i = 0; i < 8; i++)
			assertEquals(cards.getJSONObject(i).getString("card_get_uid"), cellUid(root, i));

		// Left on page 1 stays on page 1.
		click(root.findViewById(R.id.shake_thedeck_btn_left));
		assertEquals("1", text(root, R.id.shake_thedeck_txt_page));
		// Five clicks from page 1 stop at page 5, which holds cards 32 to 39.
		for (int i = 0; i < 5; i++)
			click(root.findViewById(R.id.shake_thedeck_btn_right));
		assertEquals("5", text(root, R.id.shake_thedeck_txt_page));
		for (int i = 0; i < 8; i++)
			assertEquals(cards.getJSONObject(32 + i).getString("card_get_uid"), cellUid(root, i));

		// member pages in the order BB, DS, GD, SR, TOP, TY; grade pages from GS down to C
		String[][] sorts = {{"artist_name", "BB", "DS", "GD", "SR", "TOP", "TY"}, {"grade_name", "GS", "SS", "S", "A", "B", "C"}};
		int[] memberNames = {R.string.BB, R.string.DS, R.string.GD, R.string.SR, R.string.TOP, R.string.TY};
		for (String[] sort : sorts) {
			click(root.findViewById(R.id.shake_thedeck_layout_page));
			boolean member = sort[0].equals("artist_name");
			click(root.findViewById(member ? R.id.shake_thedeck_btn_member : R.id.shake_thedeck_btn_grade));
			// The sorted views hide the page number.
			assertFalse(root.findViewById(R.id.shake_thedeck_txt_page).isShown());
			// Seven pages are walked but p stops at 6, so Right on the last group stays on it.
			for (int page = 1; page <= 7; page++) {
				int p = Math.min(page, 6);
				// Member pages show the member's string resource; grade pages show the grade name
				// itself.
				assertEquals(member ? root.getString(memberNames[p - 1]) : sort[p],
						text(root, member ? R.id.shake_thedeck_txt_member : R.id.shake_thedeck_txt_grade));
				int count = 0;
				for (int i = 0; i < cards.length(); i++)
					if (cards.getJSONObject(i).getString(sort[0]).equals(sort[p]))
						count++;
				// The adapter holds every card with that value; only the cells on screen are
				// checked one by one below.
				assertEquals(count, grid(root).getAdapter().getCount());
				for (int i = 0; i < grid(root).getChildCount(); i++)
					assertEquals(sort[p], ((CardInfo) grid(root).getChildAt(i).getTag()).getJSONObject().getString(sort[0]));
				click(root.findViewById(R.id.shake_thedeck_btn_right));
			}
		}
		click(root.findViewById(R.id.shake_thedeck_layout_page));
		// All cards again, back at page 1 of 5.
		click(root.findViewById(R.id.shake_thedeck_btn_all));
		assertEquals("1", text(root, R.id.shake_thedeck_txt_page));
		assertEquals("5", text(root, R.id.shake_thedeck_txt_allpage));
	}

	@Test
	public void combineRulesAndErrors() throws Exception {
		RootActivity root = newUser();
		giveCards(30);
		JSONArray cards = deck();
		// The loop below joins its tests with | rather than ||, so every pass runs all three
		// searches and assigns all three arrays: a grade gap of 2 or more, and gaps of at most 1
		// with other or the same artist.
		int[] farGrades, otherArtists, match;
		// more cards until the deck holds the three kinds of pair
		while ((farGrades = pair(cards, 2, 5, null)) == null | (otherArtists = pair(cards, 0, 1, false)) == null
				| (match = pair(cards, 0, 1, true)) == null) {
			giveCards(10);
			cards = deck();
		}
		// The deck is opened only after the last cards were added, so the grid shows the final
		// deck.
		openDeck(root);

		// Combining with empty slots shows combine_error.
		click(root.findViewById(R.id.shake_thedeck_btn_bgcombine));
		assertEquals(root.getString(R.string.combine_error), shownMessage());
		closeDialog();

		tapCard(root, farGrades[0]);
		assertEquals(1, slotCopies(root));
		tapCard(root, farGrades[1]);
		// A second card two or more grades apart is refused with combine_error_1 and stays out of
		// the slots.
		assertEquals(root.getString(R.string.combine_error_1), shownMessage());
		closeDialog();
		assertEquals(1, slotCopies(root));
		untapSlots(root);
		assertEquals(0, slotCopies(root));

		tapCard(root, otherArtists[0]);
		tapCard(root, otherArtists[1]);
		// Cards of different artists give combine_error_2.
		assertEquals(root.getString(R.string.combine_error_2), shownMessage());
		closeDialog();
		untapSlots(root);

		tapCard(root, match[0]);
		tapCard(root, match[1]);
		assertEquals(2, slotCopies(root));
		// NO closes the question and combines nothing
		click(root.findViewById(R.id.shake_thedeck_btn_bgcombine));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.shake_customdialog_img_positive_shop));
		assertNull(shownMessage());
		// After the NO answer the deck size and both slot copies are unchanged.
		assertEquals(cards.length(), deck().length());
		assertEquals(2, slotCopies(root));
		click(root.findViewById(R.id.shake_thedeck_btn_bgcombine));
		// The second try shows the combine question, and negative_shop is the answer that
		// combines.
		assertEquals(root.getString(R.string.combine), shownMessage());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.shake_customdialog_img_negative_shop));
		// Two cards become one, so the count drops by 1.
		final String less = "" + (cards.length() - 1);
		assertTrue(Launcher.waitFor(() -> less.equals(text(root, R.id.shake_thedeck_txt_exsitnum))));

		JSONArray after = deck();
		// The server appends the new card at the end of the deck.
		String made = after.getJSONObject(after.length() - 1).getString("card_get_uid");
		// The closing quote makes the search match the whole uid, not a longer uid that starts
		// with it.
		assertFalse(after.toString().contains(cards.getJSONObject(match[0]).getString("card_get_uid") + "\""));
		assertFalse(after.toString().contains(cards.getJSONObject(match[1]).getString("card_get_uid") + "\""));
		assertEquals(0, slotCopies(root));
		// the new card over the deck; a tap puts it away
		ViewGroup layout = (ViewGroup) root.findViewById(R.id.shake_thedeck_layout);
		// The new card's overlay is the last child of the deck layout and has no id.
		ViewGroup overlay = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(View.NO_ID, overlay.getId());
		ImageView card = (ImageView) overlay.getChildAt(0);
		// A touch down on the card image takes the overlay off the layout.
		card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Launcher.settle(300);
		assertNull(overlay.getParent());
		// the new card ends the deck's list, on its last page
		int last = after.length() - 1;
		tapCard(root, last);
		// Paging to the last index shows the new card at cell last % 8.
		assertEquals(made, cellUid(root, last % 8));
	}

	@Test
	public void combineThatTakesAwayTheViewedLastPageShowsTheNewLastPage() throws Exception {
		RootActivity root = newUser();
		// 30 cards less 5 is 25; at 8 a page card 25 is alone on page 4.
		giveCards(30);
		// five pairs combined on another device of the account: 25 cards, the last alone on page 4
		for (int i = 0; i < 5; i++) {
			JSONArray cards = deck();
			// A same-artist pair with any gap up to 5, so the server combines it whatever the
			// grades.
			int[] same = pair(cards, 0, 5, true);
			Players.post("mscard_combine_a.do", "accountuid", StaticInfo.staticInfo.AccountUID,
					"mscard_uid_first", cards.getJSONObject(same[0]).getString("card_get_uid"),
					"mscard_uid_second", cards.getJSONObject(same[1]).getString("card_get_uid"));
		}
		openDeck(root);
		// The app's own combine needs same artist and a gap of at most 1.
		int[] match = pair(deck(), 0, 1, true);
		tapCard(root, match[0]);
		tapCard(root, match[1]);
		// The cards are put in the slots first, then the view moves to page 4, the page the
		// combine takes away.
		while (!"4".equals(text(root, R.id.shake_thedeck_txt_page)))
			click(root.findViewById(R.id.shake_thedeck_btn_right));
		click(root.findViewById(R.id.shake_thedeck_btn_bgcombine));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.shake_customdialog_img_negative_shop));
		assertTrue(Launcher.waitFor(() -> "24".equals(text(root, R.id.shake_thedeck_txt_exsitnum))));
		assertEquals("3", text(root, R.id.shake_thedeck_txt_page));
		// 24 cards fill exactly 3 pages, so the view falls back to page 3 of 3.
		assertEquals("3", text(root, R.id.shake_thedeck_txt_allpage));
		// putting the new card away shows page 3 again
		ViewGroup layout = (ViewGroup) root.findViewById(R.id.shake_thedeck_layout);
		ViewGroup overlay = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
		overlay.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Launcher.settle(300);
		assertEquals(8, grid(root).getAdapter().getCount());
		// Page 3 holds deck indices 16 to 23, so its first cell is index 16.
		assertEquals(deck().getJSONObject(16).getString("card_get_uid"), cellUid(root, 0));
	}

	/** Two card indices: same artist or not (null: either), grade gap within [min, max] on the deck's scale. */
	static int[] pair(JSONArray cards, int min, int max, Boolean sameArtist) throws Exception {
		// j starts from 0, so both orders of each pair are tried; the first match in i, j order is
		// returned, and gaps use grade(), so SS and GS count as equal.
		for (int i = 0; i < cards.length(); i++)
			for (int j = 0; j < cards.length(); j++) {
				JSONObject a = cards.getJSONObject(i), b = cards.getJSONObject(j);
				int gap = Math.abs(grade(a) - grade(b));
				if (i != j && gap >= min && gap <= max && (sameArtist == null
						|| sameArtist == a.getString("artist_name").equals(b.getString("artist_name"))))
					return new int[] {i, j};
			}
		// No pair in the deck.
		return null;
	}

	@Test
	public void deckExpansionAndMoreCardsUnpaid() throws Exception {
		RootActivity root = openDeck(30);
		click(root.findViewById(R.id.shake_thedeck_btn_maxup));
		IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
		// The support library puts a fragment's index in the upper bits of a request code it
		// starts, so only the lower 16 bits are compared.
		assertEquals(1, started.requestCode & 0xffff);
		Activity store = runStore(root, started);
		assertEquals("com.lordevik.shake.bbshake.deckpkg1", store.getIntent().getStringExtra("package_id"));
		// Result code 0 is a cancelled result: billing is not supported here, a toast says so, and
		// the deck size stays 40.
		assertEquals(0, shadowOf(store).getResultCode());
		assertEquals(root.getString(R.string.Not_Support_Billing), ShadowToast.getTextOfLatestToast());
		assertEquals("40", text(root, R.id.shake_thedeck_txt_decknum));

		// room for exactly 10: the 10-card package goes to the store
		click(root.findViewById(R.id.shake_thedeck_btn_getmore));
		final Dialog more = ShadowDialog.getLatestDialog();
		// The dialog fills in asynchronously; the wait ends once the third package button shows.
		assertTrue(Launcher.waitFor(() -> more.findViewById(R.id.shake_thedeck_btn_card_3).isShown()));
		click(more.findViewById(R.id.shake_thedeck_btn_cardbuy_1));
		assertFalse(more.isShowing());
		started = shadowOf(root).getNextStartedActivityForResult();
		// Request code 2 is the card package purchase; the unpaid result leaves the deck at 30.
		assertEquals(2, started.requestCode & 0xffff);
		store = runStore(root, started);
		assertEquals("com.lordevik.shake.bbshake.card10", store.getIntent().getStringExtra("package_id"));
		assertEquals("10 Cards", store.getIntent().getStringExtra("package_name"));
		assertEquals(0, shadowOf(store).getResultCode());
		assertEquals("30", text(root, R.id.shake_thedeck_txt_exsitnum));
		assertEquals(30, deck().length());

		// 20 cards do not fit: the warning offers the deck expansion instead
		click(root.findViewById(R.id.shake_thedeck_btn_getmore));
		final Dialog more2 = ShadowDialog.getLatestDialog();
		assertTrue(Launcher.waitFor(() -> more2.findViewById(R.id.shake_thedeck_btn_card_3).isShown()));
		click(more2.findViewById(R.id.shake_thedeck_btn_card_2));
		// The 20-card package does not fit, so a warning shows and no activity starts.
		assertEquals(root.getString(R.string.nocardspcace), shownMessage());
		assertNull(shadowOf(root).getNextStartedActivityForResult());
		// negative_shop on the warning opens the deck expansion with request code 1.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.shake_customdialog_img_negative_shop));
		started = shadowOf(root).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode & 0xffff);
		assertEquals("com.lordevik.shake.bbshake.deckpkg1", runStore(root, started).getIntent().getStringExtra("package_id"));
		assertEquals("30", text(root, R.id.shake_thedeck_txt_exsitnum));
	}

	/** Records what a WebView posts (Robolectric's WebView drops it). */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static so the test can read what any shadowed WebView posted; the test sets url to null
		 * before each action.
		 */
		static String url, data;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			PostingWebView.url = url;
			// The body is decoded with the default charset and compared as form text.
			data = new String(postData);
		}
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void cardListOnlineAndOffline() throws Exception {
		RootActivity root = newUser();
		PostingWebView.url = null;
		click(root.findViewById(R.id.shake_iMgbtn_Card));
		click(root.findViewById(R.id.shake_card_btn_cardlist));
		assertTrue(root.visibleFragment() instanceof CardList);
		assertTrue(PostingWebView.url.startsWith("https://") && PostingWebView.url.endsWith("/interface/mscard_category_web.do"));
		// The card list posts the account uid and the code BBN as form data.
		assertEquals("accountuid=" + StaticInfo.staticInfo.AccountUID + "&mscode=BBN", PostingWebView.data);
		assertNull(shownMessage());

		// Back to the card menu before the network is cut.
		root.popView();
		Launcher.settle(500);
		goOffline();
		PostingWebView.url = null;
		click(root.findViewById(R.id.shake_card_btn_cardlist));
		// Offline, nothing is posted and the no-connection alert shows.
		assertNull(PostingWebView.url);
		assertEquals(root.getString(R.string.NOConnection), shownMessage());

		// a device without a mobile radio, its Wi-Fi off, gets the same alert
		closeDialog();
		root.popView();
		Launcher.settle(500);
		ConnectivityManager cm = (ConnectivityManager) root.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null network info stands for a device without a mobile radio; Wi-Fi is still
		// disconnected from goOffline.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		click(root.findViewById(R.id.shake_card_btn_cardlist));
		assertNull(PostingWebView.url);
		assertEquals(root.getString(R.string.NOConnection), shownMessage());
	}

	@Test
	public void useCardUnlocksAndIsUsedUpOnStart() throws Exception {
		RootActivity root = newUser();
		JSONArray cards = deck();
		int chosen = -1;
		// Packages of 10 are added until the deck holds a card of grade 3 or more, an A card or
		// better by grade().
		while (chosen < 0) {
			giveCards(10);
			cards = deck();
			for (int i = 0; i < cards.length() && chosen < 0; i++)
				if (grade(cards.getJSONObject(i)) >= 3)
					chosen = i;
		}
		click(root.findViewById(R.id.shake_iMgbtn_Play));
		final PlayList list = (PlayList) root.visibleFragment();
		final ListView songs = (ListView) root.findViewById(R.id.tblPlayList);
		// The song list is filled asynchronously; the test waits for its 4 songs, then lets the
		// view settle.
		assertTrue(Launcher.waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 4));
		Launcher.settle(1000);

		// no card: the long play of "Neon Steps" (an A card or better) leads to the shop
		shadowOf(root).clearNextStartedActivities();
		// Without a card, Play in the detail dialog starts no activity and opens MiniShop.
		click(songs.getChildAt(2));
		Dialog detail = ShadowDialog.getLatestDialog();
		click(detail.findViewById(R.id.btnImgPlay));
		assertNull(shadowOf(root).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog() instanceof MiniShop);
		ShadowDialog.getLatestDialog().dismiss();
		click(detail.findViewById(R.id.btnDtBack));

		click(root.findViewById(R.id.playlist_section));
		// The deck picker is found by its fragment tag "playlistDeck".
		PlayListDeck picker = (PlayListDeck) root.getSupportFragmentManager().findFragmentByTag("playlistDeck");
		assertNotNull(picker);
		final View pv = picker.getView();
		final String count = "" + cards.length();
		// The picker is loaded once it shows the whole deck's count.
		assertTrue(Launcher.waitFor(() -> count.equals(((TextView) pv.findViewById(R.id.shake_mydeck_txt_exsitnum)).getText().toString())));
		click(pv.findViewById(R.id.shake_mydeck_btn_usecard));
		// Using a card with none selected shows the must_selected_card toast.
		assertEquals(root.getString(R.string.must_selected_card), ShadowToast.getTextOfLatestToast());
		GridView grid = (GridView) pv.findViewById(R.id.tblMyDeck);
		// setSelection scrolls the chosen card into view; grid children count from the first
		// visible position.
		grid.setSelection(chosen);
		Launcher.settle(300);
		click(grid.getChildAt(chosen - grid.getFirstVisiblePosition()));
		click(pv.findViewById(R.id.shake_mydeck_btn_usecard));
		assertFalse(picker.isVisible());

		// the chosen card large over the side menu; a tap puts it in the list header
		ViewGroup side = (ViewGroup) root.findViewById(R.id.shake_playlist_sidemenu);
		// The large card is the last child of the side menu, and a tap takes it off.
		ViewGroup big = (ViewGroup) side.getChildAt(side.getChildCount() - 1);
		click(big.getChildAt(0));
		assertNull(big.getParent());
		JSONObject card = cards.getJSONObject(chosen);
		assertTrue(root.findViewById(R.id.shake_playlist_layout_usecard).isShown());
		assertFalse(root.findViewById(R.id.playlist_section).isShown());
		ImageView gradeImage = (ImageView) root.findViewById(R.id.shake_playlist_img_cardgrade);
		int[] gradeImages = {R.drawable.img_grade_c, R.drawable.img_grade_b, R.drawable.img_grade_a, R.drawable.img_grade_s,
				R.drawable.img_grade_ss, R.drawable.img_grade_gs};
		// The grade image uses all six grades, so SS and GS get different images here, unlike in
		// grade().
		assertEquals(gradeImages[GRADES.indexOf(card.getString("grade_name"))], shadowOf(gradeImage.getDrawable()).getCreatedFromResId());

		// with the card the long play starts the game, which uses the card up
		shadowOf(root).clearNextStartedActivities();
		click(songs.getChildAt(2));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnImgPlay));
		// With the card, Play starts LoadingActivity and gives the game option the chosen card;
		// the use-card header hides and the song section shows again.
		assertEquals(LoadingActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
		assertEquals(card.getString("card_get_uid"), BSGameOption.bsGameOption.mCardInfo.getCardGetUID());
		assertFalse(root.findViewById(R.id.shake_playlist_layout_usecard).isShown());
		assertTrue(root.findViewById(R.id.playlist_section).isShown());
		assertTrue(list.isVisible());
	}
}

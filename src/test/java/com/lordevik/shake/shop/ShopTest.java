/*
 * Drives the shop screen, its package dialog, the coupon dialog, the mini shop of a locked song
 * and the stored purchase receipts through the user interface, checking the server's card deck
 * after purchases. Helpers open a new user's shop and wait for its list, find a package row by
 * title among the drawn rows, and read the deck size and deck limit from the server. PaidMarket is
 * set as the billing market so that a paid order completes at once. reset clears the market and
 * restores the default locale after every test, so a test that changes either leaves the next one
 * unaffected.
 */
package com.lordevik.shake.shop;

import static com.lordevik.shake.cardlist.CardsTest.click;
import static com.lordevik.shake.cardlist.CardsTest.giveCards;
import static com.lordevik.shake.cardlist.CardsTest.newUser;
import static com.lordevik.shake.cardlist.CardsTest.runStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.playlist.Detail;
import com.lordevik.shake.bbshake.play.LoadingActivity;
import com.lordevik.shake.bbshake.playlist.MiniShop;
import com.lordevik.shake.bbshake.shop.BillingService;
import com.lordevik.shake.bbshake.shop.Consts;
import com.lordevik.shake.bbshake.shop.ResponseHandler;
import com.lordevik.shake.bbshake.shop.CouponDialog;
import com.lordevik.shake.bbshake.shop.Product;
import com.lordevik.shake.bbshake.shop.PurchaseDatabase;
import com.lordevik.shake.bbshake.shop.Shop;
import com.lordevik.shake.bbshake.shop.ShopDialog;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.cardlist.CardsTest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The shop, free and paid purchases, coupons, the mini shop of a locked song and the receipts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a screen tall enough for the whole package list
public class ShopTest {
	/**
	 * Prefix of the product ids that the store intent and the receipts carry, as in deckpkg1 and
	 * album1a below.
	 */
	static final String PKG = "com.lordevik.shake.bbshake.";
	/**
	 * Captured when the class loads, so that reset can put back the locale a test changes.
	 */
	static final Locale LOCALE = Locale.getDefault();

	/** The tests' market: it completes every purchase with an unsigned receipt, as a store would report it. */
	static class PaidMarket implements BillingService.Market {
		public void purchase(Context context, String productId, String developerPayload) {
			try {
				// nanoTime makes each order id distinct, and the same id also forms the signature
				// string passed below.
				String orderId = "order-" + System.nanoTime();
				long time = System.currentTimeMillis();
				JSONObject order = new JSONObject().put("orderId", orderId).put("packageName", context.getPackageName())
						.put("productId", productId).put("purchaseTime", time).put("purchaseState", 0)
						.put("developerPayload", developerPayload);
				// Reports the order as purchased through ResponseHandler, with one order in the
				// orders array and the same product id, time and payload given alongside.
				ResponseHandler.purchaseResponse(context, Consts.PurchaseState.PURCHASED, productId, time, developerPayload,
						new JSONObject().put("orders", new JSONArray().put(order)).toString(), "unsigned-" + orderId);
			} catch (JSONException e) {
				// JSONObject.put declares JSONException; it is rethrown unchecked because purchase
				// cannot declare it.
				throw new RuntimeException(e);
			}
		}
	}

	@After
	public void reset() {
		// Clearing the market here means the next test starts with none set.
		BillingService.market = null;
		Locale.setDefault(LOCALE);
	}

	static RootActivity openShop() throws Exception {
		final RootActivity root = newUser();
		click(root.findViewById(R.id.shake_iMgbtn_Shop));
		assertTrue(root.visibleFragment() instanceof Shop);
		// The second special's text and the song package row both arrive with the fetched list, so
		// both must be present before the shop counts as loaded.
		assertTrue(Launcher.waitFor(() -> text(root, R.id.shake_account_shop_txt_special2).length() > 0 && row(root, "Neon Steps Single") != null));
		return root;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The shop's row showing this package, or null. */
	static View row(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.shake_account_shop_list);
		// Only rows drawn as children are searched, so a package outside the visible area reads as
		// null and buyButton would then fail.
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i), R.id.shake_account_shop_cell_txt_title).equals(name))
				return list.getChildAt(i);
		return null;
	}

	static View buyButton(Activity a, String name) {
		return row(a, name).findViewById(R.id.shake_account_shop_cell_btn_buy);
	}

	static int maxCards() throws Exception {
		// Asks the server for the current account's deck and reads its card limit; cards below
		// counts the list in the same reply.
		return new JSONObject(Players.post("mscard_mydeck_a.do", "accountuid", StaticInfo.staticInfo.AccountUID)).getInt("max_card");
	}

	static int cards() throws Exception {
		return new JSONObject(Players.post("mscard_mydeck_a.do", "accountuid", StaticInfo.staticInfo.AccountUID)).getJSONArray("list").length();
	}

	@Test
	public void shopListsPackagesAndSpecials() throws Exception {
		RootActivity root = openShop();
		assertEquals("Room for 20 more cards\nin your deck", text(root, R.id.shake_account_shop_txt_special1));
		assertEquals("Unlocks\nLast Encore", text(root, R.id.shake_account_shop_txt_special2));
		assertFalse(root.findViewById(R.id.shake_account_shop_btn_special1_purchased).isShown());
		String[][] rows = {{"10 Cards", "10 random member cards"}, {"20 Cards", "20 random member cards"},
				{"30 Cards", "30 random member cards"}, {"Welcome Pack", "10 free cards, once per account"},
				{"Neon Steps Single", "Owns Neon Steps: both plays open"}};
		ListView list = (ListView) root.findViewById(R.id.shake_account_shop_list);
		// The adapter holds exactly these five packages and no others.
		assertEquals(rows.length, list.getAdapter().getCount());
		for (String[] r : rows) {
			assertEquals(r[1], text(row(root, r[0]), R.id.shake_account_shop_cell_txt_desc));
			assertTrue(buyButton(root, r[0]).isShown());
		}
		assertTrue(root.findViewById(R.id.shake_account_shop_img_coupon).isEnabled());

		// the list reloads after a purchase (the store's result): it empties at once, and a row still
		// drawn buys nothing until the new list comes
		Shop shop = (Shop) root.visibleFragment();
		// The result is fed by hand rather than through a store, so only the shop's own reload is
		// under test.
		shop.onActivityResult(3, Activity.RESULT_OK, new Intent());
		assertEquals(0, list.getAdapter().getCount());
		list.getChildAt(0).performClick();
		// A click on a stale row would start the store for result, and none was started.
		assertNull(shadowOf(root).getNextStartedActivityForResult());
		assertTrue(Launcher.waitFor(() -> list.getAdapter().getCount() == rows.length));
		// Lets the reloaded list draw its rows before row looks them up.
		Launcher.settle(300);

		// a row with songs opens the package with its track list
		click(row(root, "Neon Steps Single"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ShopDialog);
		assertEquals("Neon Steps Single", text(dialog.getWindow().getDecorView(), R.id.shake_account_shop_dialog_txt_title));
		ListView tracks = (ListView) dialog.findViewById(R.id.shake_account_shop_dialog_list);
		assertEquals(1, tracks.getAdapter().getCount());
		assertEquals("Neon Steps", text(tracks.getChildAt(0), R.id.shake_account_shop_dialog_cell_txt_title));
		dialog.dismiss();

		// a package of 21 songs: the 21st shows its title, with no track number image (there are 20)
		ArrayList<Product> packages = ReflectionHelpers.getField(shop, "buyList");
		// Each song package gets Song 2 to Song 21 added after its one track, making 1 + 20 = 21
		// entries.
		for (Product p : packages)
			if (p.isSong)
				for (int i = 2; i <= 21; i++)
					p.product.getJSONObject("song").getJSONArray("list").put(new JSONObject().put("title", "Song " + i));
		click(row(root, "Neon Steps Single"));
		tracks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.shake_account_shop_dialog_list);
		assertEquals(21, tracks.getAdapter().getCount());
		// Position 20 is the 21st track.
		View last = tracks.getAdapter().getView(20, null, tracks);
		assertEquals("Song 21", text(last, R.id.shake_account_shop_dialog_cell_txt_title));
		assertNull(((ImageView) last.findViewById(R.id.shake_account_shop_dialog_cell_img_num)).getDrawable());
	}

	@Test
	public void koreanAccountHasNoCoupon() throws Exception {
		// Set before the shop opens; reset restores the default afterwards.
		Locale.setDefault(Locale.KOREA);
		RootActivity root = openShop();
		View coupon = root.findViewById(R.id.shake_account_shop_img_coupon);
		assertFalse(coupon.isEnabled());
		coupon.performClick();
		// The click is still made, to check that the disabled coupon image opens no coupon dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof CouponDialog);
	}

	@Test
	public void freePurchaseThenNoDeckRoom() throws Exception {
		RootActivity root = newUser();
		// 30 cards beforehand, so the free 10 land exactly at the deck limit of 40.
		giveCards(30);
		click(root.findViewById(R.id.shake_iMgbtn_Shop));
		final RootActivity r = root;
		assertTrue(Launcher.waitFor(() -> row(r, "Welcome Pack") != null));

		// 30 + 10 fill the deck of 40 exactly: the free package is registered straight away
		click(buyButton(root, "Welcome Pack"));
		// The buy button hides once the package is registered.
		assertTrue(Launcher.waitFor(() -> row(r, "Welcome Pack") != null && !buyButton(r, "Welcome Pack").isShown()));
		assertEquals(40, cards());
		// The free package is registered without starting the store for result.
		assertNull(shadowOf(root).getNextStartedActivityForResult());

		// now 10 more cards do not fit
		click(buyButton(root, "10 Cards"));
		// 40 + 10 goes over the limit of 40, so the shop refuses before any store starts and shows
		// ShopNoDeck.
		assertEquals(root.getString(R.string.ShopNoDeck), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(root).getNextStartedActivityForResult());
		assertEquals(40, cards());
	}

	@Test
	public void paidPurchaseUnpaidReturnsNothing() throws Exception {
		RootActivity root = openShop();
		click(root.findViewById(R.id.shake_account_shop_btn_special1));
		// The first special's purchase starts an activity for result, which runStore then runs.
		IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
		Activity store = runStore(root, started);
		// The intent names the product by its full id and by its display name.
		assertEquals(PKG + "deckpkg1", store.getIntent().getStringExtra("package_id"));
		assertEquals("Deck + 20", store.getIntent().getStringExtra("package_name"));
		// Result code 0 is RESULT_CANCELED: with no market set, billing is reported unsupported
		// and nothing is bought.
		assertEquals(0, shadowOf(store).getResultCode());
		assertEquals(root.getString(R.string.Not_Support_Billing), ShadowToast.getTextOfLatestToast());
		// The deck limit stays at 40 and the special stays buyable.
		assertEquals(40, maxCards());
		assertTrue(root.findViewById(R.id.shake_account_shop_btn_special1).isEnabled());
		assertFalse(root.findViewById(R.id.shake_account_shop_btn_special1_purchased).isShown());
	}

	@Test
	public void couponValidAndWrong() throws Exception {
		RootActivity root = openShop();
		click(root.findViewById(R.id.shake_account_shop_img_coupon));
		final Dialog coupon = ShadowDialog.getLatestDialog();
		assertTrue(coupon instanceof CouponDialog);
		EditText code = (EditText) coupon.findViewById(R.id.shake_account_shop_coupon_edit);
		// Counted before the submit, so an empty code can be shown to raise no toast at all.
		int toasts = ShadowToast.shownToastCount();
		click(coupon.findViewById(R.id.shake_account_shop_coupon_btn_submit));
		// A long fixed wait, since the check is that no toast appears.
		Launcher.settle(3000);
		assertEquals(toasts, ShadowToast.shownToastCount());

		code.setText("NOSUCHCODE");
		click(coupon.findViewById(R.id.shake_account_shop_coupon_btn_submit));
		final String wrong = root.getString(R.string.wrong_coupon_number), redeemed = root.getString(R.string.coupon_redeemed);
		assertTrue(Launcher.waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast())));
		// A wrong code keeps the dialog open for another try.
		assertTrue(coupon.isShowing());

		// Lower-case input is still redeemed, and the code gives this new user, who had no cards,
		// 10 cards.
		code.setText("shake10cards");
		click(coupon.findViewById(R.id.shake_account_shop_coupon_btn_submit));
		assertTrue(Launcher.waitFor(() -> redeemed.equals(ShadowToast.getTextOfLatestToast()) && !coupon.isShowing()));
		assertEquals(10, cards());
	}

	static View songRow(Activity a, int song) {
		// Indexes into the drawn children, so the song must be on screen.
		return ((ListView) a.findViewById(R.id.tblPlayList)).getChildAt(song);
	}

	static boolean locked(Activity a, int song) {
		return songRow(a, song).findViewById(R.id.imgLock).isShown();
	}

	@Test
	public void miniShopOfLockedSongBuysAndUnlocks() throws Exception {
		final RootActivity root = newUser();
		click(root.findViewById(R.id.shake_iMgbtn_Play));
		// Waiting for the fourth row means the play list has loaded and drawn at least four songs.
		assertTrue(Launcher.waitFor(() -> songRow(root, 3) != null));
		assertTrue(locked(root, 3));

		click(songRow(root, 3));
		MiniShop shop = (MiniShop) ShadowDialog.getLatestDialog();
		final ViewGroup items = (ViewGroup) shop.findViewById(R.id.playlist_minishop_layout);
		assertTrue(Launcher.waitFor(() -> items.getChildCount() > 0));
		Launcher.settle(300);
		// After the settle, the mini shop holds a single package for this song.
		assertEquals(1, items.getChildCount());
		assertEquals("Encore Album", text(items.getChildAt(0), R.id.minishop_text));
		assertFalse(items.getChildAt(0).findViewById(R.id.minishop_image_purchased).isShown());
		// Tapping the package image opens its detail dialog rather than buying it.
		click(items.getChildAt(0).findViewById(R.id.minishop_image));
		Dialog detail = ShadowDialog.getLatestDialog();
		assertTrue(detail instanceof ShopDialog);
		ListView tracks = (ListView) detail.findViewById(R.id.shake_account_shop_dialog_list);
		assertEquals("Last Encore", text(tracks.getChildAt(0), R.id.shake_account_shop_dialog_cell_txt_title));
		click(detail.findViewById(R.id.shake_account_shop_dialog_btn_exit));

		// Closed so that the next song row can open its own dialog.
		shop.dismiss();

		// the locked long play of the detail: the free single bought in its mini shop opens it once the list reloads
		click(songRow(root, 2));
		Dialog neon = ShadowDialog.getLatestDialog();
		// This song's long play is locked, so play opens a mini shop instead of starting the game.
		click(neon.findViewById(R.id.btnImgPlay));
		MiniShop single = (MiniShop) ShadowDialog.getLatestDialog();
		final ViewGroup singles = (ViewGroup) single.findViewById(R.id.playlist_minishop_layout);
		assertTrue(Launcher.waitFor(() -> singles.getChildCount() > 0));
		assertEquals("Neon Steps Single", text(singles.getChildAt(0), R.id.minishop_text));
		// The single is free: buying it starts no store activity and closes the mini shop.
		click(singles.getChildAt(0).findViewById(R.id.minishop_buy));
		assertNull(shadowOf(root).getNextStartedActivityForResult());
		assertTrue(Launcher.waitFor(() -> !single.isShowing()));
		// Gives the play list time to reload with the song now owned.
		Launcher.settle(2000);
		// The detail may have closed along with the mini shop, so back is pressed only if it is
		// still open.
		if (neon.isShowing()) neon.onBackPressed();
		click(songRow(root, 2));
		// The reloaded row opens the song's detail dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof Detail);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnImgPlay));
		// Play now starts the loading activity instead of opening a mini shop.
		assertEquals(LoadingActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void receiptResentOnResumeWhenOnline() throws Exception {
		final RootActivity root = openShop();
		BillingService.market = new PaidMarket();
		// With PaidMarket set, the second special's purchase completes at once.
		click(root.findViewById(R.id.shake_account_shop_btn_special2));
		Activity store = runStore(root, shadowOf(root).getNextStartedActivityForResult());
		assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
		// The purchased marker shows once the shop has handled the reported order.
		assertTrue(Launcher.waitFor(() -> root.findViewById(R.id.shake_account_shop_btn_special2_purchased).isShown()));

		// The receipt stays in the purchase database until it is sent.
		List<HashMap<String, String>> receipts = receipts(root);
		assertEquals(1, receipts.size());
		JSONArray orders = new JSONObject(receipts.get(0).get("value")).getJSONArray("orders");
		assertEquals(PKG + "album1a", orders.getJSONObject(0).getString("productId"));

		// the system pauses and resumes the program: offline the receipt waits, online it is sent and removed
		Instrumentation system = ShadowInstrumentation.getInstrumentation();
		// Offline, the resume leaves the receipt in place even after a long wait.
		CardsTest.goOffline();
		system.callActivityOnPause(root);
		system.callActivityOnResume(root);
		Launcher.settle(5000);
		assertEquals(1, receipts(root).size());
		// Back online, the next resume sends the receipt and then removes it.
		Launcher.setOnline(true);
		system.callActivityOnPause(root);
		system.callActivityOnResume(root);
		assertTrue(Launcher.waitFor(() -> receipts(root).isEmpty()));
	}

	static ArrayList<HashMap<String, String>> receipts(Activity a) {
		// Each call opens a new database handle and closes it after reading, so the repeated polls
		// in waitFor leave no handle open.
		PurchaseDatabase db = new PurchaseDatabase(a);
		ArrayList<HashMap<String, String>> all = db.getAllValue();
		db.close();
		return all;
	}
}

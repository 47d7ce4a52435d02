/*
 * Dialog listing the packages that can unlock one song. The constructor requests the buy list in
 * the background. The reply handler builds a Product from each entry and adds a row for each
 * package whose song product lists _strSongUid. Row buttons carry their Product as the view tag.
 * onClick either opens ShopDialog or calls goStore, which registers a FREE package with the server
 * or starts StoreManager through the PlayList. Both requests share the same handlers and are told
 * apart by their tag.
 */
package com.lordevik.shake.bbshake.playlist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.shop.Product;
import com.lordevik.shake.bbshake.shop.ShopDialog;
import com.lordevik.shake.bbshake.shop.StoreManager;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.iMageButton;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small shop for one locked song: lists the packages (msbuy_list_a.do) whose "song" product holds
 * that song. The package image opens ShopDialog; the buy button, or ShopDialog's, calls goStore.
 */
public class MiniShop extends Dialog implements View.OnClickListener {

	private PlayList _playList;
	private String _strSongUid;
	private LinearLayout _layoutList;
	private ShopDialog _shopDialog;

	/**
	 * The dialog is attached to the PlayList fragment's activity, and the buy-list request starts
	 * as soon as it is built.
	 */
	public MiniShop(PlayList playList, String songUid) {
		super(playList.getActivity());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playlist_minishop);
		// A colour of 0 is fully transparent, so only the layout's own background shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setCanceledOnTouchOutside(true);

		_playList = playList;
		_strSongUid = songUid;
		_layoutList = (LinearLayout) findViewById(R.id.playlist_minishop_layout);

		new Thread() {
			@Override
			public void run() {
				MultipartPostHelper post = new MultipartPostHelper();
				// The reloadBuyList tag routes the reply to the list-building branch of
				// didReceiveResponse.
				post.tag = "reloadBuyList";
				post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
				ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
				dict.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
				dict.add(new BasicNameValuePair("mscode", "BBN"));
				post.send("msbuy_list_a.do", dict);
			}
		}.start();
	}

	/**
	 * FREE packages are registered straight with the server (tag "buyFree"); any other goes through
	 * StoreManager, started by PlayList so that its onActivityResult reloads the song list.
	 */
	public void goStore(Product product) throws JSONException {
		// The category of the package decides the path: FREE is sent straight to
		// msbuy_object_a.do, anything else goes to the store.
		if ("FREE".equals(product.info.getString("category"))) {
			MultipartPostHelper post = new MultipartPostHelper();
			post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
			post.tag = "buyFree";
			ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
			dict.add(new BasicNameValuePair("uuid", StaticInfo.staticInfo.AccountUID));
			dict.add(new BasicNameValuePair("dummysync", StaticInfo.staticInfo.AccountUID));
			// Free registration uses the appstore_ida field, while the store path below passes
			// appstore_id.
			dict.add(new BasicNameValuePair("productId", product.info.getString("appstore_ida")));
			dict.add(new BasicNameValuePair("transactionType", "FREE"));
			dict.add(new BasicNameValuePair("transactionId", ""));
			dict.add(new BasicNameValuePair("mscode", "BBN"));
			post.send("msbuy_object_a.do", dict);
		} else {
			Intent intent = new Intent(_playList.getActivity(), StoreManager.class);
			intent.putExtra("package_id", product.info.getString("appstore_id"));
			intent.putExtra("package_name", product.info.getString("package_name"));
			// Because the PlayList fragment starts the activity, it receives the PlayListStore
			// result. The mini shop closes right away and does not wait for the purchase.
			_playList.startActivityForResult(intent, StoreManager.PlayListStore);
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// The image and buy buttons of a row both carry that row's Product, so either can start
		// its action.
		Product product = (Product) v.getTag();
		switch (v.getId()) {
		case R.id.minishop_image:
			// 패키지 상세
			if (_shopDialog == null || !_shopDialog.isShowing()) {
				// ShopDialog gets this dialog so that its own buy button can call goStore.
				_shopDialog = new ShopDialog(getContext(), this, product);
				_shopDialog.show();
			}
			break;
		case R.id.minishop_buy:
			try {
				goStore(product);
			} catch (JSONException e) {
				// A package missing a store field is only logged, and nothing is bought.
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Adds one item view per package whose song list holds the song.
	 */
	private void addPackage(Product product) throws JSONException {
		// Inflating against _layoutList gives the row that parent's layout params; it is added at
		// the end of addPackage.
		View item = LayoutInflater.from(getContext()).inflate(R.layout.playlist_minishop_view, _layoutList, false);
		iMageButton image = (iMageButton) item.findViewById(R.id.minishop_image);
		iMageButton buy = (iMageButton) item.findViewById(R.id.minishop_buy);

		image.loadNetImage(product.info.getString("package_minishop_image"));
		((TextView) item.findViewById(R.id.minishop_text)).setText(product.info.getString("package_name"));
		buy.loadNetImage(product.info.getString("package_btn_image"));

		// "P" bought (badge shown), "C" not for sale: no buy button for either.
		if (product.status.equals("P") || product.status.equals("C"))
			buy.setVisibility(View.INVISIBLE);
		// Only a bought package shows the purchased badge; a package not for sale just loses its
		// buy button.
		if (product.status.equals("P"))
			item.findViewById(R.id.minishop_image_purchased).setVisibility(View.VISIBLE);

		// The tags are what onClick reads to find the package behind a tapped button.
		image.setTag(product);
		buy.setTag(product);
		image.setOnClickListener(this);
		buy.setOnClickListener(this);
		_layoutList.addView(item);
	}

	private Handler didReceiveResponse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object tag = msg.getData().get("tag");

			if ("reloadBuyList".equals(tag)) {
				try {
					// The buy-list reply is a bare array of package entries, with no code field to
					// check.
					JSONArray json = new JSONArray(msg.getData().get("RESULT").toString());
					for (int i = 0; i < json.length(); i++) {
						JSONObject dict = json.getJSONObject(i);
						// Product built as the shop builds it: one entry per item type.
						Product pack = new Product();
						pack.info = dict.getJSONObject("info");
						pack.status = dict.getString("status");
						pack.product = new JSONObject();
						JSONArray pro = dict.getJSONArray("product");
						// Each product entry is filed under its item kind. A later entry of the
						// same kind replaces the earlier one, and unknown kinds are ignored.
						for (int j = 0; j < pro.length(); j++) {
							String item = pro.getJSONObject(j).getString("item");
							if ("deck".equals(item)) {
								pack.product.put("deck", pro.getJSONObject(j));
								pack.isDeck = true;
							} else if ("card".equals(item)) {
								pack.product.put("card", pro.getJSONObject(j));
								pack.isCard = true;
							} else if ("song".equals(item)) {
								pack.product.put("song", pro.getJSONObject(j));
								pack.isSong = true;
							}
						}

						// A package without a song product is never listed. The break adds a
						// package once even if the song appears twice in its list.
						if (pack.isSong) {
							JSONArray songs = pack.product.getJSONObject("song").getJSONArray("list");
							for (int j = 0; j < songs.length(); j++) {
								if (_strSongUid.equals(songs.getJSONObject(j).getString("songuid"))) {
									addPackage(pack);
									break;
								}
							}
						}
					}
				} catch (JSONException e) {
					// A malformed entry stops the loop, but rows already added stay in the dialog.
					e.printStackTrace();
				}
			} else if ("buyFree".equals(tag)) {
				// Same path as a finished store purchase: PlayList reloads the song list.
				_playList.onActivityResult(StoreManager.PlayListStore, Activity.RESULT_OK, new Intent());
				// The mini shop closes once the free package is registered and the song list
				// reload has been asked for.
				dismiss();
			}
		}
	};

	private Handler didNotReceiveResponse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any failed request, whether the list or a free purchase, shows the PlayList's
			// connection alert.
			_playList.Super.NotConnectAlertDialog();
		}
	};
}

/*
 * Shows a dialog that offers up to three card-space packages for purchase. The constructor hides
 * all six buttons and starts a background request for the buy list. The success handler parses the
 * JSON reply, keeps the products whose only item is "card", records the current and maximum card
 * counts, and reveals one button pair per kept product. A click on a pair compares the free space
 * (max minus current) with 10, 20 or 30. If there is enough room it launches StoreManager for a
 * result on the parent fragment; otherwise it opens a no-space CustomDialog, whose buttons are
 * also routed back to this onClick.
 */
package com.lordevik.shake.bbshake.cardlist;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.shop.Product;
import com.lordevik.shake.bbshake.shop.StoreManager;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.CustomDialog;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.iMageButton;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardMore extends Dialog implements android.view.View.OnClickListener {
    /**
     * Request codes that come back to the parent fragment with the store activity's result. They
     * separate a deck purchase from a card purchase.
     */
    private final int DeckPurchase = 1;
    private final int CardPurchase = 2;
    /**
     * Used only to reach the not-connected alert when the buy-list request fails.
     */
    private BaseFragment _basefragment;
    /**
     * Supplies the Activity for dialogs and intents, and launches the store so the result returns
     * to this fragment.
     */
    private Fragment fragment;
	/**
	 * Filled by the response handler. Entries 0, 1 and 2 back the first, second and third button
	 * pairs.
	 */
	private ArrayList<Product> buyList;
	/**
	 * Each package has an image button and a buy button, and both run the same purchase check.
	 */
	private iMageButton _card10, _card20, _card30, _card10_1, _card20_1, _card30_1;
    /**
     * Both counts are 0 until a reply arrives and are taken from the last card product parsed. For
     * example, current 35 and max 60 leave 25 free, which allows the 10 and 20 packs but not the
     * 30 pack.
     */
    int _curCard, _maxCard;
    /**
     * Created fresh on every no-space click. The positive and negative shop cases dismiss it, and
     * their buttons exist only after it has been created.
     */
    private CustomDialog _dialog;
	public CardMore(Fragment parent, BaseFragment basefragment) {
		super(parent.getActivity());
		fragment = parent;
		_basefragment = basefragment;
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.shake_thedeck_more);
		buyList = new ArrayList<Product>();

        // Tapping the background area closes the dialog.
        findViewById(R.id.shake_thedeck_btn_bgmore).setOnClickListener(this);
		_card10 = (iMageButton) findViewById(R.id.shake_thedeck_btn_card_1);
        _card10.setOnClickListener(this);
        // All buttons start hidden, because the number of packages is known only after the reply.
        _card10.setVisibility(View.INVISIBLE);
		_card20 = (iMageButton) findViewById(R.id.shake_thedeck_btn_card_2);
        _card20.setOnClickListener(this);
        _card20.setVisibility(View.INVISIBLE);
		_card30 = (iMageButton) findViewById(R.id.shake_thedeck_btn_card_3);
        _card30.setOnClickListener(this);
        _card30.setVisibility(View.INVISIBLE);
        _card10_1 = (iMageButton) findViewById(R.id.shake_thedeck_btn_cardbuy_1);
        _card10_1.setOnClickListener(this);
        _card10_1.setVisibility(View.INVISIBLE);
		_card20_1 = (iMageButton) findViewById(R.id.shake_thedeck_btn_cardbuy_2);
        _card20_1.setOnClickListener(this);
        _card20_1.setVisibility(View.INVISIBLE);
		_card30_1 = (iMageButton) findViewById(R.id.shake_thedeck_btn_cardbuy_3);
        _card30_1.setOnClickListener(this);
        _card30_1.setVisibility(View.INVISIBLE);

		// The request runs off the main thread. Its outcome comes back through the two Handlers,
		// which field initialisation created before this body ran, so they post to the looper of
		// the thread that built the dialog.
		new Thread() {
			public void run() {
		    	MultipartPostHelper post = new MultipartPostHelper();
		    	// The tag is returned in the message data and checked by the success handler.
		    	post.tag = "reloadMyDeck";
		    	post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
		        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
		        params.add(new BasicNameValuePair("mscode", "BBN"));
		        post.send("msbuy_list_a.do", params);
			}
		}.start();
	}
    
    private Handler didReceiveResponse = new Handler() {
		public void handleMessage(Message msg)  {
			// Only replies tagged reloadMyDeck are processed; any other reply does nothing.
			boolean isCallByReloadMyDeck = msg.getData().get("tag").equals("reloadMyDeck");
			try {
				if(isCallByReloadMyDeck) { // 구매 목록 로딩
                    PLog.d("!!",msg.getData().get("RESULT")+"");
                    // RESULT must be JSON array text. If parsing fails here, the exception is
                    // caught below and the previous buyList is kept.
                    JSONArray pro = new JSONArray(msg.getData().get("RESULT").toString());
                    // The list is replaced rather than cleared. A later JSON error can therefore
                    // leave it partly filled.
                    buyList = new ArrayList<Product>();
                    for (int i=0;i<pro.length();i++) {
                        JSONObject dict = pro.getJSONObject(i);
                        Product p = new Product();
                        p.info = dict.getJSONObject("info");
                        p.status = dict.getString("status");
                        p.product = new JSONObject();
                        JSONArray products = dict.getJSONArray("product");
                        // Entries with zero or several products are skipped, and so is a single
                        // product whose item is not "card".
                        if (products.length()==1) {
                            String item = products.getJSONObject(0).getString("item");
                            if("card".equals(item)) {
                                p.product.put("card", products.getJSONObject(0));
                                // Each accepted card product overwrites the counts, so the last
                                // one in the array wins.
                                _curCard = Integer.parseInt(products.getJSONObject(0).getString("cur_card"));
                                _maxCard = Integer.parseInt(products.getJSONObject(0).getString("max_card"));
                                p.isCard = true;
                                buyList.add(p);
                            }
                        }
                    }

                    // Only the first three kept products get a slot. With fewer products, the
                    // remaining pairs stay hidden, which keeps the buyList.get calls below within
                    // range.
                    for(int i=0; i<buyList.size(); i++) {
                    	JSONObject dict = buyList.get(i).info;
                    	switch(i) {
                    		case 0:
                    			_card10.loadNetImage(dict.getString("package_minishop_image"));
                    			_card10.setVisibility(View.VISIBLE);
                    	        _card10_1.setVisibility(View.VISIBLE);
                    			break;
                    		case 1:
                    			_card20.loadNetImage(dict.getString("package_minishop_image"));
                    			_card20.setVisibility(View.VISIBLE);
                    	        _card20_1.setVisibility(View.VISIBLE);
                    			break;
                    		case 2:
                    			_card30.loadNetImage(dict.getString("package_minishop_image"));
                    			_card30.setVisibility(View.VISIBLE);
                    	        _card30_1.setVisibility(View.VISIBLE);
                    			break;
                    	}
                    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	private Handler didNotReceiveResponse = new Handler() {
		public void handleMessage(Message msg)  {
			// Any failed request shows the connection alert of the fragment passed in.
			_basefragment.Super.NotConnectAlertDialog(); // 실패하면 인터넷 연결 유도창을 띄움
		}
	};

    @Override
	public void onClick(View v) {
    	Intent i;
    	try {
		// One listener serves both this dialog's buttons and the CustomDialog's buttons, because
		// it is passed to CustomDialog as its listener.
		switch(v.getId()) {
            case R.id.shake_thedeck_btn_bgmore: 
                this.dismiss();
                break;

            case R.id.shake_customdialog_img_positive_shop:
                _dialog.dismiss();
                break;

            // Opens the store for a fixed deck package and then closes both dialogs. The result
            // returns with the DeckPurchase code.
            case R.id.shake_customdialog_img_negative_shop:
                i = new Intent(fragment.getActivity(), StoreManager.class);
                i.putExtra("package_id", "com.lordevik.shake.bbshake.deckpkg1");
                i.putExtra("package_name", "Girls' Generation Deck + 20");
                fragment.startActivityForResult(i, DeckPurchase);
                _dialog.dismiss();
                dismiss();
                break;

            case R.id.shake_thedeck_btn_card_1:
            case R.id.shake_thedeck_btn_cardbuy_1:
                PLog.d("shop", "_curCard : " + _curCard + " _maxCard : " + _maxCard);
                // At least 10 free slots are required. For example, current 95 and max 100 leave
                // 5, so the no-space dialog opens instead of the store.
                if(_maxCard - _curCard >= 10) {
                    i = new Intent(fragment.getActivity(), StoreManager.class);
                    i.putExtra("package_id", buyList.get(0).info.getString("appstore_id"));
                    i.putExtra("package_name", buyList.get(0).info.getString("package_name"));
                    fragment.startActivityForResult(i, CardPurchase);
                    dismiss();
                } else {
                    // A type-2 CustomDialog with this as its listener, so its two shop buttons
                    // reach the cases above.
                    _dialog = new CustomDialog(fragment.getActivity(), 2, "", this);
                    _dialog.setTextDialogMessage(fragment.getActivity().getString(R.string.nocardspcace));
                    _dialog.setTextShopDialogButton(fragment.getActivity().getString(R.string.NO), fragment.getActivity().getString(R.string.YES));
                    _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    _dialog.show();
                }
            	break;

            case R.id.shake_thedeck_btn_card_2:
            case R.id.shake_thedeck_btn_cardbuy_2:
                // Needs 20 free slots. With current 85 and max 100 there are 15, so this pack is
                // refused even though the 10 pack would be allowed.
                if(_maxCard - _curCard >= 20) {
                    i = new Intent(fragment.getActivity(), StoreManager.class);
                    i.putExtra("package_id", buyList.get(1).info.getString("appstore_id"));
                    i.putExtra("package_name", buyList.get(1).info.getString("package_name"));
                    fragment.startActivityForResult(i, CardPurchase);
                    dismiss();
                } else {
                    _dialog = new CustomDialog(fragment.getActivity(), 2, "", this);
                    _dialog.setTextDialogMessage(fragment.getActivity().getString(R.string.nocardspcace));
                    _dialog.setTextShopDialogButton(fragment.getActivity().getString(R.string.NO), fragment.getActivity().getString(R.string.YES));
                    _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    _dialog.show();
                }
            	break;

            case R.id.shake_thedeck_btn_card_3:
            case R.id.shake_thedeck_btn_cardbuy_3:
                // Needs 30 free slots and reads product index 2, which is visible only if the
                // reply contained three card products.
                if(_maxCard - _curCard >= 30) {
                    i = new Intent(fragment.getActivity(), StoreManager.class);
                    i.putExtra("package_id", buyList.get(2).info.getString("appstore_id"));
                    i.putExtra("package_name", buyList.get(2).info.getString("package_name"));
                    fragment.startActivityForResult(i, CardPurchase);
                    dismiss();
                } else {
                    _dialog = new CustomDialog(fragment.getActivity(), 2, "", this);
                    _dialog.setTextDialogMessage(fragment.getActivity().getString(R.string.nocardspcace));
                    _dialog.setTextShopDialogButton(fragment.getActivity().getString(R.string.NO), fragment.getActivity().getString(R.string.YES));
                    _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    _dialog.show();
                }
            	break;
		}
    	} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

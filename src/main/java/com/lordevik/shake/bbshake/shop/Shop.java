/*
 * Shows a shop screen with up to two featured packages and a scrolling list of the others, loaded
 * from the server. Each package is bought either through a free-purchase request or through the
 * StoreManager activity. getBuyList posts the account's request on a worker thread, and
 * didReceiveResponse parses the JSON reply into Product objects: packages whose info has a
 * "special" value go into spePack1 and spePack2, and the rest go into buyList, which ShopAdapter
 * reads by position. Taps on featured images, list rows, row buttons or ShopDialog's buy button
 * all end in buyItem, which takes 650 and 651 as the two featured slots and any other value as a
 * buyList index. A purchase answered with RESULT_OK reloads the list.
 */
package com.lordevik.shake.bbshake.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.iMageButton;
import com.lordevik.shake.utils.iMageView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop extends BaseFragment implements View.OnClickListener{

    /**
     * Non-featured packages in server order, where a row's adapter position is its index. It is
     * set to null while a reload is pending, and getCount then reports zero rows.
     */
    ArrayList<Product> buyList = new ArrayList<Product>();

    /**
     * The first two featured packages from the last reply, or null when the reply had fewer. Both
     * are cleared at the start of each parse.
     */
    private Product spePack1, spePack2;
    private iMageButton _btnSpecial1, _btnSpecial2, btnCoupon;
    private TextView _txtSpecial1, _txtSpecial2;
    /**
     * The single detail dialog this fragment keeps. A new one is only created when none exists or
     * the last one is no longer showing, so repeated taps don't stack dialogs.
     */
    private ShopDialog _shopDialog;
    private iMageButton _purchased1,_purchased2;
    ListView	    tblPurchaseList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Super.mainBack.setChangeTopImage(R.drawable.account_txt_shop);
        view = inflater.inflate(R.layout.shop, container, false);
        _btnSpecial1 = (iMageButton) view.findViewById(R.id.shake_account_shop_btn_special1);
        _btnSpecial2 = (iMageButton) view.findViewById(R.id.shake_account_shop_btn_special2);
        _txtSpecial1 = (TextView) view.findViewById(R.id.shake_account_shop_txt_special1);
        _txtSpecial2 = (TextView) view.findViewById(R.id.shake_account_shop_txt_special2);
        btnCoupon = (iMageButton) view.findViewById(R.id.shake_account_shop_img_coupon);
        _purchased1 = (iMageButton) view.findViewById(R.id.shake_account_shop_btn_special1_purchased);
        _purchased2 = (iMageButton) view.findViewById(R.id.shake_account_shop_btn_special2_purchased);


        // If accountValues has no "language" entry, the JSONException leaves the coupon button
        // neither disabled nor wired to a click.
        try {
            // Coupons are not offered for the Korean locale
            if(StaticInfo.staticInfo.accountValues.getString("language").equals("ko"))
                btnCoupon.setEnabled(false);
            else
                btnCoupon.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
                        CouponDialog dlg = new CouponDialog(Super);
                        dlg.setContentView(R.layout.shake_account_shop_coupon);
                        dlg.show();
                    }
                });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tblPurchaseList = (ListView) view.findViewById(R.id.shake_account_shop_list);

        // Shop cell adapter
        ShopAdapter adapter = new ShopAdapter();
        tblPurchaseList.setAdapter(adapter);

        getBuyList();

        return view;
    }

    // Requests the purchasable package list from the server
    public void getBuyList()
    {
        // A reload empties the list here on the UI thread and tells the adapter, so no row reads
        // it while the request runs.
        if (buyList != null && buyList.size() != 0) {
            buyList = null;
            ((BaseAdapter) tblPurchaseList.getAdapter()).notifyDataSetChanged();
        }
        // The request is built and sent on a new thread, and its reply comes back through the two
        // Handler fields.
        new Thread() {
            @Override
            public void run() {
                MultipartPostHelper post = new MultipartPostHelper();

                // didReceiveResponse matches this tag to tell a list reload apart from a free
                // purchase.
                post.tag = "reloadBuyList";
                post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);

                ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();

                String accountUid = StaticInfo.staticInfo.AccountUID;

                dict.add(new BasicNameValuePair("accountuid",accountUid));
                dict.add(new BasicNameValuePair("mscode", "BBN"));

                post.send("msbuy_list_a.do", dict);

            }
        }.start();
    }
    /**
     * Created along with the fragment, so handleMessage runs on the thread that built it and may
     * update views. It reads the "tag" and "RESULT" entries of the message data and dispatches on
     * the tag.
     */
    private Handler didReceiveResponse = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object tag;
            tag = msg.getData().get("tag");

            if (tag.equals("reloadBuyList")) {
                try {

                    JSONArray json = new JSONArray(msg.getData().get("RESULT")
                            .toString());
                    // The featured slots and the list are reset before parsing, so packages from
                    // an earlier reply never survive. A JSON error part-way leaves only the
                    // packages parsed so far.
                    spePack1 = null;
                    spePack2 = null;
                    buyList = new ArrayList<Product>();
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject dict = json.getJSONObject(i);
                        // Build the Product
                        Product pack = new Product();
                        pack.info = dict.getJSONObject("info");
                        pack.status = dict.getString("status");
                        pack.product = new JSONObject();
                        JSONArray pro = dict.getJSONArray("product");
                        // Each product entry is filed under its "item" type. A later entry of the
                        // same type replaces an earlier one, and unknown types are dropped, while
                        // isDeck, isCard and isSong record which types were seen.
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

                        // A package counts as featured when info has a non-null "special". The
                        // first goes to spePack1 and each later one overwrites spePack2, so with
                        // three featured packages the first and the third are shown.
                        if (!pack.info.isNull("special")) {
                            if(spePack1 ==null){
                                spePack1 = pack;
                            }else{
                                spePack2 = pack;
                            }
                        } else {
                            buyList.add(pack);
                        }

                    }
                    ((BaseAdapter) tblPurchaseList.getAdapter()).notifyDataSetChanged();
                    if(spePack1 != null){
                        _btnSpecial1.loadNetImage(spePack1.info
                                .getString("package_special_image"));
                        // Status "P" disables the featured image, grays its text and shows the
                        // _purchased1 marker, while "C" only disables and grays. Any other status
                        // wires both image and text to onClick, where the image buys at once and
                        // the text opens the detail dialog.
                        if(spePack1.status.equals("P")){
                            _btnSpecial1.setEnabled(false);
                            _txtSpecial1.setTextColor(Color.GRAY);
                            _purchased1.setVisibility(View.VISIBLE);
                            view.findViewById(R.id.shake_account_shop_btn_special1_purchased).setVisibility(View.VISIBLE);
                        }else if(spePack1.status.equals("C")){
                            _btnSpecial1.setEnabled(false);
                            _txtSpecial1.setTextColor(Color.GRAY);
                        }else{
                            _btnSpecial1.setOnClickListener(Shop.this);
                            _txtSpecial1.setOnClickListener(Shop.this);
                        }
                        // Commas in the description become line breaks, so "a,b" shows as two
                        // lines.
                        _txtSpecial1.setText(spePack1.info.getString("package_descript").replace(",", "\n"));
                    }
                    // The second featured slot gets the same status handling with its own views.
                    if(spePack2 != null){
                        _btnSpecial2.loadNetImage(spePack2.info
                                .getString("package_special_image"));
                        if(spePack2.status.equals("P")){
                            _btnSpecial2.setEnabled(false);
                            _txtSpecial2.setTextColor(Color.GRAY);
                            _purchased2.setVisibility(View.VISIBLE);
                            view.findViewById(R.id.shake_account_shop_btn_special2_purchased).setVisibility(View.VISIBLE);
                        }else if(spePack2.status.equals("C")){
                            _btnSpecial2.setEnabled(false);
                            _txtSpecial2.setTextColor(Color.GRAY);
                        }else{
                            _btnSpecial2.setOnClickListener(Shop.this);
                            _txtSpecial2.setOnClickListener(Shop.this);
                        }
                        _txtSpecial2.setText(spePack2.info.getString("package_descript").replace(",", "\n"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("buyFree".equals(tag)) {
                Intent intent = new Intent();
                onActivityResult(1, -1, intent);
            }

        }
    };

    /**
     * Both requests in this class register this handler, so a failed list load and a failed free
     * claim show the same no-connection alert.
     */
    private Handler didNotReceiveResponse = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Super.NotConnectAlertDialog();
        }
    };

    /**
     * Resolves the tag to a package, checks card capacity, then buys. A "FREE" category package is
     * claimed by posting to msbuy_object_a.do, and any other opens StoreManager with request code
     * 3. A missing field throws JSONException, which each caller logs.
     */
    public void buyItem(final int tag) throws JSONException {
        Product pro;
        if (tag == 650) {
            pro = spePack1;
        } else if (tag == 651) {
            pro = spePack2;
        } else {
            // A row still on screen while the list reloads buys nothing.
            if (buyList == null) return;
            pro = buyList.get(tag);
        }
        // When the package gives cards, the cards owned plus those bought must fit within
        // max_card, raised by get_deck when a deck comes with it. With get_deck 2 and max_card 10
        // the limit is 12, so cur_card 11 plus get_card 3 (14) shows the ShopNoDeck toast and
        // stops.
        if (!pro.product.isNull("card")) {
            final JSONObject buyCard = pro.product.getJSONObject("card");
            final int maxCardDeck = (!pro.product.isNull("deck")) ? pro.product
                    .getJSONObject("deck").getInt("get_deck") + buyCard
                    .getInt("max_card") : buyCard.getInt("max_card");
            final int curCard = buyCard.getInt("cur_card");
            final int getCard = buyCard.getInt("get_card");
            if (curCard + getCard > maxCardDeck) {
                Toast.makeText(Super, getString(R.string.ShopNoDeck), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }

        // The free claim reuses both handlers, and its "buyFree" tag makes didReceiveResponse
        // trigger a reload.
        if ("FREE".equals(pro.info.getString("category"))) {
            MultipartPostHelper post = new MultipartPostHelper();
            post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
            post.tag = "buyFree";
            ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
            String accountUuid = StaticInfo.staticInfo.AccountUID;
            dict.add(new BasicNameValuePair("uuid", accountUuid));
            String dummysync = StaticInfo.staticInfo.AccountUID;
            dict.add(new BasicNameValuePair("dummysync", dummysync));
            String appstoreId = pro.info.getString("appstore_ida");
            dict.add(new BasicNameValuePair("productId", appstoreId));
            dict.add(new BasicNameValuePair("transactionType", "FREE"));
            dict.add(new BasicNameValuePair("transactionId", ""));
            dict.add(new BasicNameValuePair("mscode", "BBN"));
            post.send("msbuy_object_a.do", dict);
        } else {
            // Paid packages go through StoreManager with the "appstore_id" and "package_name"
            // extras, and its result arrives in onActivityResult.
            Intent intent = new Intent(Super, StoreManager.class);

            PLog.d("shop", "id : "+ pro.info.getString("appstore_id") +"name : "+ pro.info.getString("package_name"));
            intent.putExtra("package_id", pro.info.getString("appstore_id"));
            intent.putExtra("package_name", pro.info.getString("package_name"));

            startActivityForResult(intent, 3);
        }

    }

    /**
     * Handles the featured views. An image buys its slot directly through buyItem, while a text
     * opens ShopDialog for the same slot with the matching 650 or 651 tag, so the dialog's buy
     * button ends in the same buyItem call.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.shake_account_shop_btn_special1:
                try {
                    buyItem(650);
                } catch (JSONException e) {
                    PLog.d( getClass().getSimpleName() + "/buyItem", e.getMessage());
                    e.printStackTrace();
                }
                break;
            case R.id.shake_account_shop_btn_special2:
                try {
                    buyItem(651);
                } catch (JSONException e) {
                    PLog.d( getClass().getSimpleName() + "/buyItem", e.getMessage());
                    e.printStackTrace();
                }
                break;
            case R.id.shake_account_shop_txt_special1:
                if(_shopDialog ==null){
                    _shopDialog = new ShopDialog(getActivity(), Shop.this, spePack1, 650);
                    _shopDialog.show();
                    PLog.d("shop", "   \uad6c\ub9e4 1 \ubc84\ud2bc ");
                }else if (!_shopDialog.isShowing()) {
                    _shopDialog = null;
                    _shopDialog = new ShopDialog(getActivity(), Shop.this, spePack1, 650);
                    _shopDialog.show();
                    PLog.d("shop", "   \uad6c\ub9e4 1 \ubc84\ud2bc ");
                }
                break;
            case R.id.shake_account_shop_txt_special2:
                if(_shopDialog ==null){
                    _shopDialog = new ShopDialog(getActivity(), Shop.this, spePack2, 651);
                    _shopDialog.show();
                    PLog.d("shop", "   \uad6c\ub9e4 2 \ubc84\ud2bc ");
                }else if (!_shopDialog.isShowing()) {
                    _shopDialog = null;
                    _shopDialog = new ShopDialog(getActivity(), Shop.this, spePack2, 651);
                    _shopDialog.show();
                    PLog.d("shop", "   \uad6c\ub9e4 2 \ubc84\ud2bc ");
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts, so both the StoreManager return and the free-claim path reload
        // the list. A result other than RESULT_OK leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            getBuyList();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    //Shop Cell Adapter
    private class ShopAdapter extends BaseAdapter implements View.OnClickListener{
        private LayoutInflater inflater;

        public ShopAdapter() {
            inflater = LayoutInflater.from(Super);
        }

        public int getCount() {
            // While a reload is pending, buyList is null and counts as no rows, so the list stays
            // empty until the reply arrives.
            return (buyList!=null? buyList.size() : 0);
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.shop_cell, null);
                // The adapter itself is the row click listener and is attached only once per
                // inflated view. The position tag set at the end of each bind keeps recycled rows
                // pointing at the package they now show.
                convertView.setOnClickListener(this);
            }// if END

            try {

                JSONObject dict = buyList.get(position).info;
                iMageView imgCover = (iMageView) convertView.findViewById(R.id.shake_account_shop_cell_img_cover);
                TextView lblAlbum = (TextView) convertView.findViewById(R.id.shake_account_shop_cell_txt_title);
                TextView lblRelease = (TextView) convertView.findViewById(R.id.shake_account_shop_cell_txt_desc);
                iMageButton btnBuy = (iMageButton) convertView.findViewById(R.id.shake_account_shop_cell_btn_buy);
                imgCover.loadNetImage(dict.getString("package_image"));
                lblAlbum.setText(dict.getString("package_name"));
                lblRelease.setText(dict.getString("package_descript"));
                // Status "P" or "C" hides the buy button but keeps its space, so the row layout
                // does not shift.
                if(buyList.get(position).status.equals("P") || buyList.get(position).status.equals("C"))
                    btnBuy.setVisibility(View.INVISIBLE);
                else
                    btnBuy.setVisibility(View.VISIBLE);
                btnBuy.loadNetImage(dict.getString("package_btn_image"));
                // The button carries its own position tag and gets a fresh listener on each bind,
                // so a recycled button buys the package it now shows.
                btnBuy.setTag(position);
                btnBuy.setOnClickListener(new View.OnClickListener()
                {

                    public void onClick(View v) {
                        int pos =(Integer) v.getTag();
                        try {
                            buyItem(pos);
                        } catch (JSONException e) {
                            PLog.d( getClass().getSimpleName() + "/buyItem", e.getMessage());
                            e.printStackTrace();
                        }

                    }
                });

                convertView.setTag(position);
            } catch (JSONException e) {
                // A missing field leaves the row partly filled, possibly with content from the
                // package it showed before recycling.
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            if (buyList == null) return;
            if (buyList.get(pos).isSong) {
                if (_shopDialog ==null) {
                    _shopDialog = new ShopDialog(
                            getActivity(), Shop.this, buyList.get(pos), pos);
                    _shopDialog.show();
                } else if (!_shopDialog.isShowing()) {
                    _shopDialog = null;
                    _shopDialog = new ShopDialog(
                            getActivity(), Shop.this, buyList.get(pos), pos);
                    _shopDialog.show();
                }
            } else {
                try {
                    buyItem(pos);
                } catch (JSONException e) {
                    PLog.d( getClass().getSimpleName() + "/buyItem", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

    }

}

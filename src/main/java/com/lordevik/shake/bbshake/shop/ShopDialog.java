/*
 * Shows one package in a dialog: its cover, name, description, buy button and the song titles
 * listed under the package's "song" product. Both constructors build the same view and differ only
 * in where a buy goes. The Shop form keeps the caller's position and hands it to Shop.buyItem, and
 * the MiniShop form passes the product to MiniShop.goStore. SongAdapter reads _songListArray,
 * which is filled once in the constructor, and the buy and exit buttons both route to onClick.
 */
package com.lordevik.shake.bbshake.shop;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.playlist.MiniShop;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.iMageButton;
import com.lordevik.shake.utils.iMageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDialog extends Dialog implements View.OnClickListener{

	private Shop _shop;
	private Context _context;
	private Product _product;
	private ListView _songListView;
	private JSONArray _songListArray;
	private MiniShop _miniShop;
	private boolean _isMinishop;
	/**
	 * The buyList index or featured tag handed back to Shop.buyItem, read only when _isMinishop is
	 * false.
	 */
	private int _position;
	
	
	public ShopDialog(Context context, Shop shop, Product product, int position){
		super(context);
		// The no-title feature must be requested before setContentView, or Android throws. The
		// zero color makes the window background fully transparent, so only the layout's own
		// drawing shows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		_isMinishop = false;
		_context =context;
		_shop = shop;
		_product = product;
		_position = position;
		
		iMageView imgCover = (iMageView) findViewById(R.id.shake_account_shop_dialog_img_cover);
		TextView lblAlbum = (TextView) findViewById(R.id.shake_account_shop_dialog_txt_title);
		TextView lblRelease = (TextView) findViewById(R.id.shake_account_shop_dialog_txt_desc);
		iMageButton btnBuy = (iMageButton) findViewById(R.id.shake_account_shop_dialog_btn_buy);

		btnBuy.setOnClickListener(this);
		findViewById(R.id.shake_account_shop_dialog_btn_exit).setOnClickListener(this);
		
		// Status "P" or "C" hides the buy button, the same rule the shop rows follow.
		if(product.status.equals("P") || product.status.equals("C"))
			btnBuy.setVisibility(View.INVISIBLE);
		else
			btnBuy.setVisibility(View.VISIBLE);
		
		try{
		imgCover.loadNetImage(_product.info.getString("package_image"));
		lblAlbum.setText(_product.info.getString("package_name"));
		lblRelease.setText(_product.info.getString("package_descript"));
		btnBuy.loadNetImage(_product.info.getString("package_btn_image"));		

		// The empty array is assigned first, so a package without a "song" entry gives an empty
		// list rather than null. If an earlier info field is missing, this line is never reached,
		// and getCount treats the null array as zero rows.
		_songListArray = new JSONArray(); 
		_songListArray = product.product.getJSONObject("song").getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		_songListView = (ListView) findViewById(R.id.shake_account_shop_dialog_list);
		_songListView.setAdapter(new SongAdapter(_context));
		
	}
	
	/**
	 * MiniShop form: same layout and fields, but _shop and _position stay unset and a buy goes to
	 * the mini shop.
	 */
	public ShopDialog(Context context, MiniShop miniShop, Product product){
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		_isMinishop = true;
		_context =context;
		_miniShop = miniShop;
		_product = product;
		
		iMageView imgCover = (iMageView) findViewById(R.id.shake_account_shop_dialog_img_cover);
		TextView lblAlbum = (TextView) findViewById(R.id.shake_account_shop_dialog_txt_title);
		TextView lblRelease = (TextView) findViewById(R.id.shake_account_shop_dialog_txt_desc);
		iMageButton btnBuy = (iMageButton) findViewById(R.id.shake_account_shop_dialog_btn_buy);
		btnBuy.setOnClickListener(this);
		findViewById(R.id.shake_account_shop_dialog_btn_exit).setOnClickListener(this);

		if(product.status.equals("P") || product.status.equals("C"))
			btnBuy.setVisibility(View.INVISIBLE);
		else
			btnBuy.setVisibility(View.VISIBLE);
		
		try {
			imgCover.loadNetImage(_product.info.getString("package_image"));
		lblAlbum.setText(_product.info.getString("package_name"));
		lblRelease.setText(_product.info.getString("package_descript"));
		btnBuy.loadNetImage(_product.info.getString("package_btn_image"));

		_songListArray = new JSONArray(); 
		_songListArray = product.product.getJSONObject("song").getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		_songListView = (ListView) findViewById(R.id.shake_account_shop_dialog_list);
		_songListView.setAdapter(new SongAdapter(_context));
		
	}
	
	private class SongAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Holds only the row bound last, since every getView call overwrites it.
		 */
		private JSONObject mObjJSON;
		/**
		 * Track number images, one per row position from 0 to 19, indexed directly by position;
		 * rows from 20 on show no number.
		 */
		private int[] iNumber = {
								R.drawable.purchase_txt_tracknum1,
								R.drawable.purchase_txt_tracknum2,
								R.drawable.purchase_txt_tracknum3,
								R.drawable.purchase_txt_tracknum4,
								R.drawable.purchase_txt_tracknum5,
								R.drawable.purchase_txt_tracknum6,
								R.drawable.purchase_txt_tracknum7,
								R.drawable.purchase_txt_tracknum8,
								R.drawable.purchase_txt_tracknum9,
								R.drawable.purchase_txt_tracknum10,
								R.drawable.purchase_txt_tracknum11,
								R.drawable.purchase_txt_tracknum12,
								R.drawable.purchase_txt_tracknum13,
								R.drawable.purchase_txt_tracknum14,
								R.drawable.purchase_txt_tracknum15,
								R.drawable.purchase_txt_tracknum16,
								R.drawable.purchase_txt_tracknum17,
								R.drawable.purchase_txt_tracknum18,
								R.drawable.purchase_txt_tracknum19,
								R.drawable.purchase_txt_tracknum20
								};
		
		public SongAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Caches a row's two child views in the row's tag, so recycled rows skip findViewById.
		 */
		public class ViewHolder {
			TextView mTxtSongTitle;
			ImageView mImgNumber;
		}
		
		@Override
		public int getCount() {
			return (_songListArray!=null? _songListArray.length() : 0);
		}

		@Override
		public Object getItem(int position) {
			try {
				// Returns the raw song entry. An index outside the array throws JSONException,
				// which is logged and yields null.
				return (_songListArray!=null? _songListArray.get(position) : null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.shake_account_shop_dialog_cell, null);
				mViewHolder.mTxtSongTitle = (TextView) convertView.findViewById(R.id.shake_account_shop_dialog_cell_txt_title);
				mViewHolder.mImgNumber = (ImageView) convertView.findViewById(R.id.shake_account_shop_dialog_cell_img_num);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			
			try {
				mObjJSON = _songListArray.getJSONObject(position);
				mViewHolder.mTxtSongTitle.setText(mObjJSON.getString("title"));
				// Resource id 0 clears any number image left on a recycled row.
				mViewHolder.mImgNumber.setImageResource(position < iNumber.length ? iNumber[position] : 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;

		}

	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.shake_account_shop_dialog_btn_exit:
				dismiss();
				break;
	
			// After a buy the dialog dismisses even when buyItem stops on the capacity toast. A
			// JSONException skips dismiss and leaves the dialog open.
			case R.id.shake_account_shop_dialog_btn_buy:
				try {
					if(_isMinishop){
						_miniShop.goStore(_product);
						dismiss();
					}else{
						_shop.buyItem(_position);
						dismiss();
					}
				} catch (JSONException e) {
					PLog.d( getClass().getSimpleName() + "/buyItem", e.getMessage());
					e.printStackTrace();
				}
				break;
		}
	}

}

package com.lordevik.shake.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordevik.shake.bbshake.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One card of the deck: its JSON object (mscard_mydeck_a.do "list" entry) and the views showing it.
 * Card keys: card_get_uid, grade_name, artist_name, card_score, image, big_image.
 */
public class CardInfo {

	private Context _context;
	private JSONObject _json;
	private iMageView _imageView;
	private ArrayList<ImageView> _copyViews = new ArrayList<ImageView>();
	private int _key;

	private String _strCardGetUID;
	private String _strArtistName;
	private String _strCardScore;
	// 등급 이름 (GS, SS, S, A, B, C)
	public String mStrCardGrade;

	public CardInfo(Context context) {
		_context = context;
	}

	/**
	 * Binds the card. The bound view gets the loading image at once, then the card picture.
	 */
	public void setJSONObject(JSONObject json) throws JSONException {
		_json = json;
		_strCardGetUID = json.getString("card_get_uid");
		mStrCardGrade = json.getString("grade_name");
		_strArtistName = json.getString("artist_name");
		_strCardScore = json.getString("card_score");

		if (_imageView != null) {
			_imageView.setImageResource(R.drawable.card_img_cardloading);
			_imageView.loadNetImage(json.getString("image"));
		}
	}

	public JSONObject getJSONObject() {
		return _json;
	}

	/**
	 * Copies another card's data, not its views.
	 */
	public void setCard(CardInfo card) {
		_json = card._json;
		_strCardGetUID = card._strCardGetUID;
		mStrCardGrade = card.mStrCardGrade;
		_strArtistName = card._strArtistName;
		_strCardScore = card._strCardScore;
		_key = card._key;
	}

	public String getCardGetUID() {
		return _strCardGetUID;
	}

	public String getArtistName() {
		return _strArtistName;
	}

	/**
	 * Score multiplier as text, e.g. "1.2".
	 */
	public String getCardScore() {
		return _strCardScore;
	}

	/**
	 * C 1, B 2, A 3, S 4, SS and GS 5; anything else 0.
	 */
	public int getCardGrade() {
		if ("GS".equals(mStrCardGrade) || "SS".equals(mStrCardGrade)) return 5;
		if ("S".equals(mStrCardGrade)) return 4;
		if ("A".equals(mStrCardGrade)) return 3;
		if ("B".equals(mStrCardGrade)) return 2;
		if ("C".equals(mStrCardGrade)) return 1;
		return 0;
	}

	public int getResIDArtistName() {
		if ("BB".equals(_strArtistName)) return R.drawable.txt_bigbang;
		if ("DS".equals(_strArtistName)) return R.drawable.txt_daesung;
		if ("GD".equals(_strArtistName)) return R.drawable.txt_gdragon;
		if ("SR".equals(_strArtistName)) return R.drawable.txt_seungri;
		if ("TOP".equals(_strArtistName)) return R.drawable.txt_top;
		if ("TY".equals(_strArtistName)) return R.drawable.txt_taeyang;
		return 0;
	}

	public int getResIDCardGrade() {
		if ("GS".equals(mStrCardGrade)) return R.drawable.img_grade_gs;
		if ("SS".equals(mStrCardGrade)) return R.drawable.img_grade_ss;
		if ("S".equals(mStrCardGrade)) return R.drawable.img_grade_s;
		if ("A".equals(mStrCardGrade)) return R.drawable.img_grade_a;
		if ("B".equals(mStrCardGrade)) return R.drawable.img_grade_b;
		if ("C".equals(mStrCardGrade)) return R.drawable.img_grade_c;
		return 0;
	}

	public void setImageView(iMageView imageView) {
		_imageView = imageView;
	}

	public iMageView getImageView() {
		return _imageView;
	}

	/**
	 * Puts a copy of the card picture over the combine slot, at the slot's place and size in the
	 * deck layout. The plus sign between the slots is left as it is. A recycled grid cell is bound
	 * to another card on another page and can then fill the other slot too, so each copy is tagged
	 * with a CardInfo of its own that holds just that copy.
	 */
	public void onTouchChecked(RelativeLayout layout, ImageView slot, ImageView plus) {
		int[] layoutPos = new int[2];
		int[] slotPos = new int[2];
		layout.getLocationInWindow(layoutPos);
		slot.getLocationInWindow(slotPos);

		ImageView copy = new ImageView(_context);
		// A drawable of its own, so darkening the grid cell later leaves the copy as it is.
		copy.setImageDrawable(_imageView.getDrawable().getConstantState().newDrawable().mutate());
		copy.setScaleType(ImageView.ScaleType.FIT_XY);
		CardInfo owner = new CardInfo(_context);
		owner.setCard(this);
		owner._copyViews.add(copy);
		copy.setTag(owner);
		_copyViews.add(copy);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(slot.getWidth(), slot.getHeight());
		params.leftMargin = slotPos[0] - layoutPos[0];
		params.topMargin = slotPos[1] - layoutPos[1];
		layout.addView(copy, params);
	}

	public ImageView getCopyImageView() {
		return _copyViews.get(_copyViews.size() - 1);
	}

	/**
	 * Removes the latest of this card's copies that is still shown.
	 */
	public void removeCopyView() {
		while (!_copyViews.isEmpty()) {
			ImageView copy = _copyViews.remove(_copyViews.size() - 1);
			if (copy.getParent() != null) {
				((ViewGroup) copy.getParent()).removeView(copy);
				return;
			}
		}
	}

	/**
	 * Combine slot number, 1 or 2.
	 */
	public void setKey(int key) {
		_key = key;
	}
}

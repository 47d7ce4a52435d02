/*
 * Shows the player's card deck in a paged grid and lets them pick two cards to combine into one.
 * onCreateView binds the views and starts a background request for the deck. didReceiveResponse
 * turns the returned list into three groupings (by page, by artist, by grade), which MyDeckAdapter
 * reads according to _sortMode and _iPage. Grid clicks fill two selection slots subject to grade
 * and artist rules; after a confirmation dialog, the combine button posts both card UIDs, and
 * didCombineReceiveResponse rebuilds the groupings, plays a sound by outcome and overlays the new
 * card. Store results arriving in onActivityResult raise the shown deck limit or add cards.
 */
package com.lordevik.shake.bbshake.cardlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.shop.StoreManager;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.bbshake.value.StaticValues;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.CardInfo;
import com.lordevik.shake.utils.CustomDialog;
import com.lordevik.shake.utils.DownloadUtils;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.PageUtils;
import com.lordevik.shake.utils.iMageView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardDeck extends BaseFragment implements View.OnClickListener {
	
	// 카드덱
	private final int DeckPurchase = 1;
	private final int CardPurchase = 2;
	
    // 합성 버튼
    private ImageView _imgMixCard_1;
    private ImageView _imgMixCard_2;
    private ImageView _imgPlus;
    
    /**
     * Get-UIDs of the two cards chosen for combining. getView darkens any cell whose UID matches
     * either one, and a null slot matches nothing because equals(null) is false.
     */
    private String _strCardGetUID1;
    private String _strCardGetUID2;
    /**
     * _selCard1 and _selCard2 are fresh CardInfo copies filled by setCard, used for the grade and
     * artist checks and the combine request. The _co fields keep the grid cell's own CardInfo,
     * whose copy view is removed after a successful combine.
     */
    private CardInfo _selCard1;
    private CardInfo _selCard1_co;
    private CardInfo _selCard2;
    private CardInfo _selCard2_co;
    
    private RelativeLayout _layoutMydeck;
	private LinearLayout _layoutSort;
    
	// 페이지  버튼 
    private ImageView _imgBgsort;
	private TextView _txtMember;
	private TextView _txtGrade;
	
	// 카드 정보
    private TextView _exsitCard;	// 열람카드 수
    private TextView _maxCard;		// 최대 카드 수
   
    // 페이지
    private  TextView _txtCurPage;
    private  TextView _txtMaxPage;
    private  TextView _txtSplit;
	
	// 페이지 부모
	private int _iPage;
	private SORT _sortMode;
	private enum SORT { ALL, MEMBER, GRADE };
	
	/**
	 * Raw arrays from the reloadMyDeck response. _arrayList is replaced after each combine or card
	 * purchase, and the artist and grade arrays are reused to regroup it.
	 */
	private JSONArray _arrayList;
	private JSONArray _arrayArtists;
	private JSONArray _arrayGrade;
	
	/**
	 * Groupings built by PageUtils from _arrayList. Each is indexed by _iPage - 1, and the map at
	 * that index is looked up by the key MyDeckAdapter uses for the current mode.
	 */
	private ArrayList<HashMap<String,JSONArray>> _everyDeck;
	private ArrayList<HashMap<String,JSONArray>> _artists;
	private ArrayList<HashMap<String,JSONArray>> _grade;
    
	// GridView
    private GridView _tblMyDeck;
    private MyDeckAdapter _tblMyDeckAdapter;
	
	// 페이지 유틸
	private PageUtils _pageUtils;
    
    /**
     * Text of the deck counts from the last reloadMyDeck response; _strMaxCard is also the base
     * that a deck purchase adds to.
     */
    private String _strExsitCard;
    private String _strMaxCard;
	
    private ImageView _imgNewCard;
    
    /**
     * Full-size overlay that shows a newly combined card over _layoutMydeck until it is touched.
     */
    private RelativeLayout _layoutNewCard;
    
	// 합성 창
	private CustomDialog _dialog;
    /*
     * 카드 더보기
     */
    private CardMore _cardmore;
	
	/**
	 * Fields are set before the request starts because the response handlers write to these views
	 * and groupings. The adapter is built here but only attached to the grid once the deck
	 * arrives, since getCount dereferences _everyDeck, which is still null until then.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		
		Super.mainBack.setChangeTopImage(R.drawable.mydeck_txt_mydeck);
		
		View view = inflater.inflate(R.layout.shake_thedeck, container, false);
		
		_layoutSort = (LinearLayout) view.findViewById(R.id.shake_thedeck_layout_sort);
		_layoutMydeck = (RelativeLayout) view.findViewById(R.id.shake_thedeck_layout);
		
		_imgBgsort = (ImageView) view.findViewById(R.id.shake_thedeck_img_bgsort);
		_imgPlus = (ImageView) view.findViewById(R.id.shake_thedeck_img_plus);
		_imgMixCard_1 = (ImageView) view.findViewById(R.id.shake_thedeck_img_selcard_1);
	    _imgMixCard_2 = (ImageView) view.findViewById(R.id.shake_thedeck_img_selcard_2);
	    
	    _exsitCard = (TextView) view.findViewById(R.id.shake_thedeck_txt_exsitnum);
	    _maxCard = (TextView) view.findViewById(R.id.shake_thedeck_txt_decknum);
	    
	    _txtCurPage = (TextView) view.findViewById(R.id.shake_thedeck_txt_page);
	    _txtMaxPage = (TextView) view.findViewById(R.id.shake_thedeck_txt_allpage);
	    _txtSplit = (TextView) view.findViewById(R.id.shake_thedeck_txt_pagesplit);
	    _txtMember = (TextView) view.findViewById(R.id.shake_thedeck_txt_member);
	    _txtGrade = (TextView) view.findViewById(R.id.shake_thedeck_txt_grade);
		
		view.findViewById(R.id.shake_thedeck_btn_maxup).setOnClickListener(this);
		view.findViewById(R.id.shake_thedeck_btn_bgcombine).setOnClickListener(this);
		view.findViewById(R.id.shake_thedeck_btn_getmore).setOnClickListener(this);

		view.findViewById(R.id.shake_thedeck_btn_all).setOnClickListener(this);
		view.findViewById(R.id.shake_thedeck_btn_member).setOnClickListener(this);
		view.findViewById(R.id.shake_thedeck_btn_grade).setOnClickListener(this);

		view.findViewById(R.id.shake_thedeck_btn_left).setOnClickListener(this);
		view.findViewById(R.id.shake_thedeck_btn_right).setOnClickListener(this);
		view.findViewById(R.id.shake_thedeck_layout_page).setOnClickListener(this);
	    
	    _tblMyDeck = (GridView) view.findViewById(R.id.shake_thedeck_grid_list);
		_tblMyDeckAdapter = new MyDeckAdapter(getActivity());
		
		_pageUtils = new PageUtils();
		
		// Start on page one of the ungrouped view; these are the values the first getCount call
		// after the load will read.
		_iPage = 1;
	    _sortMode = SORT.ALL;
	    
	    // The network call runs on a worker thread. MultipartPostHelper reports back through the
	    // Handlers, which were created with the fragment and so deliver on the looper of the
	    // thread that built it, not on this worker.
	    new Thread(){
			@Override
			public void run() {
				
				// 내벤 리스트 요청
				MultipartPostHelper post = new MultipartPostHelper();
				// didReceiveResponse only parses a response whose tag reads reloadMyDeck, so this
				// value must match that check.
				post.tag = "reloadMyDeck";
				post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
				ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
				dict.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
				dict.add(new BasicNameValuePair("mscode", "BBN"));
				post.send("mscard_mydeck_a.do", dict);
			}
		}.start();
		
		return view;
	}
	
	/**
	 * Handles the fragment's own buttons. Because this fragment is passed as the listener to the
	 * confirmation dialog, that dialog's button ids arrive here too; grid cell clicks go to
	 * MyDeckAdapter instead.
	 */
	public void onClick(View v) {
		
		switch(v.getId()) {
		
			// 최대 보유카드 상승
			case R.id.shake_thedeck_btn_maxup:
				
				HashMap<String, String> maxup = new HashMap<String, String>();
				maxup.put ("View", "MyDeck");
				maxup.put ("Click", "MaxUp");
				FlurryAgent.onEvent("MyDeck#MaxUp",maxup);
				
				// Request code 1 routes the store result to the deck-limit branch of
				// onActivityResult.
				Intent i = new Intent(Super, StoreManager.class);
			
				i.putExtra("package_id", "com.lordevik.shake.bbshake.deckpkg1");
				i.putExtra("package_name", "Girls' Generation Deck + 20");
				startActivityForResult(i, 1);
				
			break;
				
			// 카드 합성 요청
			case R.id.shake_thedeck_btn_bgcombine:
				
				HashMap<String, String> fusion = new HashMap<String, String>();
				fusion.put ("View", "MyDeck");
				fusion.put ("Click", "Combine");
				FlurryAgent.onEvent("MyDeck#Combine",fusion);
				
				// 카드 두개 선택시
				if (_selCard1 != null && _selCard2 != null) {
					
					// 예 / 아니오 클릭시
					if (_dialog == null) {
						// Passing this fragment as the listener routes the dialog's shop button
						// ids back into this onClick, where the combine is sent or cancelled.
						_dialog = new CustomDialog(getActivity(), 2, "", this);
					
						_dialog.setTextDialogMessage(getString(R.string.combine));
						_dialog.setTextShopDialogButton(getString(R.string.NO), getString(R.string.YES));
						_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						_dialog.show();
					} else if (!_dialog.isShowing()) {
						_dialog = null;
						
						_dialog = new CustomDialog(getActivity(), 2, "", this);
						_dialog.setTextDialogMessage(getString(R.string.combine));
						_dialog.setTextShopDialogButton(getString(R.string.NO), getString(R.string.YES));
						_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						_dialog.show();
					}
					
				} else {
					
					// 카드 두개 선택 요청
					if (_dialog == null) {

						StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_WRONG);
						_dialog = new CustomDialog(getActivity(), 1, getString(R.string.Error), null);
						_dialog.setTextDialogMessage(getString(R.string.combine_error));
						_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						_dialog.show();
						
					} else if (!_dialog.isShowing()) {
						_dialog = null;
						
						StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_WRONG);
						_dialog = new CustomDialog(getActivity(), 1, getString(R.string.Error), null);
						_dialog.setTextDialogMessage(getString(R.string.combine_error));
						_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						_dialog.show();
					}
				}
				
			break;
				
			// 카드 예, 아니오 클릭
			case R.id.shake_customdialog_img_negative_shop:
				
				// Sends the combine with both selected UIDs; no tag is set because
				// didCombineReceiveResponse does not check one.
				new Thread() {
					@Override
					public void run() {
						
						// 선택한 두 카드 합성 요청
						MultipartPostHelper post = new MultipartPostHelper();
						post.ResponseHandler(didCombineReceiveResponse, didNotReceiveResponse);
						ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
						dict.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
						dict.add(new BasicNameValuePair("mscode", "BBN"));
						dict.add(new BasicNameValuePair("mscard_uid_first", _selCard1.getCardGetUID()));
						dict.add(new BasicNameValuePair("mscard_uid_second", _selCard2.getCardGetUID()));
						post.send("mscard_combine_a.do", dict);
					}
				}.start();
				_dialog.dismiss();
				
			break;
				
			// The other dialog button only closes it, leaving both selections in place.
			case R.id.shake_customdialog_img_positive_shop:
				_dialog.dismiss();
			break;
				
			// 카드 더보기
			case R.id.shake_thedeck_btn_getmore:
				
				HashMap<String, String> moreup = new HashMap<String, String>();
				moreup.put ("View", "MyDeck");
				moreup.put ("Click", "GetMore");
				FlurryAgent.onEvent("MyDeck#GetMore",moreup);
				
				// As with the dialog, a new CardMore is only made when none exists or the last one
				// is closed.
				if (_cardmore == null) {
					_cardmore = new CardMore(this, this);
					_cardmore.show();
				} else if (!_cardmore.isShowing()) {
					_cardmore = null;
					
					_cardmore = new CardMore(this, this);
					_cardmore.show();
				}
				
			break;
			
			// 전체보기
			case R.id.shake_thedeck_btn_all:
				
				// Each sort button resets to the first page or group of its mode and hides the
				// sort panel. Only ALL shows the page counter; MEMBER and GRADE show a group label
				// instead.
				_iPage = 1;
				_layoutSort.setVisibility(View.GONE);
				_imgBgsort.setVisibility(View.GONE);
				_txtCurPage.setVisibility(TextView.VISIBLE);
				_txtSplit.setVisibility(TextView.VISIBLE);
				_txtMaxPage.setVisibility(TextView.VISIBLE);
				_txtMember.setVisibility(TextView.GONE);
				_txtGrade.setVisibility(TextView.GONE);
				
				_txtCurPage.setText(String.valueOf(_iPage));
				_txtMaxPage.setText(String.valueOf(_pageUtils.iMaxPage));
				
				_sortMode = SORT.ALL;
				_tblMyDeckAdapter.notifyDataSetChanged();
				
			break;
				
			// 멤버별 보기
			case R.id.shake_thedeck_btn_member:
				
				_iPage = 1;
				_layoutSort.setVisibility(View.GONE);
				_imgBgsort.setVisibility(View.GONE);
				_txtCurPage.setVisibility(TextView.GONE);
				_txtSplit.setVisibility(TextView.GONE);
				_txtMaxPage.setVisibility(TextView.GONE);
				_txtMember.setVisibility(TextView.VISIBLE);
				_txtGrade.setVisibility(TextView.GONE);
				
				_sortMode = SORT.MEMBER;
				// Same label getMemberName(1) would give, since the page was just reset to 1.
				_txtMember.setText(getString(R.string.BB));
				_tblMyDeckAdapter.notifyDataSetChanged();
				
			break;
				
			// 등급별 보기
			case R.id.shake_thedeck_btn_grade:
				
				_iPage = 1;
				_layoutSort.setVisibility(View.GONE);
				_imgBgsort.setVisibility(View.GONE);
				_txtCurPage.setVisibility(TextView.GONE);
				_txtSplit.setVisibility(TextView.GONE);
				_txtMaxPage.setVisibility(TextView.GONE);
				_txtMember.setVisibility(TextView.GONE);
				_txtGrade.setVisibility(TextView.VISIBLE);
				
				_sortMode = SORT.GRADE;
				// With _iPage just set to 1 this shows strGrade[0], the same key getCount uses for
				// the first grade group.
				_txtGrade.setText(_pageUtils.strGrade[_iPage - 1]);
				_tblMyDeckAdapter.notifyDataSetChanged();
				
			break;
				
			// 왼쪽 페이지 버튼
			case R.id.shake_thedeck_btn_left:
				
				// Going left stops at page 1 in every mode, and the label is refreshed from the
				// same index that getCount and getView will read.
				switch (_sortMode) {
		        
					// 전체보기
					case ALL:
						
						// 1페이지 제외
						if (_iPage > 1) {
							_iPage --;
							_txtCurPage.setText(String.valueOf(_iPage));
							_tblMyDeckAdapter.notifyDataSetChanged();
						}
						
					break;
						
					// 멤버별 보기
					case MEMBER:
						
						// 1페이지 제외
						if (_iPage > 1) {
							_iPage --;
							_txtMember.setText(getMemberName(_iPage));
							_tblMyDeckAdapter.notifyDataSetChanged();
						}
						
					break;
						
					// 등급별 보기
					case GRADE:
						
						// 1페이지 제외
						if (_iPage > 1) {
							_iPage --;
							_txtGrade.setText(_pageUtils.strGrade[_iPage - 1]);
							_tblMyDeckAdapter.notifyDataSetChanged();
						}
						
					break;
				}
				
			break;
				
			// 페이지 클릭
			case R.id.shake_thedeck_layout_page:
				
				// Tapping the page area toggles the sort panel and its background together.
				if (_layoutSort.getVisibility() == View.GONE) {
					_layoutSort.setVisibility(View.VISIBLE);
					_imgBgsort.setVisibility(View.VISIBLE);
				} else {
					_layoutSort.setVisibility(View.GONE);
					_imgBgsort.setVisibility(View.GONE);
				}
				
			break;
				
			// 오른쪽 페이지 버튼
			case R.id.shake_thedeck_btn_right:
				
				// Going right is bounded by iMaxPage only in ALL mode; MEMBER and GRADE stop at 6,
				// matching the six cases of getMemberName. For example, on member page 6 a right
				// tap changes nothing.
				switch (_sortMode) {
		        
					// 전체보기
					case ALL:
						
						// 최대 페이지까지
						if (_iPage < _pageUtils.iMaxPage) {
							_iPage ++;
							_txtCurPage.setText(String.valueOf(_iPage));
							_tblMyDeckAdapter.notifyDataSetChanged();
						}
						
					break;
						
					// 멤버별 보기
					case MEMBER:
						
						// 마지막 6번째 페이지
						if (_iPage < 6) {
							_iPage ++;
							_txtMember.setText(getMemberName(_iPage));
							_tblMyDeckAdapter.notifyDataSetChanged();
						}
						
					break;
						
					// 등급별 보기
					case GRADE:
						
						// 마지막 6번째 페이지
						if (_iPage < 6) {
							_iPage ++;
							_txtGrade.setText(_pageUtils.strGrade[_iPage - 1]);
							_tblMyDeckAdapter.notifyDataSetChanged();
						}
						
					break;
				}
				
			break;
		}
	}
	
	/**
	 * Maps a one-based member page to its label resource; any page outside 1 to 6 returns null.
	 */
	public String getMemberName(int page) {
		
		String member_name = null;
		
		switch (page) {
		
			case 1:
				member_name = getString(R.string.BB);
			break;
	
			case 2:
				member_name = getString(R.string.DS);
			break;
	
			case 3:
				member_name = getString(R.string.GD);
			break;
	
			case 4:
				member_name = getString(R.string.SR);
			break;
	
			case 5:
				member_name = getString(R.string.TOP);
			break;
	
			case 6:
				member_name = getString(R.string.TY);
			break;
		}
		
		return member_name;
	}
	
	// 합성
	private Handler didCombineReceiveResponse = new Handler() {

       	// Handles the combine response. Only a response whose code is OK changes anything; any
       	// other code leaves the selection and grid as they were, and JSON errors are only logged.
       	public void handleMessage(Message msg) {
			
			try {
				
				// 합성 성공
				JSONObject json = new JSONObject(msg.getData().get("RESULT").toString());
				if (json.getString("code").equals("OK")) {
					
					// The new card is the first element of value. Its mscard_name is also stored
					// under card_name before it is merged into _arrayList, so the merged entry
					// carries that key.
					JSONObject mJSONObject = json.getJSONArray("value").getJSONObject(0);
					mJSONObject.put("card_name", mJSONObject.getString("mscard_name"));
					
					// setCombineList receives the two selected UIDs along with the new card. All
					// three groupings are rebuilt from its result so every sort mode sees the
					// change.
					_arrayList = _pageUtils.setCombineList(_arrayList, 
									   mJSONObject, _strCardGetUID1, _strCardGetUID2);
					_everyDeck = _pageUtils.setPagingList(_arrayList);
					_artists = _pageUtils.setArtistsSortList(_arrayList, _arrayArtists);
					_grade = _pageUtils.setGradeSortList(_arrayList, _arrayGrade);
					
					_exsitCard.setText(""+_arrayList.length());
					_txtMaxPage.setText(String.valueOf(_pageUtils.iMaxPage));
					// A combine can take away the page being viewed; the view moves to the new last page.
					if (_sortMode == SORT.ALL && _iPage > _pageUtils.iMaxPage) {
						_iPage = _pageUtils.iMaxPage;
						_txtCurPage.setText(String.valueOf(_iPage));
					}
					
					// 등급 판별
					
					int iCardGrade = 0;
					if (mJSONObject.getString("grade_name").equals("GS")) {
						iCardGrade =5; 		//GS 
					}
					else if (mJSONObject.getString("grade_name").equals("SS")) {
						iCardGrade = 5;		//SS
					}
					else if (mJSONObject.getString("grade_name").equals("S")) {
						iCardGrade = 4;		//S
					}
					else if (mJSONObject.getString("grade_name").equals("A")) {
						iCardGrade = 3;		//A
					}
					else if (mJSONObject.getString("grade_name").equals("B")) {
						iCardGrade = 2;		//B
					}
					else if (mJSONObject.getString("grade_name").equals("C")) {
						iCardGrade = 1;		//C
					}
					
					// The outcome sound compares the new grade with the lower of the two inputs,
					// or with card1 when their grades are equal. Example: inputs A (3) and B (2)
					// compare against 2, so a result of S (4) plays GOOD, B plays NORMAL and C
					// plays BAD.
					if (_selCard1.getCardGrade() > _selCard2.getCardGrade()) {
						if(_selCard2.getCardGrade() < iCardGrade){
							
							StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_GOOD);
						}
						else if(_selCard2.getCardGrade() == iCardGrade){
							StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_NORMAL);
						}
						else{
							StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_BAD);
						}
					} else {
						if(_selCard1.getCardGrade() < iCardGrade){
							
							StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_GOOD);
						}
						else if(_selCard1.getCardGrade() == iCardGrade){
							StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_NORMAL);
						}
						else{
							StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_BAD);
						}
					}
					
					// Builds an overlay that shows the new card's big image at 330 by 420 pixels,
					// centred in a full-size layout added on top of the deck.
					DownloadUtils mDataUtils = new DownloadUtils(getActivity());
					_imgNewCard = new ImageView(getActivity());
					_imgNewCard.setLayoutParams(new LinearLayout.LayoutParams(330, 420));
					_imgNewCard.setOnTouchListener(new View.OnTouchListener() {
				    	
				    	@Override
				    	public boolean onTouch(View mView, MotionEvent event) {
				    		
				    		// A touch down on the card removes the overlay and refreshes the grid,
				    		// so the consumed cards' cells are redrawn without darkening, since
				    		// the selected UIDs are cleared below.
				    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
				    			
				    			_layoutNewCard.removeView(_imgNewCard);
								_layoutMydeck.removeView(_layoutNewCard);
								_tblMyDeckAdapter.notifyDataSetChanged();
				    		}
				    		
							return false;
				    	}
				    });
					mDataUtils.setNetImage(mJSONObject.getString("big_image"), _imgNewCard);
					
					_layoutNewCard = new RelativeLayout(getActivity());
					_layoutNewCard.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					_layoutNewCard.setGravity(Gravity.CENTER);
					_layoutNewCard.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View mView, MotionEvent event) {
							
							// Consuming every touch on the overlay keeps taps from reaching the
							// grid and buttons beneath while the new card is shown.
							return true;
						}
					});
					_layoutNewCard.addView(_imgNewCard);
					_layoutMydeck.addView(_layoutNewCard);
					
					// The copy views belong to the grid-cell CardInfo objects kept in the _co
					// fields, so those must still be set here. Both slots and UIDs are then
					// cleared for the next combine.
					_selCard1_co.removeCopyView();
					_selCard2_co.removeCopyView();
		        	
					_selCard1 = null;
		        	_selCard2 = null;
		        	_strCardGetUID1 = null;
		        	_strCardGetUID2 = null;
					
				}
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
      }
    };
	
	private Handler didReceiveResponse = new Handler() {
		
		// Handles the reloadMyDeck response. On code OK it stores the list, artist and grade
		// arrays, builds the three groupings, fills the count and page labels and attaches the
		// adapter; JSON errors are only logged.
		public void handleMessage(Message msg) {
			
			String tag = msg.getData().get("tag").toString();
			// 내벤 덱 정보 가져오기.
			if(tag.equals("reloadMyDeck") ){
				try {
					// Response 값을 JSONObject로 받아온다.
					JSONObject json = new JSONObject(msg.getData().get("RESULT").toString());
					
					// 성공
					if (json.getString("code").equals("OK")) {
						_arrayList = json.getJSONArray("list");
						_arrayArtists = json.getJSONArray("artists");
						_arrayGrade = json.getJSONArray("grades");
						
						// HashMap > ArrayList
						_everyDeck = _pageUtils.setPagingList(_arrayList);
						_artists = _pageUtils.setArtistsSortList(_arrayList, _arrayArtists);
						_grade = _pageUtils.setGradeSortList(_arrayList, _arrayGrade);
						
						// json 정보 _strExsitCard에 저장
						_strExsitCard = "" + json.getJSONArray("list").length();
						_strMaxCard = json.getString("max_card");
						
						//textView에 정보 뿌려주기
						_exsitCard.setText(_strExsitCard);
						_maxCard.setText(_strMaxCard);
						_txtCurPage.setText(String.valueOf(_iPage));
						_txtMaxPage.setText(String.valueOf(_pageUtils.iMaxPage));
						
						// Attaching the adapter only here means the grid first queries getCount
						// after _everyDeck exists.
						_tblMyDeck.setAdapter(_tblMyDeckAdapter);
						
						_tblMyDeckAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				
			}
		}
	};

	private Handler didNotReceiveResponse = new Handler() {
	
		// Both the deck load and the combine request share this failure handler, which shows the
		// activity's connection alert.
		public void handleMessage(Message msg) {
			
			Super.NotConnectAlertDialog();
		}
		
	};
	
	/**
	 * Feeds the grid from whichever grouping _sortMode selects for _iPage, and turns cell clicks
	 * into the two combine selections.
	 */
	private class MyDeckAdapter extends BaseAdapter implements View.OnClickListener {
		
		private LayoutInflater _inflater;
		
		public MyDeckAdapter(Context context) {

            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Returns the length of the current page's array. Example: in ALL mode on page 2 it reads
		 * _everyDeck index 1 under key "1"; in MEMBER mode on page 3 it reads _artists index 2
		 * under strArtistName[2].
		 */
		public int getCount() {
			
			int iLength = 0;
			
			switch(_sortMode) {
	        
				// 전체보기
				case ALL:
					
					iLength = _everyDeck.get(_iPage-1).get(String.valueOf(_iPage-1)).length();
					
				break;
					
				// 멤버별 보기
				case MEMBER:
					
					iLength = _artists.get(_iPage-1).get(_pageUtils.strArtistName[_iPage - 1]).length();
					
				break;
					
				// 등급별 보기
				case GRADE:
					
					iLength = _grade.get(_iPage-1).get(_pageUtils.strGrade[_iPage - 1]).length();
					
				break;
			}
			
			return iLength; 
		}
		
		/**
		 * No item or id is needed because getView reads the grouping directly by position.
		 */
		public Object getItem(int position) {
			
			return null;
		}
		
		public long getItemId(int position) {
			
			return 0;
		}
		
		/**
		 * Recycled cells keep their CardInfo in the view tag, so only new cells inflate card_sell
		 * and get the click listener. Every call then rebinds the JSON for this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			CardInfo cardInfo;

	        if (convertView == null) {
	        	
	        	cardInfo = new CardInfo(Super);
	        	convertView = _inflater.inflate(R.layout.card_sell, parent, false);
	        	cardInfo.setImageView((iMageView)convertView.findViewById(R.id.card_cell));
	        	
	        	convertView.setOnClickListener(this);
	        	convertView.setTag(cardInfo);
	          
	        	PLog.d("card", "position : " + position);
	        }
	        else  {
	        	cardInfo = (CardInfo) convertView.getTag();
	        	
	        }
			
			JSONObject objJSON = null;
			
			try {
				switch(_sortMode) {
			        
					// 전체보기
					case ALL:
						
						objJSON = _everyDeck.get(_iPage-1).get(String.valueOf(_iPage-1)).getJSONObject(position);
						
					break;
						
					// 멤버별 보기
					case MEMBER:
						
						objJSON = _artists.get(_iPage-1).get(_pageUtils.strArtistName[_iPage - 1]).getJSONObject(position);
						
					break;
						
					// 등급별 보기
					case GRADE:
						
						objJSON = _grade.get(_iPage-1).get(_pageUtils.strGrade[_iPage - 1]).getJSONObject(position);
					break;
				}
				
				cardInfo.setJSONObject(objJSON);
				Drawable mCellDrawable;
				
				// Cells of the selected cards are darkened by multiplying each colour channel by
				// 0x55 out of 0xff, so a channel at 255 becomes 85. All other cells have the
				// filter cleared, which matters for recycled views that were darkened before.
				if (cardInfo.getCardGetUID().equals(_strCardGetUID1) || 
						cardInfo.getCardGetUID().equals(_strCardGetUID2)) {
					
					mCellDrawable = cardInfo.getImageView().getDrawable();
					mCellDrawable.setColorFilter(0xff555555, PorterDuff.Mode.MULTIPLY);
				} else {
					
					mCellDrawable = cardInfo.getImageView().getDrawable();
					mCellDrawable.clearColorFilter();
				}
				
				cardInfo.getImageView().setImageDrawable(mCellDrawable);
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			return convertView;
		}
		
		/**
		 * Selection uses two slots. With both empty, the card fills slot one. With only slot two
		 * filled, the card must differ from it, be within one grade of it and share its artist
		 * before it fills slot one. With only slot one filled, the same checks against it fill
		 * slot two, and with both filled the tap is ignored.
		 */
		public void onClick(View v) {
			
			CardInfo cardInfo = (CardInfo) v.getTag();
			
			if (_selCard1 == null) {

				if (_selCard2 == null) {
					
					// 첫번째
					cardInfo.onTouchChecked(_layoutMydeck, _imgMixCard_1, _imgPlus);
					cardInfo.setKey(1);
					_strCardGetUID1 = cardInfo.getCardGetUID();
					
					// Tapping the copy image cancels slot one: it removes the copy and clears the
					// slot's UID, card copy and cell reference, so the next grid tap can refill
					// that slot.
					cardInfo.getCopyImageView().setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							CardInfo mCardInfo = (CardInfo) view.getTag();
							
							mCardInfo.removeCopyView();
							_strCardGetUID1 = null;
							_selCard1 = null;
							_selCard1_co = null;
							 
						}
					});
			        	
					_selCard1 = new CardInfo(getActivity());
					_selCard1.setCard(cardInfo);
					_selCard1_co = cardInfo;
					
				} else {
			 
					// 두번째
					if (!_selCard2.getCardGetUID().equals(cardInfo.getCardGetUID())) {
						
						// A grade gap above one is rejected before the artist is checked. Example:
						// grades 4 and 2 differ by 2 and show combine_error_1, while 3 and 2 pass
						// on to the artist test.
						if (_selCard2.getCardGrade() - cardInfo.getCardGrade() > 1 || 
								_selCard2.getCardGrade() - cardInfo.getCardGrade() < -1) {
							
							// 선택한 카드의 등급이 사용자가 선택할 수 있는 등급의 차이를 넘을 시 > 1 등급 차이 
							StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_WRONG);
							_dialog = new CustomDialog(getActivity(), 
									1, getString(R.string.Error), null);
							_dialog.setTextDialogMessage(getString(R.string.combine_error_1));
							_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
							_dialog.show();
						} else { 
							if (!_selCard2.getArtistName().equals(cardInfo.getArtistName())) {

								// 멤버명이 같지 않을 시 
								StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_WRONG);
								_dialog = new CustomDialog(getActivity(), 
										1, getString(R.string.Error), null);
								_dialog.setTextDialogMessage(getString(R.string.combine_error_2));
								_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
								_dialog.show();
							} else {

								// 정상
								cardInfo.onTouchChecked(_layoutMydeck, _imgMixCard_1, _imgPlus);
								cardInfo.setKey(2);
								_strCardGetUID1 = cardInfo.getCardGetUID();
								
								cardInfo.getCopyImageView().setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View view) {
										
										CardInfo mCardInfo = (CardInfo) view.getTag();
										mCardInfo.removeCopyView();
										_strCardGetUID1 = null;
										_selCard1 = null;
										_selCard1_co = null;
									}
								});
						        
								_selCard1 = new CardInfo(getActivity());
								_selCard1.setCard(cardInfo);
								_selCard1_co = cardInfo;
							}
						}
					}
				}
			} else {
			
				// A second tap on the card already in slot one is ignored by this UID comparison.
				if (_selCard2 == null && 
						!_selCard1.getCardGetUID().equals(cardInfo.getCardGetUID())) {
					
					if (_selCard1.getCardGrade() - cardInfo.getCardGrade() > 1 || 
							_selCard1.getCardGrade() - cardInfo.getCardGrade() < -1) {
						
						// 선택한 카드의 등급이 사용자가 선택할 수 있는 등급의 차이를 넘을 시 > 1 등급 차이
						StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_WRONG);
						_dialog = new CustomDialog(getActivity(), 
								1, getString(R.string.Error), null);
						_dialog.setTextDialogMessage(getString(R.string.combine_error_1));
						_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						_dialog.show();
					} else {
						if (!_selCard1.getArtistName().equals(cardInfo.getArtistName())) {

							// 멤버명이 같지 않을 시
							StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.COMBINE_WRONG);
							_dialog = new CustomDialog(getActivity(), 
									1, getString(R.string.Error), null);
							_dialog.setTextDialogMessage(getString(R.string.combine_error_2));
							_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
							_dialog.show();
						} else {

							// 정상
							cardInfo.onTouchChecked(_layoutMydeck, _imgMixCard_2, _imgPlus);
							cardInfo.setKey(2);
							_strCardGetUID2 = cardInfo.getCardGetUID();
							
							// Cancelling slot two mirrors slot one and leaves slot one as it was.
							cardInfo.getCopyImageView().setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									CardInfo mCardInfo = (CardInfo) v.getTag();
									mCardInfo.removeCopyView();
									_strCardGetUID2 = null;
									_selCard2 = null;
									_selCard2_co = null;
								}
							});

				        	_selCard2 = new CardInfo(getActivity());
				        	_selCard2.setCard(cardInfo);
				        	_selCard2_co = cardInfo;
						}
					}
				} 
			}
		}
	}
    /**
     * Store results are applied only on RESULT_OK. The json extra's product array is scanned:
     * request code 1 acts on deck items and code 2 on card items, and the parent call follows
     * whether or not the result was OK.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == getActivity().RESULT_OK) {
			
			try {
				
				PLog.d("cardDeck", "cardDeck : " + data.getExtras().getString("json") + "requestCode : " + requestCode);
				JSONObject json = new JSONObject(data.getExtras().getString("json"));
				
				if (requestCode == 1) {
					
					JSONArray dict = json.getJSONArray("product");
					
					for (int i = 0; i < dict.length(); i++) {
						
						JSONObject obj = dict.getJSONObject(i);
		    			if (obj.getString("item").equals("deck")) {

		    				// The new limit is _strMaxCard from the last deck load plus get_deck;
		    				// for example, 40 and 20 show 60.
		    				int maxNum = Integer.parseInt(_strMaxCard);
		    				maxNum += Integer.parseInt(obj.getString("get_deck"));
		    				_maxCard.setText("" + maxNum);
		    			}
					}
					
				} else if (requestCode == 2) {
	    			
		        	JSONArray dict = json.getJSONArray("product");
					
					for (int i = 0; i < dict.length(); i++) {
						
						JSONObject obj = dict.getJSONObject(i);
						if (obj.getString("item").equals("card")) {
		    				
		    				// Bought cards are merged into _arrayList and all groupings are
		    				// rebuilt, the same refresh a combine performs.
		    				_arrayList = _pageUtils.addCard(_arrayList, obj.getJSONArray("list"));
		    				_everyDeck = _pageUtils.setPagingList(_arrayList);
		    				_artists = _pageUtils.setArtistsSortList(_arrayList, _arrayArtists);
		    				_grade = _pageUtils.setGradeSortList(_arrayList, _arrayGrade);
		    				
		    				_exsitCard.setText(""+_arrayList.length());
		    				_txtMaxPage.setText(String.valueOf(_pageUtils.iMaxPage));
		    				
		    				_tblMyDeckAdapter.notifyDataSetChanged();
			    		}
					}
	    		}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
    	}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}

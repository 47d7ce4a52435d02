/*
 * Shows the song list screen. Each row shows a song's best score for the current mode and
 * difficulty, and each row is either playable or locked. A side menu sets difficulty, speed,
 * mirror and hidden, and a chosen card can unlock more songs. onCreateView starts a PlayListThread
 * that runs reloadPlayList. It either reads the cached list from the database or posts a network
 * request; the reply reaches didReceiveResponse on the UI thread. Both paths fill
 * tblPlayListSource, arrGradeKeys and _listScore before a new PlayListAdapter is attached, and the
 * adapter reads these shared fields every time a cell is drawn. Settings are written to
 * PreferenceManager only when the side menu closes or a level is picked.
 */
package com.lordevik.shake.bbshake.playlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cauly.android.ad.AdInfo;
import com.cauly.android.ad.AdView;
import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.cardlist.PlayListDeck;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.AnimationView;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.CardInfo;
import com.lordevik.shake.utils.DeviceUtils;
import com.lordevik.shake.utils.DownloadUtils;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.PreferenceManager;
import com.lordevik.shake.utils.iMageButton;
import com.lordevik.shake.utils.iMageView;
import com.lordevik.shake.utils.iTableAdapter;
import com.lordevik.shake.utils.iTableView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives reloadSong callbacks through SongListLisener and handles every side menu and header
 * button in one onClick switch on view id.
 */
public class PlayList extends BaseFragment implements SongListLisener, View.OnClickListener  {
	
	//GAME_MODE
	private int _iGameMode;
	//GAME_DIFFICULTY
	private int _iGameDifficulty;
	//GAME_SPEED
	private int _iGameSpeed;
	//mirror and hidden
	private boolean currentMirror,currentHidden;
	
	//카드 사용여부
	private boolean _useCard;
	//사용 중인 카드 정보
	private CardInfo _bigCardInfo;
	//카드 사용시 레이아웃 
	private RelativeLayout _layoutUseCard;
	//카드 이미지
	private ImageView _imgUseCard,_imgGradeCard,_imgName;
	/**
	 * Wrapper built by useCard to hold the large card image over the side menu; it is removed from
	 * _layoutBigCard when that image is tapped.
	 */
	private LinearLayout _useCardLayout;
	
	//UI 스레드에서 실행하기 위한 핸들러
	private Handler _handler = new Handler();
	//각 노래의 최고점수
	private int _listScore[][][];
	//사이드 메뉴 게임 속도 버튼, 카드 넣기 버튼
	private iMageButton _btnGameSpeed,_btninCard;
	//카드 등급 목록
	private ArrayList<String> arrGradeKeys;
	
	//메인 사이드 메뉴
	private RelativeLayout _layoutBigCard;
	
	//곡 정보 보여줄 상세보기
	private Detail _detail = null;
	//미니샵
	private MiniShop _miniShop = null;
	//play thread
	private PlayListThread _playListThread;
	//usercard image download
	DownloadUtils _downloadUtil;
	//usercard layout
	private iMageView btnUseCardView;
	
	
	/**
	 * Each time a new adapter is attached, this slide-in animation is applied again so the rows
	 * replay their entrance.
	 */
	private LayoutAnimationController controller;
	/**
	 * The table is rebuilt by swapping in a whole new PlayListAdapter rather than by notifying the
	 * old one of changes.
	 */
	private iTableView tblPlayList;
	private PlayListAdapter tblPlayListAdapter;
	/**
	 * Holds the "list" array from the server reply or the cached JSON, indexed by row position. It
	 * is null until a load finishes, and _listScore's third dimension is sized to its length.
	 */
	private JSONArray tblPlayListSource;
	
	//난이도 선택 효과
	protected ImageView imgEffectEasy,imgEffectNormal,imgEffectHard,imgEffectExtreme;
	/**
	 * Plays frames on the effect image of the current difficulty while the level panel is open;
	 * picking a level stops it.
	 */
	private AnimationView mSettingFrame;
	
	/**
	 * True while the mode panel is open. The mode button toggles it, and a background tap or a
	 * level pick clears it.
	 */
	private boolean _clickMode;

	/**
	 * Created only for a Korean-language account, so adView and playlist_adView stay null
	 * otherwise; getCell checks playlist_adView for null before hiding it.
	 */
	public AdView adView;
	private RelativeLayout playlist_adView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mSettingFrame		= new AnimationView();
		// Registers for song-list callbacks so that another screen can trigger reloadSong.
		SongMessager.getInstance().putSongListLisener(this);
		this.view = inflater.inflate(R.layout.playlist, container,false );
		
		_layoutBigCard = (RelativeLayout)view.findViewById(R.id.shake_playlist_sidemenu);
		
		//PreferenceManager에서 로딩
		_iGameMode = PreferenceManager.preferenceManager.getGameModePreference();
		_iGameDifficulty =  PreferenceManager.preferenceManager.getLevelPreference();
		_iGameSpeed = PreferenceManager.preferenceManager.getSpeedPreference();
		currentMirror = PreferenceManager.preferenceManager.getMirrorPreference();
		currentHidden = PreferenceManager.preferenceManager.getHiddenPreference();
		
		// All of these buttons route to this fragment's onClick, which dispatches on view id.
		view.findViewById(R.id.shake_playlist_btn_mode).setOnClickListener(this);
		view.findViewById(R.id.shake_playlist_btn_level).setOnClickListener(this);
		view.findViewById(R.id.playlist_sidemenu_bg).setOnClickListener(this);
		
		//game speed button 
		_btnGameSpeed = (iMageButton)view.findViewById(R.id.btnGameSpeed);
		_btnGameSpeed.setOnClickListener(this);
		
		view.findViewById(R.id.btnHidden).setOnClickListener(this);
		view.findViewById(R.id.btnMirror).setOnClickListener(this);
		
		view.findViewById(R.id.btnEasy).setOnClickListener(this);
		view.findViewById(R.id.btnNormal).setOnClickListener(this);
		view.findViewById(R.id.btnHard).setOnClickListener(this);
		view.findViewById(R.id.btnExtreme).setOnClickListener(this);
		
		// The "insert card" header button. PlayListAdapter's constructor swaps its visibility with
		// _layoutUseCard depending on whether a card is in use.
		_btninCard = (iMageButton)view.findViewById(R.id.playlist_section);
		_btninCard.setOnClickListener(this);
		
		view.findViewById(R.id.shake_playlist_btn_usecard).setOnClickListener(this);
		_layoutUseCard = (RelativeLayout)view.findViewById(R.id.shake_playlist_layout_usecard);
		_imgUseCard = (ImageView)view.findViewById(R.id.shake_playlist_img_usecard);
		_imgGradeCard = (ImageView)view.findViewById(R.id.shake_playlist_img_cardgrade);
		_imgName = (ImageView)view.findViewById(R.id.shake_playlist_img_membername);
		
		// The setters read the preference values loaded above. setSideMenuLevel(int) also hides
		// the background, mode and level panels, so the side menu starts closed.
		setSideMenuLevel(_iGameDifficulty);
		setSideMenuGameSpeed(_iGameSpeed);
		setSideMenuHidden(currentHidden);
		setSideMenuMirror(currentMirror);
				
		imgEffectEasy 		= (ImageView)view.findViewById(R.id.shake_playlist_img_easy);
		imgEffectNormal 	= (ImageView)view.findViewById(R.id.shake_playlist_img_normal);
		imgEffectHard 		= (ImageView)view.findViewById(R.id.shake_playlist_img_hard);
		imgEffectExtreme 	= (ImageView)view.findViewById(R.id.shake_playlist_img_extreme);
		
		// This adapter is not attached here; the table gets an adapter only after the list data
		// has loaded.
		tblPlayListAdapter = new PlayListAdapter(false);
		

		tblPlayList = (iTableView)view.findViewById(R.id.tblPlayList);
		
		
		AnimationSet set = new AnimationSet(true);

		// Each row starts one full width of itself to the left (-1.0 relative to self) and slides
		// to its normal place with no vertical movement.
		Animation animation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f );

		animation.setDuration(300);
		set.addAnimation(animation);

		// With a 300 ms animation and a delay of 0.5, each row starts 150 ms after the one before,
		// giving a cascading slide-in.
		controller = new LayoutAnimationController(set, 0.5f);

		tblPlayList.setLayoutAnimation(controller);
		
		PLog.d("playlist", "_bigCardInfo : "+_bigCardInfo);
		// Loading runs off the UI thread. Results reach the screen through _handler or the
		// response handlers, and onDestroyView waits for this thread.
		_playListThread = new PlayListThread(false);
		_playListThread.start();
		
		/*
		 *애드웨어를 위한 
		 * 
		 */
		
		try {
			// If the account JSON has no "language" value, the JSONException below is caught and
			// no ad is added. For Korean accounts the tip layout is hidden to make room for the
			// ad.
			if(StaticInfo.staticInfo.accountValues.getString("language").equals("ko")){
				//Tip 가려줌
				Super.mainBack.layoutTip.setVisibility(View.GONE);
			    AdInfo adInfo = new AdInfo();
			    adInfo.initData("CAULY_APP_CODE", "cpc", "all", "all", "off", "CURLDOWN","no", 30, true);
			    
				adView = new AdView(Super);
				// The ad spans the full width and is anchored to the bottom of its container.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				adView.setVisibility(AdView.VISIBLE);
				
				adView.setLayoutParams(params);
				
				playlist_adView = (RelativeLayout)view.findViewById(R.id.playlistcauly);
				playlist_adView.addView(adView);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Clears any applied card and resets the table to the no-card header. It then toggles the
		// deck dialog: an existing "playlistDeck" fragment is removed, otherwise a new
		// PlayListDeck is shown on the back stack with this fragment passed in.
		case R.id.playlist_section:{
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("View","Playlist");
			params.put("Click","InsertCardSection");
			FlurryAgent.onEvent("Playlist#InsertCardSection", params);
			
			_useCard = false;
			tblPlayListAdapter = null;
			tblPlayListAdapter = new PlayListAdapter(_useCard);
			tblPlayList.setAdapter(tblPlayListAdapter);
			
			_bigCardInfo = null;
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("playlistDeck");
			if(prev != null){
				ft.remove(prev);
				ft.commit();
			}else{
				ft.addToBackStack(null);
				
				PlayListDeck _playlistDeck = new PlayListDeck(getActivity(), this);
				_playlistDeck.show(ft, "playlistDeck");
			}
			
		}
		break;
		// Cancels the applied card: both the header and the unlock checks in getCell go back to
		// the no-card state.
		case R.id.shake_playlist_btn_usecard:{
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("View","Playlist");
			params.put("Click","UseCardCancel");
			FlurryAgent.onEvent("Playlist#UseCardCancel", params);
			
			_useCard = false;
			tblPlayListAdapter = null;
			tblPlayListAdapter = new PlayListAdapter(_useCard);
			tblPlayList.setAdapter(tblPlayListAdapter);
			
			_bigCardInfo = null;
		}
		break;
		
		// The full-screen background is visible only while a panel is open, so tapping outside
		// closes every panel and saves mirror, hidden, speed and level. The game mode is not saved
		// here.
		case R.id.playlist_sidemenu_bg:{
			//remove all easy effect
			imgEffectEasy.setBackgroundDrawable(null);
			imgEffectNormal.setBackgroundDrawable(null);
			imgEffectHard.setBackgroundDrawable(null);
			imgEffectExtreme.setBackgroundDrawable(null);
			
			setSideMenuBackground(false);
			setSideMenuLevel(false);
			setSideMenuMode(false);
			
			PreferenceManager.preferenceManager.setMirrorPreference(currentMirror);
			PreferenceManager.preferenceManager.setHiddenPreference(currentHidden);
			PreferenceManager.preferenceManager.setSpeedPreference(_iGameSpeed);
			PreferenceManager.preferenceManager.setLevelPreference(_iGameDifficulty);
			
			_clickMode = false;
		}
		break;
		// Toggles the mode panel. Closing it through this button saves the same settings as a
		// background tap.
		case R.id.shake_playlist_btn_mode:{
			if(_clickMode){
				setSideMenuBackground(false);
				setSideMenuLevel(false);
				setSideMenuMode(false);
				
				PreferenceManager.preferenceManager.setMirrorPreference(currentMirror);
				PreferenceManager.preferenceManager.setHiddenPreference(currentHidden);
				PreferenceManager.preferenceManager.setSpeedPreference(_iGameSpeed);
				PreferenceManager.preferenceManager.setLevelPreference(_iGameDifficulty);
				
				_clickMode = false;
			}else{
				setSideMenuBackground(true);
				setSideMenuMode(true);
				
				_clickMode = true;
			}
			
		}
		break;
		case R.id.shake_playlist_btn_level:{
			//remove all easy effect
			imgEffectEasy.setBackgroundDrawable(null);
			imgEffectNormal.setBackgroundDrawable(null);
			imgEffectHard.setBackgroundDrawable(null);
			imgEffectExtreme.setBackgroundDrawable(null);
			
			// Only difficulties 1 to 4 have an effect image to animate; each starts a frame
			// animation with a frame time of 100.
			if(_iGameDifficulty == 1)
				mSettingFrame.setFrameAnimation("PlayList", Super, imgEffectEasy, "EASY", 100);
			else if(_iGameDifficulty == 2)
				mSettingFrame.setFrameAnimation("PlayList", Super, imgEffectNormal, "NORMAL", 100);
			else if(_iGameDifficulty == 3)
				mSettingFrame.setFrameAnimation("PlayList", Super, imgEffectHard, "HARD", 100);
			else if(_iGameDifficulty == 4)
				mSettingFrame.setFrameAnimation("PlayList", Super, imgEffectExtreme, "EXTREME", 100);
			
			mSettingFrame.startFrameAnimation();
			
			setSideMenuBackground(true);
			setSideMenuLevel(true);
		}
		break;
		// All four level buttons share this case. The chosen level comes from the clicked button's
		// tag, which must parse as an integer.
		case R.id.btnEasy :
		case R.id.btnNormal :
		case R.id.btnHard :
		case R.id.btnExtreme :{
			//remove all easy effect
			imgEffectEasy.setBackgroundDrawable(null);
			imgEffectNormal.setBackgroundDrawable(null);
			imgEffectHard.setBackgroundDrawable(null);
			imgEffectExtreme.setBackgroundDrawable(null);
			
			mSettingFrame.stopFrameAnimation();
			
			int iGameDifficulty = Integer.parseInt(v.getTag().toString());
			_iGameDifficulty = iGameDifficulty;
			// setSideMenuLevel(int) also closes every panel, so picking a level closes the menu
			// before the settings are saved.
			setSideMenuLevel(iGameDifficulty);
			
			PreferenceManager.preferenceManager.setMirrorPreference(currentMirror);
			PreferenceManager.preferenceManager.setHiddenPreference(currentHidden);
			PreferenceManager.preferenceManager.setSpeedPreference(_iGameSpeed);
			PreferenceManager.preferenceManager.setLevelPreference(_iGameDifficulty);
			
			_clickMode = false;
		}
		break;
		case R.id.btnGameSpeed:{
			// Cycles the speed through 1, 2, 4, 8 by doubling while the result stays at or below
			// 8. For example, 4 becomes 8, and 8 would give 16 so it wraps to 1. The new speed is
			// saved only when the menu closes or a level is picked.
			_iGameSpeed = _iGameSpeed*2<=8?_iGameSpeed*2:1;
			
			setSideMenuGameSpeed(_iGameSpeed);
		}
		break;
		case R.id.btnMirror:{
			// Mirror and hidden toggle only the field and the button image; they are saved later
			// with the other settings.
			currentMirror = !currentMirror;
			setSideMenuMirror(currentMirror);
		}
		break;
		case R.id.btnHidden:{
			currentHidden = !currentHidden;
			setSideMenuHidden(currentHidden);
		}
		break;
		}
	}
	
	/**
	 * Stores the card and shows its large image in a 330x480 view over the side menu. Tapping that
	 * image copies the picture, artist name and grade to the header. It then rebuilds the table
	 * with _useCard true and removes the overlay.
	 */
	public void useCard(CardInfo bigCardInfo){
		//카드정보를 표시해주어야한다.
		_useCard = true;
		_bigCardInfo = bigCardInfo;
		
		_useCardLayout = new LinearLayout(getActivity());
		_useCardLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_useCardLayout.setGravity(Gravity.CENTER);
		
		_downloadUtil = new  DownloadUtils(getActivity());
		btnUseCardView = new iMageView(getActivity());
		
		try {
			// If the card JSON has no "big_image", the exception is caught and the empty image
			// view is still added below, because addView sits outside the try.
			_downloadUtil.setNetImage(_bigCardInfo.getJSONObject().getString("big_image"), btnUseCardView);
		
		
			btnUseCardView.setLayoutParams(new LinearLayout.LayoutParams(330,480));
			btnUseCardView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						_downloadUtil.setNetImage(_bigCardInfo.getJSONObject().getString("big_image"), _imgUseCard);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					_imgName.setImageResource(_bigCardInfo.getResIDArtistName());
					_imgGradeCard.setImageResource(_bigCardInfo.getResIDCardGrade());
					
					
					tblPlayListAdapter = null;
					tblPlayListAdapter = new PlayListAdapter(_useCard);
					tblPlayList.setAdapter(tblPlayListAdapter);
					tblPlayList.setLayoutAnimation(controller);
					
					_layoutBigCard.removeView(_useCardLayout);
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		_useCardLayout.addView(btnUseCardView);
		
		// Index -1 appends the wrapper as the last child, so it draws above the side menu's other
		// children.
		_layoutBigCard.addView(_useCardLayout,-1);
		
	}
	
	/**
	 * Drops the applied card so the list returns to the no-card state once a game has started.
	 */
	public void startGame(){
		_useCard = false;
		_bigCardInfo = null;
		
		tblPlayListAdapter = null;
		tblPlayListAdapter = new PlayListAdapter(_useCard);
		tblPlayList.setAdapter(tblPlayListAdapter);
	}
	
	/**
	 * The mode is 1-based and selects the first index of _listScore. The table is rebuilt only if
	 * an adapter already exists, so rows redraw with that mode's scores.
	 */
	public void changeTab(int index){
		//Mode Change
		_iGameMode = index;
		
		if(tblPlayListAdapter!=null){
			tblPlayListAdapter = null;
			tblPlayListAdapter = new PlayListAdapter(_useCard);
			tblPlayList.setAdapter(tblPlayListAdapter);
			tblPlayList.setLayoutAnimation(controller);
		}
	}
	
	@Override
	public void reloadSong() {
		_playListThread = new PlayListThread(false);
		_playListThread.start();
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		PLog.d("playlist", "view 종료 "  );
		try {
			_playListThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * useCard is passed on to reloadPlayList.
	 */
	public class PlayListThread extends Thread{
		private boolean useCard;
		PlayListThread(boolean useCard){
			this.useCard = useCard;
		}
		/**
		 * Runs the whole load on this worker thread. Any UI change it makes must go through
		 * _handler or the response handlers.
		 */
		public void run(){
			reloadPlayList(useCard);
		}
	}
	
	/**
	 * Acts only on replies tagged "reloadPlayList" with code "OK"; any other code leaves the list
	 * as it is. It saves the release value and caches the JSON under the server's last_update. It
	 * then rebuilds the list, score table and grade keys on the UI thread.
	 */
	private Handler didReceiveResponse 		= new Handler() {
		public void handleMessage(Message msg) {
			boolean reload = msg.getData().get( "tag" ).equals("reloadPlayList");
			
			JSONObject json;
			try {
				if(reload){
					json = new JSONObject( msg.getData().get( "RESULT" ).toString() );
					if(json.getString("code").equals("OK")){
						long serverstamp = StaticInfo.staticInfo.accountValues.getLong("last_update");
						long release = StaticInfo.staticInfo.accountValues.getLong("release");
						PreferenceManager.preferenceManager.setReleasePreference(release);
						DataBaseHelper._DataBaseHelper.chkDataFromPlayList(serverstamp, json.toString());
						
						tblPlayListSource = json.getJSONArray("list");
						
						// 데이터베이스 업데이트를 위한 객체 생성
						DataBaseHelper sqlite = new DataBaseHelper(getActivity());
						// 로컬에 저장된 DB의 리스트 최신화.
						sqlite.chkDataFromPlayList(StaticInfo.staticInfo.accountValues.getLong("last_update"), json.toString());
						PLog.d("PlayList", "json : "+json.toString());
						// 음악별 최고점수를 가져와야 한다.
						// 변수 초기화, 최고점수 array
						_listScore = new int[2][4][tblPlayListSource.length()];
						for (int i = 0; i < 2; i++) {
							for (int j = 0; j < 4; j++) {
								for(int k = 0; k<tblPlayListSource.length(); k++){
									//playlist로 부터 값을 받아와야 한다.
									try {
										_listScore[i][j][k] = sqlite.getDataFromResult(i+1, j+1, ((JSONObject)tblPlayListSource.get(k)).getString("songuid"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						//**카드여부
						arrGradeKeys = new ArrayList<String>();
						JSONArray arr = json.getJSONArray("grades");
						for(int i = 0; i < arr.length(); i++)
						{
							arrGradeKeys.add(arr.getString(i));
						}
						
						//카드는 일단 무조건 사용하지 않는 걸로 초기값을 설정한다.
						tblPlayListAdapter = null;
						tblPlayListAdapter = new PlayListAdapter(false);
						tblPlayList.setAdapter(tblPlayListAdapter);
						tblPlayList.setLayoutAnimation(controller);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
	
	/**
	 * Any failed request for the list shows the not-connected dialog.
	 */
	private Handler didNotReceiveResponse 	= new Handler() {
		public void handleMessage(Message msg) {
			Super.NotConnectAlertDialog();
		};
	};
	
	/**
	 * Each instance also sets the header's card or no-card visibility in its constructor. This is
	 * why every state change builds a new adapter.
	 */
	private class PlayListAdapter extends iTableAdapter
	implements View.OnClickListener
	{
		//레이아웃 인플레이터
		private final LayoutInflater inflater;
		
		public PlayListAdapter(boolean useCard) {
			inflater = (LayoutInflater) Application.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A fresh header is inflated for every adapter. In card mode both the fragment's card
			// layout and the header's copy are shown, and the cancel button in the header is
			// hidden.
			View v = inflater.inflate(R.layout.playlist_header, null);
			if(useCard){
				_layoutUseCard.setVisibility(View.VISIBLE);
				_btninCard.setVisibility(View.GONE);
				v.findViewById(R.id.shake_playlist_layout_usecard).setVisibility(View.VISIBLE);
				v.findViewById(R.id.shake_playlist_btn_usecard).setVisibility(View.GONE);
				
				
				setSectionView(v);
			}else{
				_btninCard.setVisibility(View.VISIBLE);
				_layoutUseCard.setVisibility(View.GONE);
				setSectionView(v);
			}
		}
		
		@Override
		public View getCell(int position, View convertView, ViewGroup parent) {	
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag. The click listener is attached only
			// when a row is first created, and it reads the row's current holder at click time.
			if ( convertView == null ) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.shake_playlist_cell, parent, false);

				holder.txtName = (TextView)convertView.findViewById(R.id.txtSongName); 
				holder.imgCover = (iMageView)convertView.findViewById(R.id.imgCover); 
				holder.txtSongTime = (TextView)convertView.findViewById(R.id.txtSongTime); 
				holder.txtHighScore = (TextView)convertView.findViewById(R.id.txtHighScore);
				holder.btnMore = (iMageView)convertView.findViewById(R.id.btnMore);
				holder.imgLock = (iMageView)convertView.findViewById(R.id.imgLock);
				holder.imgHot = (ImageView)convertView.findViewById(R.id.img_hot);
				holder.imgNew = (ImageView)convertView.findViewById(R.id.img_new);

				convertView.setTag(holder);
				convertView.setOnClickListener(this);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			try {
				JSONObject objJSON = tblPlayListSource.getJSONObject(position);
				holder.objSelJSON = objJSON;
				holder.txtName.setText(objJSON.getString("title"));
				holder.imgCover.loadNetImage(objJSON.getString("cover"));
				holder.txtSongTime.setText(objJSON.getString("during"));
				int highscore;
				DataBaseHelper sqlite = new DataBaseHelper(getActivity());
				// Reads the precomputed score for the current mode and difficulty; 0 or -1 means
				// no score and shows "NONE".
				highscore = _listScore[_iGameMode - 1][_iGameDifficulty - 1][position];
				sqlite.getDataFromResult(_iGameMode, _iGameDifficulty, objJSON.getString("songuid"));
				if(highscore == 0 || highscore == -1)
					holder.txtHighScore.setText("NONE");
				else
				{
					holder.txtHighScore.setText(StaticInfo.staticInfo.setTextComma(String.valueOf(highscore)));
				}
				
				// "HOT" and "NEW" each show their own badge. Any other status hides both, which
				// matters because recycled rows may still show a badge from an earlier song.
				String strStatus = objJSON.getString("status");
				if(strStatus.equals("HOT"))
				{
					holder.imgHot.setVisibility(View.VISIBLE);
					holder.imgNew.setVisibility(View.INVISIBLE);
				}
				else if(strStatus.equals("NEW"))
				{
					holder.imgNew.setVisibility(View.VISIBLE);
					holder.imgHot.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.imgHot.setVisibility(View.INVISIBLE);
					holder.imgNew.setVisibility(View.INVISIBLE);
				}
				
				// Each row starts unlocked. A purchase status of "P" keeps it open. Otherwise
				// "short_play_card" decides: a value that is not a grade key locks the row only
				// when it is "LOCK". A grade key always locks the row when no card is applied.
				String strPurChased = objJSON.getString("purchased");
				holder.imgLock.setVisibility(View.INVISIBLE);
				holder.isPurChase = true;
				if(!strPurChased.equals("P"))
				{
					if(_bigCardInfo != null)
					{
						if(arrGradeKeys.indexOf(objJSON.getString("short_play_card")) == -1)
						{
							if(objJSON.getString("short_play_card").equals("LOCK"))
							{
								holder.imgLock.setVisibility(View.VISIBLE);
								holder.isPurChase = false;
							}
						}
						else
						{
							// With a card, the row opens when the card's grade index is at or
							// below the song's grade index. For example, with grades [G1, G2, G3]
							// and a song needing G2 (index 1), a G1 card (0) unlocks it and a G3
							// card (2) does not. A card grade missing from the list gives -1 and
							// unlocks it.
							if(arrGradeKeys.indexOf(_bigCardInfo.mStrCardGrade) <= arrGradeKeys.indexOf(objJSON.getString("short_play_card")))
							{
								holder.imgLock.setVisibility(View.INVISIBLE);
								holder.isPurChase = true;
							}
							else
							{
								holder.imgLock.setVisibility(View.VISIBLE);
								holder.isPurChase = false;
							}
						}
					}
					else
					{
						if(arrGradeKeys.indexOf(objJSON.getString("short_play_card")) == -1)
						{
							if(objJSON.getString("short_play_card").equals("LOCK"))
							{
								holder.imgLock.setVisibility(View.VISIBLE);
								holder.isPurChase = false;
							}
						}
						else
						{
							holder.imgLock.setVisibility(View.VISIBLE);
							holder.isPurChase = false;
						}
					}
					
					
				}else{
					
					// Drawing any purchased row hides the ad container and shows the tip layout
					// again.
					if(playlist_adView!=null){
						playlist_adView.setVisibility(View.GONE);
						Super.mainBack.layoutTip.setVisibility(View.VISIBLE);
					}
				}
				// Saved so that onClick can find this row's song uid when it opens the mini shop.
				holder.position = position;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
			
		@Override
		public void onClick(View v) {
			ViewHolder h = (ViewHolder) v.getTag();
			if(h.isPurChase)
			{
				if(_detail == null)
				{
					if(_miniShop == null)
					{
						// The settings are copied when the row is clicked, so changing the side
						// menu afterwards does not change a Detail that is already open.
						SongStorage songStorage = new SongStorage(h.objSelJSON, _bigCardInfo, _iGameMode, _iGameDifficulty, _iGameSpeed, currentMirror, currentHidden);
						songStorage.arrGradeKeys = arrGradeKeys;
						_detail = new Detail(PlayList.this, songStorage);
						_detail.show();
					}
					else if(!_miniShop.isShowing())
					{
						SongStorage songStorage = new SongStorage(h.objSelJSON, _bigCardInfo, _iGameMode, _iGameDifficulty, _iGameSpeed, currentMirror, currentHidden);
						songStorage.arrGradeKeys = arrGradeKeys;
						_detail = new Detail(PlayList.this, songStorage);
						_detail.show();
					}
						
				}
				else if(!_detail.isShowing())
				{
					if(_miniShop == null)
					{
						_detail = null;
						SongStorage songStorage = new SongStorage(h.objSelJSON, _bigCardInfo, _iGameMode, _iGameDifficulty, _iGameSpeed, currentMirror, currentHidden);
						songStorage.arrGradeKeys = arrGradeKeys;
						_detail = new Detail(PlayList.this, songStorage);
						_detail.show();
					}
					else if(!_miniShop.isShowing())
					{
						_detail = null;
						SongStorage songStorage = new SongStorage(h.objSelJSON, _bigCardInfo, _iGameMode, _iGameDifficulty, _iGameSpeed, currentMirror, currentHidden);
						songStorage.arrGradeKeys = arrGradeKeys;
						_detail = new Detail(PlayList.this, songStorage);
						_detail.show();
					}
				}
			}
			else
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("View","Playlist");
				params.put("Click","MiniShop");
				
				try {
					
					
					if(_detail == null)
					{
						if(_miniShop == null)
						{
							String uid = tblPlayListSource.getJSONObject(h.position).getString("songuid");
							_miniShop = new MiniShop(PlayList.this, uid);
							_miniShop.show();
							
							FlurryAgent.onEvent("Playlist#MiniShop", params);
						}
						else if(!_miniShop.isShowing())
						{
							_miniShop = null;
							String uid = tblPlayListSource.getJSONObject(h.position).getString("songuid");
							_miniShop = new MiniShop(PlayList.this, uid);
							_miniShop.show();
							
							FlurryAgent.onEvent("Playlist#MiniShop", params);
						}
							
					}
					else if(!_detail.isShowing()){
						if(_miniShop == null)
						{
							String uid = tblPlayListSource.getJSONObject(h.position).getString("songuid");
							_miniShop = new MiniShop(PlayList.this, uid);
							_miniShop.show();
							
							FlurryAgent.onEvent("Playlist#MiniShop", params);
						}
						else if(!_miniShop.isShowing()){
							_miniShop = null;
							String uid = tblPlayListSource.getJSONObject(h.position).getString("songuid");
							_miniShop = new MiniShop(PlayList.this, uid);
							_miniShop.show();
							
							FlurryAgent.onEvent("Playlist#MiniShop", params);
						}
					}
				} catch (JSONException e) {					
					e.printStackTrace();
				}
			}
		}

		@Override
		public int getCount() {
			// Counts one extra row for the section header set through setSectionView; with no data
			// loaded, only the header is counted.
			return tblPlayListSource!=null?tblPlayListSource.length()+1:1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Per-row state kept on the row view: its song JSON, its unlock result and its position in
		 * tblPlayListSource.
		 */
		public class ViewHolder {
			JSONObject objSelJSON;
			TextView txtName;
			iMageView imgCover;
			TextView txtSongTime;
			TextView txtHighScore;
			iMageView btnMore;
			boolean isPurChase;
			iMageView imgLock;
			ImageView imgHot,imgNew;
			int position;
		}
	}
	
	/**
	 * Reads the cache through chkDataFromPlayList(0, null), which returns "lasttime" and "json"
	 * when present. The cache is used only if it is at least as new as the server's last_update,
	 * has JSON, useCard is false and the stored release matches. Otherwise the list is fetched
	 * from the server.
	 */
	private void reloadPlayList(boolean useCard) {
		try {
			long serverstamp = StaticInfo.staticInfo.accountValues.getLong("last_update");
			long release = StaticInfo.staticInfo.accountValues.getLong("release");
			// 타임 정보 
			HashMap<String, Object> dataFromCheckPlayList = DataBaseHelper._DataBaseHelper.chkDataFromPlayList(0, null);
			
			long lasttime = -1;
			String json = null;
			
			// Clears the list before the choice is made, so every adapter built afterwards reads
			// only the newly loaded data.
			tblPlayListSource = null;
			
			if ( !(dataFromCheckPlayList == null || dataFromCheckPlayList.size() == 0) ) {
				lasttime = (Long) dataFromCheckPlayList.get("lasttime");
				json = (String) dataFromCheckPlayList.get("json");
				
				tblPlayListSource = (new JSONObject(json)).getJSONArray("list");
			}
			
			// Example: with a cache time of 100 and a server stamp of 100 at the same release, the
			// cache is used. A server stamp of 120, a changed release, or a call from
			// onActivityResult (useCard true) goes to the network.
			if(lasttime >= serverstamp && json != null && !useCard  && release==PreferenceManager.preferenceManager.getReleasePreference()) {
				arrGradeKeys = new ArrayList<String>();
				
				JSONArray arr = (new JSONObject(json)).getJSONArray("grades");
				for(int i = 0; i < arr.length(); i++) {
					arrGradeKeys.add(arr.getString(i));
				}
				
				// 로컬에 저장된 DB의 리스트 최신화.
				DataBaseHelper._DataBaseHelper.chkDataFromPlayList(StaticInfo.staticInfo.accountValues.getLong("last_update"), json);
				
				// 음악별 최고점수를 가져와야 한다.
				// 변수 초기화, 최고점수 array
				_listScore = new int[2][4][tblPlayListSource.length()];
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 4; j++) {
						for(int k = 0; k<tblPlayListSource.length(); k++){
							//playlist로 부터 값을 받아와야 한다.
							try {
								_listScore[i][j][k] = DataBaseHelper._DataBaseHelper.getDataFromResult(i+1, j+1, ((JSONObject)tblPlayListSource.get(k)).getString("songuid"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				// This runs on the worker thread, so attaching the adapter is posted to _handler,
				// which was created with the fragment.
				_handler.post(new Runnable() {
					public void run() {
						//카드는 일단 무조건 사용하지 않는 걸로 초기값을 설정한다.
						tblPlayListAdapter = null;
						tblPlayListAdapter = new PlayListAdapter(false);
						tblPlayList.setAdapter(tblPlayListAdapter);
						tblPlayList.setLayoutAnimation(controller);
					}
				});
			
				
			}
			else {
				// The reply is delivered to didReceiveResponse, or to didNotReceiveResponse if the
				// request fails.
				MultipartPostHelper post = new MultipartPostHelper();
				post.tag = "reloadPlayList";
				post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
				
				// song texture scale
				String scale = "scale_hdpi";
				
				try {
					// Devices reporting more than 350000 total memory get "scale_hdpi", others get
					// "scale_mdpi". If the query throws, the default "scale_hdpi" is kept.
					int iMemoryTotal = DeviceUtils.deviceUtils.getMemoryTotal();
					
					if(iMemoryTotal > 350000)
						scale = "scale_hdpi";
					else
						scale = "scale_mdpi";
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				
				PLog.d("PLAYLIST", "Scale" + scale);
				
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
				nameValuePairs.add(new BasicNameValuePair("mscode", "BBN"));
				nameValuePairs.add(new BasicNameValuePair("texture", scale));
				post.send("ms_playtexture_list_a.do", nameValuePairs);
				// The release is saved as soon as the request is sent, before any reply arrives.
				PreferenceManager.preferenceManager.setReleasePreference(release);
			}
		} catch (JSONException e) {
			PLog.d(getClass().getSimpleName(), "reloadPlayList");
			e.printStackTrace();
		} catch (NullPointerException e) {
			PLog.d(getClass().getSimpleName(), "reloadPlayList");
			e.printStackTrace();
		}
	}
	
	//종합 난이도 설정
	private void setSideMenuLevel(int iGameDifficulty){
		// Stores the level and sets the level button image for levels 1 to 4; other values leave
		// the image unchanged. It then closes the background, mode and level panels.
		_iGameDifficulty = iGameDifficulty;
				
		iMageButton btnLevel = (iMageButton)view.findViewById(R.id.shake_playlist_btn_level);

		
		switch(_iGameDifficulty){
		case 1:btnLevel.setImageResource(R.drawable.playlist_btn_easy);break;
		case 2:btnLevel.setImageResource(R.drawable.playlist_btn_normal);break;
		case 3:btnLevel.setImageResource(R.drawable.playlist_btn_hard);break;
		case 4:btnLevel.setImageResource(R.drawable.playlist_btn_extreme);break;
		}
		
		setSideMenuBackground(false);
		setSideMenuMode(false);
		setSideMenuLevel(false);
	}
	
	/**
	 * Only speeds 1, 2, 4 and 8 have images, matching the cycle in onClick; any other value keeps
	 * the previous image.
	 */
	private void setSideMenuGameSpeed(int speed){
		_iGameSpeed = speed;
		
		switch(_iGameSpeed)
		{
		case 1:_btnGameSpeed.setImageResource(R.drawable.playlist_btn_x1);break;
		case 2:_btnGameSpeed.setImageResource(R.drawable.playlist_btn_x2);break;
		case 4:_btnGameSpeed.setImageResource(R.drawable.playlist_btn_x4);break;
		case 8:_btnGameSpeed.setImageResource(R.drawable.playlist_btn_x8);break;
		}
	}
	
	/**
	 * The "_s" drawable marks mirror as on.
	 */
	private void setSideMenuMirror(boolean mirror){
		currentMirror = mirror;
		iMageButton btnMirror = (iMageButton)view.findViewById(R.id.btnMirror);
		if(currentMirror){
			btnMirror.setImageResource(R.drawable.playlist_btn_mirror_s);
		}else{
			btnMirror.setImageResource(R.drawable.playlist_btn_mirror);
		}
	}
	private void setSideMenuHidden(boolean hidden){
		currentHidden = hidden;
		iMageButton btnHidden = (iMageButton)view.findViewById(R.id.btnHidden);
		// The "_s" drawable marks hidden as on.
		if(currentHidden){
			btnHidden.setImageResource(R.drawable.playlist_btn_hidden_s);
		}else{
			btnHidden.setImageResource(R.drawable.playlist_btn_hidden);
		}
	}
	
	/**
	 * Shows or hides the full-screen background button whose click closes every panel.
	 */
	private void setSideMenuBackground(boolean show){
		Button btnBG = (Button)view.findViewById(R.id.playlist_sidemenu_bg);
		
		if(show) btnBG.setVisibility(View.VISIBLE);
		else btnBG.setVisibility(View.GONE);
	}
	/**
	 * Overload that shows or hides the level panel. When showing it, the level button image is
	 * refreshed to the current difficulty.
	 */
	private void setSideMenuLevel(boolean show){
		RelativeLayout viewLevel = (RelativeLayout)view.findViewById(R.id.playlist_sidemenu_level);
		
		if(show){
			viewLevel.setVisibility(View.VISIBLE);
			iMageButton btnLevel = (iMageButton)view.findViewById(R.id.shake_playlist_btn_level);
			
			switch(_iGameDifficulty){
			case 1:btnLevel.setImageResource(R.drawable.playlist_btn_easy);break;
			case 2:btnLevel.setImageResource(R.drawable.playlist_btn_normal);break;
			case 3:btnLevel.setImageResource(R.drawable.playlist_btn_hard);break;
			case 4:btnLevel.setImageResource(R.drawable.playlist_btn_extreme);break;
			}
		}else{
			viewLevel.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows or hides the mode selection panel.
	 */
	private void setSideMenuMode(boolean show){
		RelativeLayout viewMode = (RelativeLayout)view.findViewById(R.id.playlist_sidemenu_select);
		
		if(show) viewMode.setVisibility(View.VISIBLE);
		else viewMode.setVisibility(View.GONE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PLog.d("onActivityResult", requestCode+", "+resultCode);
		
		if (resultCode == Activity.RESULT_OK)
		{
			reloadPlayList(true);
		}
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}

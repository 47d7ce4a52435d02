/*
 * Shows a song's detail dialog and prepares a game for it. The constructor reads the song's JSON
 * from a SongStorage and fills the shared BSGameOption singleton with the track, note chart,
 * timing, texture and play settings. It then works out from the card grade whether short play and
 * long play are unlocked. Clicks start the game through the playlist and LoadingActivity, open a
 * MiniShop for a locked play, or open the comment list, and log events to Flurry. A background
 * thread fetches the comment count, and its reply comes back through two Handlers that either
 * update the count text or show a not-connected alert.
 */
package com.lordevik.shake.bbshake.playlist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cauly.android.ad.AdView;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.play.LoadingActivity;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.PreferenceManager;
import com.lordevik.shake.utils.iMageButton;
import com.lordevik.shake.utils.iMageView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Detail extends Dialog implements OnClickListener {
	
	/* register cauly ad id */
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
    public AdView adView;
	private AdView adView1;
	
	/**
	 * Index 0 is short play and index 1 is long play; true lets the button start the game, false
	 * opens the shop instead.
	 */
	private boolean[] isPurchased = new boolean[2];	

	private iMageView _imgCover;
	private TextView _txtTitle;
	private TextView _txtDesc;
	private TextView _txtCmtNum;
	private String _strTrackUId;

	/**
	 * Sent as start_no with the comment request; nothing in this class changes it from 0.
	 */
	private int _iCmtStartNum;
	
	private PlayList _playList;
	private Context _context;
	private JSONObject _jsonObject;
	private SongStorage _song;

	public RelativeLayout detail_Root_Layout;
	
	public Detail(PlayList playList, SongStorage song){
		super(playList.getActivity());
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.playlist_detail);
		
		_song = song;
		// Publishes the chosen song in shared static state before any view setup, so it is set
		// even if JSON parsing fails below.
		StaticInfo.staticInfo.selectedSong = _song;
		_playList = playList;
		_context = playList.getActivity();
		_jsonObject = _song.get_objSelJSON();
		_iCmtStartNum = 0;
		
		findViewById(R.id.btnImgCmt).setOnClickListener(this);
		findViewById(R.id.btnDtBack).setOnClickListener(this);
		findViewById(R.id.btnImgSPlay).setOnClickListener(this);
		findViewById(R.id.btnImgPlay).setOnClickListener(this);
		
		_imgCover 		= (iMageView) findViewById(R.id.imgCover_Detail);
		_txtTitle 		= (TextView) findViewById(R.id.txtTitle);
		_txtDesc 		= (TextView) findViewById(R.id.txtDesc);
		_txtCmtNum 		= (TextView) findViewById(R.id.shake_playlist_detail_txt_cmtnum);
		detail_Root_Layout  = (RelativeLayout) findViewById(R.id.delayLayout);
		// Any missing key throws JSONException and skips every later step in this block. If that
		// happens before the unlock checks, isPurchased keeps Java's default false and both
		// buttons lead to the shop.
		try {
			_strTrackUId 	= _jsonObject.getString("songuid");
			
			_imgCover.loadNetImage(_jsonObject.getString("cover"));
			_txtTitle.setText(_jsonObject.getString("title"));
			_txtDesc.setText(_jsonObject.getString("descript"));
			
			/* allocation BSGameOption class and variable */
			BSGameOption.alloc().init();
		
			// Settings go into the BSGameOption singleton rather than this dialog, so they are
			// still there after the dialog is dismissed when a game starts.
			BSGameOption.bsGameOption.trackInfo = _jsonObject;
			BSGameOption.bsGameOption.mCardInfo = _song.get_cardInfo();
			BSGameOption.bsGameOption.gameSpeed = _song.get_iGameSpeed();
			BSGameOption.bsGameOption.difficulty = _song.get_iGameDifficulty();
			BSGameOption.bsGameOption.select = _song.get_iGameMode();
			BSGameOption.bsGameOption.isMirror = _song.is_mirror();
			BSGameOption.bsGameOption.isHidden = _song.is_hidden();
			BSGameOption.bsGameOption.musicPath = _jsonObject.getString("song_link_mp3");

			// Mode 1 takes the TAB charts and any other mode takes the WHEEL charts. Difficulty 1
			// to 4 maps to EASY, NORMAL, HARD and EXTREME; any other value leaves notePath as init
			// set it.
			if(BSGameOption.bsGameOption.select == 1) {
				switch(BSGameOption.bsGameOption.difficulty){
					case 1: BSGameOption.bsGameOption.notePath = _jsonObject.getString("note_link_TAB_EASY"); break;
					case 2: BSGameOption.bsGameOption.notePath = _jsonObject.getString("note_link_TAB_NORMAL"); break;
					case 3: BSGameOption.bsGameOption.notePath = _jsonObject.getString("note_link_TAB_HARD"); break;
					case 4: BSGameOption.bsGameOption.notePath = _jsonObject.getString("note_link_TAB_EXTREME"); break;
				}
			}
			else {
				switch(BSGameOption.bsGameOption.difficulty){
					case 1: BSGameOption.bsGameOption.notePath = _jsonObject.getString("note_link_WHEEL_EASY"); break;
					case 2: BSGameOption.bsGameOption.notePath = _jsonObject.getString("note_link_WHEEL_NORMAL"); break;
					case 3: BSGameOption.bsGameOption.notePath = _jsonObject.getString("note_link_WHEEL_HARD"); break;
					case 4: BSGameOption.bsGameOption.notePath = _jsonObject.getString("note_link_WHEEL_EXTREME"); break;
				}
			}
			
			// The start time arrives as a string. An empty or non-numeric one leaves the -1 that
			// init set, so the music plays from its start.
			try {
				BSGameOption.bsGameOption.startTime = Float.valueOf(_jsonObject.getString("play_start_time"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			BSGameOption.bsGameOption.songName = _jsonObject.getString("title");
			
			PLog.d("GameResult", "Detail JSON: " + _jsonObject.toString());
			// The vibration setting is read once when the dialog opens, so changing it afterwards
			// does not reach this game.
			BSGameOption.bsGameOption.isVibeCheck = PreferenceManager.preferenceManager.getVibrationPreference();
			
			/* Contents texture Info */
			BSGameOption.bsGameOption.TextureShakeMode = _jsonObject.getString("TextureShakeMode");
			BSGameOption.bsGameOption.TextureTapMode = _jsonObject.getString("TextureTapMode");
			BSGameOption.bsGameOption.TextureTapBGSetMode = _jsonObject.getString("TextureTapBGSetMode");
			BSGameOption.bsGameOption.TextureShakeBGSetMode = _jsonObject.getString("TextureShakeBGSetMode");
			
			BSGameOption.bsGameOption.TextureBGAniMode = _jsonObject.getString("TextureBGAniMode");
			BSGameOption.bsGameOption.TextureBGAniSetMode = _jsonObject.getString("TextureBGAniSetMode");
			PLog.d("Detail","BSGameOption.bsGameOption.TextureShakeMode : "+ BSGameOption.bsGameOption.TextureShakeMode);
			// check purchased
			ArrayList<String> arrGradeKeys = _song.arrGradeKeys;

			iMageButton btnShort = (iMageButton) findViewById(R.id.btnImgSPlay);
			iMageButton btnLong = (iMageButton) findViewById(R.id.btnImgPlay);

			// Both plays start unlocked and only the checks below can lock them.
			isPurchased[1] = true;
			isPurchased[0] = true;
			btnShort.setImageResource(R.drawable.detail_btn_shortplay);
			btnLong.setImageResource(R.drawable.detail_btn_longplay);
			
			// A "purchased" value of "P" skips every check, so both plays stay open.
			if(!_jsonObject.getString("purchased").equals("P")) {
				
				// With a card, a required grade found in arrGradeKeys locks the play only if the
				// card's grade sits at a higher index. For example, card index 2 against required
				// index 1 gives 2 > 1 and locks it, while index 0 passes. A required value not in
				// the list locks only when it is "LOCK".
				if(_song.get_cardInfo() != null) {
					if(arrGradeKeys.indexOf(_jsonObject.getString("short_play_card")) == -1) {
						if(_jsonObject.getString("short_play_card").equals("LOCK")) {
							btnShort.setImageResource(R.drawable.detail_btn_longplay_lock);
							isPurchased[0] = false;
						}
					}
					else {
						if(arrGradeKeys.indexOf(_song.get_cardInfo().mStrCardGrade) > arrGradeKeys.indexOf(_jsonObject.getString("short_play_card"))) {
							isPurchased[0] = false;
						}
					}
					if(arrGradeKeys.indexOf(_jsonObject.getString("long_play_card")) == -1) {
						if(_jsonObject.getString("long_play_card").equals("LOCK")) {
							btnLong.setImageResource(R.drawable.detail_btn_longplay_lock);
							isPurchased[1] = false;
						}
					}
					else {
						if(arrGradeKeys.indexOf(_song.get_cardInfo().mStrCardGrade) > arrGradeKeys.indexOf(_jsonObject.getString("long_play_card"))) {
							isPurchased[1] = false;
						}
					}
				}
				else {
					// Without a card, any required grade found in arrGradeKeys locks the play. An
					// unlisted value locks it only when it is "LOCK".
					if(arrGradeKeys.indexOf(_jsonObject.getString("short_play_card")) == -1) {
						if(_jsonObject.getString("short_play_card").equals("LOCK")) {
							btnShort.setImageResource(R.drawable.detail_btn_longplay_lock);
							isPurchased[0] = false;
						}
					}
					else {
						isPurchased[0] = false;
					}
					if(arrGradeKeys.indexOf(_jsonObject.getString("long_play_card")) == -1) {
						if(_jsonObject.getString("long_play_card").equals("LOCK")) {
							btnLong.setImageResource(R.drawable.detail_btn_longplay_lock);
							isPurchased[1] = false;
						}
					}
					else {
						isPurchased[1] = false;
					}
				}
				
			}
		} catch (JSONException e) {
			PLog.d("Detail", "JSONException");
			e.printStackTrace();
		}
		
		// Started last so that _strTrackUId is already read; the Handler fields it reports to are
		// created with the object, before this constructor body runs.
		new Comment().start();
	}
	
	@Override
	public void onClick(View v) {
	
		switch(v.getId()){
		case R.id.btnDtBack:
			dismiss();
			break;
			
		case R.id.btnImgSPlay:
			try {
				if(isPurchased[0]) {
					// Only short play sets limitTime. Long play keeps whatever value BSGameOption
					// already holds, as does an empty or non-numeric end time.
					try {
						BSGameOption.bsGameOption.limitTime = Float.valueOf(_jsonObject.getString("play_end_time"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					

					// The playlist is told first, then LoadingActivity is launched with CLEAR_TOP,
					// and the dialog is closed last.
					_playList.startGame();				
					Intent intent = new Intent(_context, LoadingActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					_context.startActivity(intent);
					dismiss();
				}
				else{
					String uid = _jsonObject.getString("songuid");
					MiniShop shop = new MiniShop(_playList, uid);
					shop.show();
					
					Map<String, String> data = new HashMap<String, String>();
					data.put("View", "Detail");
					data.put("Click", "ShortPlay");
					
					FlurryAgent.onEvent("ShortPlay#MiniShop", data);
				}


				// Reached on both the play path and the shop path, so a locked short play logs
				// both this event and the MiniShop one.
				Map<String, String> data = new HashMap<String, String>();
				data.put("View", "Detail");
				data.put("Click", "ShortPlay");
				data.put("SongTitle", _jsonObject.getString("title"));
				data.put("Speed", BSGameOption.bsGameOption.gameSpeed + "");
				data.put("Difficulty", BSGameOption.bsGameOption.difficulty + "");
				data.put("Mirror", BSGameOption.bsGameOption.isMirror + "");
				data.put("Hidden", BSGameOption.bsGameOption.isHidden + "");
				
				FlurryAgent.onEvent("Playlist#Detail#ShortPlay", data);
				
			} catch (JSONException e) {

				e.printStackTrace();
			}
			break;
			
		case R.id.btnImgPlay:
			// Long play uses the limitTime already in BSGameOption and logs its event only after
			// the game has started.
			if(isPurchased[1]) {
			    _playList.startGame();				
				Intent intent = new Intent(_context, LoadingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				_context.startActivity(intent);
				
				dismiss();

				try {
					Map<String, String> data = new HashMap<String, String>();
					data.put("View", "Detail");
					data.put("Click", "LongPlay");
					data.put("SongTitle", _jsonObject.getString("title"));
					data.put("Speed", BSGameOption.bsGameOption.gameSpeed + "");
					data.put("Difficulty", BSGameOption.bsGameOption.difficulty + "");
					data.put("Mirror", BSGameOption.bsGameOption.isMirror + "");
					data.put("Hidden", BSGameOption.bsGameOption.isHidden + "");
					
					FlurryAgent.onEvent("Playlist#Detail#LongPlay", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				try {
					String uid = _jsonObject.getString("songuid");
					MiniShop shop = new MiniShop(_playList, uid);
					shop.show();
					Map<String, String> data = new HashMap<String, String>();
					data.put("View", "Detail");
					data.put("Click", "LongPlay");
					
					FlurryAgent.onEvent("LongPlay#MiniShop", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			break;

		case R.id.btnImgCmt:
			// Passes the uid read in the constructor, which is still null if the songuid key was
			// missing.
			CommentList commentlist = new CommentList(_playList, _strTrackUId);
			commentlist.show();
			break;
		}			
	}

    /**
     * Created during construction, so it runs on the thread that built the dialog and can update
     * _txtCmtNum directly.
     */
    private Handler didCommentReceiveResponse = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {

		    	// The reply arrives as text under the "RESULT" key. Only code "OK" updates the
		    	// label, so a total_count of "12" shows "- 12 comments"; other codes leave the
		    	// text unchanged.
		    	JSONObject json = new JSONObject(msg.getData().get("RESULT").toString());
		    	
		    	if(json.getString("code").equals("OK")) {
		    		_txtCmtNum.setText("- "+json.getString("total_count")+" comments");
		    	}
        		
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    
	/**
	 * Runs the comment-count request off the constructing thread; MultipartPostHelper reports the
	 * outcome to the two Handlers registered first.
	 */
	private class Comment extends Thread{
	
		public void run(){
        	MultipartPostHelper post = new MultipartPostHelper();
        	
			post.ResponseHandler(didCommentReceiveResponse, didNotReceiveResponse);
			   
			ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
			dict.add(new BasicNameValuePair("trackuid", _strTrackUId));
			dict.add(new BasicNameValuePair("start_no", String.valueOf(_iCmtStartNum)) );
			dict.add(new BasicNameValuePair("query_language", "ko") );
			dict.add(new BasicNameValuePair("mscode", "BBN"));
			
			post.send("ms_comment_view.do", dict);
		}
	
	}	
    
	private Handler didNotReceiveResponse = new Handler() {
        @Override
        public void handleMessage(Message msg) {

			// A failed request shows the playlist's not-connected alert; the count label is left
			// as it was.
			_playList.Super.NotConnectAlertDialog();

        }
    };

}

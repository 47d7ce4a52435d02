/*
 * Shows the result screen after a song is played. onCreate multiplies the shared BSGameValues
 * score in place for speed, mirror, hidden and an inserted card. When difficulty is above zero it
 * posts the play on a background thread to draw a bonus card, then setResultScreen fills the stats
 * and schedules a staggered reveal of the badges, grade and score. Server replies come back on the
 * didReceiveResponse and didNotReceiveResponse handlers. Those handlers either fill the bonus-card
 * array, mark the ranking as saved, or disable the card slots. A tap on a slot starts the flip
 * animation driven by handler, and a tap on the big card deals the three card images.
 * mHandlerTimer restarts the background music every 30 seconds. The BSGameOption status set by the
 * buttons decides whether onDestroy releases the game sound.
 */
package com.lordevik.shake.bbshake.play;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.playlist.SongMessager;
import com.lordevik.shake.bbshake.playlist.SongStorage;
import com.lordevik.shake.bbshake.shop.StoreManager;
import com.lordevik.shake.bbshake.twitter.TwitterActivity;
import com.lordevik.shake.bbshake.twitter.TwitterWrite;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.bbshake.value.StaticValues;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.simpleengine.BSGameSound;
import com.lordevik.shake.simpleengine.BSGameValues;
import com.lordevik.shake.utils.Animation;
import com.lordevik.shake.utils.AnimationView;
import com.lordevik.shake.utils.CustomDialog;
import com.lordevik.shake.utils.DeviceUtils;
import com.lordevik.shake.utils.DownloadUtils;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.PreferenceManager;
import com.lordevik.shake.utils.iMageButton;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.DataInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameResultActivity extends Activity {
	public static String TAG = "GameResult";
	
	/**
	 * Hit percentage from 0 to 100, computed as (great + good) / (bad + good + great + miss) *
	 * 100, both in setResultScreen and on the card-request thread. It is NaN when all four counts
	 * are zero, and NaN fails every threshold below, so that case is graded F and the cards are
	 * disabled.
	 */
	private float grade; 		// 등급
	
	/**
	 * Raw score before any multiplier. It is shown first and replaced 2.5 s later by the
	 * multiplied values.score.
	 */
	private int totalScore;
	/**
	 * Amount by which the multiplied score beats the stored record for this select, difficulty and
	 * song. It stays 0 when the record is not beaten.
	 */
	private int bonus_score;
	
	private DeviceUtils mDeviceUtils;
	private DownloadUtils mDownloadUtils;
	
	private ImageView mGrade;
	private iMageButton mBigBonusCard;	
	private ImageView mBonusAniCard1;
	private ImageView mBonusAniCard2;
	private ImageView mBonusAniCard3;
	private iMageButton mBonusCard1;
	private iMageButton mBonusCard2;
	private iMageButton mBonusCard3;
	private iMageButton mfullDeck;
	private ImageView mHidden;
	private ImageView mMirror;
	
	private ImageView mInsertCard;
	private iMageButton miMgbtnRetry;
	private iMageButton miMgbtnRankingUpdate;
	private iMageButton miMgbtnPlayList;
	private iMageButton miMgFaceBook;
	private iMageButton miMgTwitter;
	private iMageButton miMgBack;
	
	private ImageView mGameSpeed;
	
	private TextView mSongName;
	private TextView mMaxCombo;
	private TextView mPerfect;
	private TextView mGreat;
	private TextView mGood;
	private TextView mMiss;		
	private TextView mScore;
	private TextView mBonusScore;
	private TextView mBonusScorePlus;
	
	private RelativeLayout mCardProgressLoadingLayout;
	
	/**
	 * Snapshot of the auto-rank preference. When it is true, a successful rank update shows no
	 * confirmation dialog.
	 */
	private boolean AutoUpdateFlag;
	private boolean mNotConnectDialogFlag;
	/**
	 * Cleared once the "saved to server" dialog has been shown, so later successful updates do not
	 * show it again.
	 */
	private boolean mRankingUpdateDialogFlag;
	
	/**
	 * The "value" array from an OK GetCardAction reply. It stays null until that reply arrives.
	 * Entry 0 is shown on the big card and dealt to the tapped slot, and entries 1 and 2 go to the
	 * other two slots.
	 */
	private JSONArray mBonusCardJSONObjArray;
	/**
	 * Set to entry 0 of the array at the end of the third half-flip. While it is null, a big-card
	 * tap deals nothing and re-arms the flip instead.
	 */
	private JSONObject mBonusCardJSONObj;
	
	private static final String MY_AD_UNIT_ID = "YOUR_ADMOB_UNIT_ID";
	
	/**
	 * Both dialogs are kept in fields so onPause can dismiss them before the window goes away.
	 */
	private CustomDialog notConnectAlert;
	private CustomDialog rankUpdateSuccessAlert;
	
	private SongStorage _song;
	JSONObject _jsonObject;
	
	private AdView adView;
	
	private Facebook facebook;

	/**
	 * Both fields point at the shared game singletons, so writes to values.score here are seen by
	 * every later reader of BSGameValues.
	 */
	BSGameOption options;
	private BSGameValues values;
	
	private boolean isSet;
	
	private int dummyScore;
	/**
	 * Score before the speed, mirror, hidden and card multipliers. It is sent as "score" and
	 * embedded after "sC" in score3.
	 */
	int baseScore;
	/**
	 * While true, a tap on a slot starts the flip animation. It is cleared when the third
	 * half-flip ends, and a big-card tap with no loaded card sets it back to true.
	 */
	private boolean downLoadFlag;
	
	String merge;
	String sco;
	
	/**
	 * False when there is no network, when the play does not earn a card, or when the card request
	 * failed. btnCardTapped ignores taps while it is false.
	 */
	private boolean isConnectedFlag;
	/**
	 * Which slot the user tapped. The big-card tap checks them in the order 1, 2, 3, so the first
	 * one that is set wins.
	 */
	private boolean bSelCardChecked_1,bSelCardChecked_2,bSelCardChecked_3;
	
	// Animation Value
	private Animation mAnimation;
	/**
	 * Counts half-flips of the big card. It is incremented once per animation half and checked for
	 * 3 (show the card front) and for 4 (stop).
	 */
	int frame;
	
	/**
	 * Rewinds the music to the start and plays it at volume 0.1. It does nothing once the retry
	 * button has set mHandlerTimer to null.
	 */
	Runnable BGM = new Runnable() {
		
		@Override
		public void run() {
			if (mHandlerTimer != null) {
				BSGameSound.bsGameSound.mplayGameBGM.pause();
				BSGameSound.bsGameSound.mplayGameBGM.seekTo(0);
				BSGameSound.bsGameSound.mplayGameBGM.setVolume(0.1f, 0.1f);
				BSGameSound.bsGameSound.mplayGameBGM.start();
			}		
		}
	};
	
	private Handler mHandlerTimer;

	int useCard;

	/**
	 * Resets the per-screen state and reads the selected song. onCreate must call it before
	 * setResultScreen, which uses mDeviceUtils, and before the ad check, which reads _jsonObject.
	 */
	public void init()
	{
		grade = 0;
		useCard = -1;
		downLoadFlag = true;
		isConnectedFlag = true;
		bSelCardChecked_1 = false;
		bSelCardChecked_2 = false;
		bSelCardChecked_3 = false;
		facebook = new Facebook();
		mDeviceUtils = new DeviceUtils();
		mDownloadUtils = new DownloadUtils(getApplicationContext());
		totalScore = 0;
		bonus_score = 0;
		mNotConnectDialogFlag = true;
		mRankingUpdateDialogFlag  = true;
		mBonusCardJSONObj = null;
		
		AutoUpdateFlag = PreferenceManager.preferenceManager.getAutoRankPreference();
		
		// Initialize Value
		mAnimation = new Animation(this);		
		
		_song = StaticInfo.staticInfo.selectedSong;
		// _jsonObject carries the "purchased" field that decides whether an ad banner is added.
		_jsonObject = _song.get_objSelJSON();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BSGameSound.bsGameSound.mplayGameBGM.pause();
		Application.context = this;
		// Destroy is the default status, so onDestroy releases the game sound unless a button
		// changes status to another value.
		BSGameOption.bsGameOption.status = BSGameOption.GameStatus.Destroy;
		
		setContentView(R.layout.shake_gameresult);

		init();
		
		mGrade = (ImageView)findViewById(R.id.gameresult_img_gamegrade);
		mGrade.setVisibility(View.INVISIBLE);
		
		mBonusCard1 = (iMageButton)findViewById(R.id.gameresult_img_bonuscard1);
		mBonusCard1.setDisableResource(R.drawable.card_img_cardx);
		// The slots, the big card and the deck-full button share buttonTouchListener, while the
		// navigation and share buttons below use buttonOnClickListener.
		mBonusCard1.setOnClickListener(buttonTouchListener);
		
		mBonusCard2 = (iMageButton)findViewById(R.id.gameresult_img_bonuscard2);
		mBonusCard2.setDisableResource(R.drawable.card_img_cardx);
		mBonusCard2.setOnClickListener(buttonTouchListener);
		
		mBonusCard3 = (iMageButton)findViewById(R.id.gameresult_img_bonuscard3);
		mBonusCard3.setDisableResource(R.drawable.card_img_cardx);
		mBonusCard3.setOnClickListener(buttonTouchListener);
		
		mBigBonusCard = (iMageButton)findViewById(R.id.gameresult_img_bigBonusCard);
		mBigBonusCard.setOnClickListener(buttonTouchListener);
		
		mBonusAniCard1 = (ImageView)findViewById(R.id.gameresult_img_anicard1);
		mBonusAniCard2 = (ImageView)findViewById(R.id.gameresult_img_anicard2);
		mBonusAniCard3 = (ImageView)findViewById(R.id.gameresult_img_anicard3);

		mfullDeck = (iMageButton)findViewById(R.id.gameresult_iMgbtn_deckfull);
		mfullDeck.setOnClickListener(buttonTouchListener);
		
		mGameSpeed = (ImageView)findViewById(R.id.gameresult_img_gamespeed); // 배속
		
		mMirror = (ImageView)findViewById(R.id.gameresult_img_mirror); 		// 전체공개
		mHidden = (ImageView)findViewById(R.id.gameresult_img_hidden); 		// 히든

		miMgbtnRetry = (iMageButton)findViewById(R.id.gameresult_iMgbtn_retry);
		miMgbtnRetry.setOnClickListener(buttonOnClickListener);
		
		miMgbtnRankingUpdate = (iMageButton)findViewById(R.id.gameresult_iMgbtn_update);
		miMgbtnRankingUpdate.setOnClickListener(buttonOnClickListener);
		miMgbtnRankingUpdate.setEnabled(true);
		
		miMgbtnPlayList = (iMageButton)findViewById(R.id.gameresult_iMgbtn_playlist);
		miMgbtnPlayList.setOnClickListener(buttonOnClickListener);
		
		miMgFaceBook = (iMageButton)findViewById(R.id.gameresult_iMgbtn_facebook);
		miMgFaceBook.setOnClickListener(buttonOnClickListener);
		miMgTwitter = (iMageButton)findViewById(R.id.gameresult_iMgbtn_twitter);
		miMgTwitter.setOnClickListener(buttonOnClickListener);
		miMgBack = (iMageButton)findViewById(R.id.btnGameResultBack);
		miMgBack.setOnClickListener(buttonOnClickListener);
		
		miMgBack.setEnabled(true);

		// ## Loading process
		mCardProgressLoadingLayout = (RelativeLayout)findViewById(R.id.shake_gameresult_cardloading_progress_layout);
		// The loading layout stays visible until the card reply handler or the failure handler
		// hides it.
		mCardProgressLoadingLayout.setVisibility(View.VISIBLE);

		// ## Bonus Card
		options = BSGameOption.bsGameOption;
		values = BSGameValues.bsGameValues;
		// Captures the raw score before values.score is multiplied in place below. Each multiplier
		// then truncates to int.
		dummyScore = baseScore = values.score;
		totalScore = values.score;
		PLog.d(TAG,"init TotalScore : " + totalScore);
		
		// 배속 조건
		switch (options.gameSpeed) {
		case 1:
			values.score = values.score * 1; // 1배속
			break;
		case 2:
			values.score = (int)(values.score * 1.05); // 2배속
			break;
		case 4:
			values.score = (int)(values.score * 1.15); // 4배속
			break;
		case 8:
			values.score = (int)(values.score * 1.30); // 8배속
			PLog.d(TAG, "8배");
			break;
		}		
		
		// 미러 유무
		if (options.isMirror) {
			// Mirror only adds weight when select is 1 (x1.4) or 2 (x1.15). Any other select value
			// leaves the score unchanged.
			if (options.select == 1) {
				values.score = (int)(values.score * 1.4); // 보컬 1.4가중치
			} else if (options.select == 2) {
				values.score = (int)(values.score * 1.15); // 멜로디 1.15가중치
			}				
		}

		// 히든 유무
		if (options.isHidden) {
			values.score = (int)(values.score * 1.3); // 히든 1.3가중치
		}
		
		// 카드 스코어
		if (BSGameOption.bsGameOption.mCardInfo != null) {
			// The inserted card's score string is parsed as a float factor, so "1.1" raises the
			// score by a tenth.
			float cardBonusScore = Float.parseFloat(BSGameOption.bsGameOption.mCardInfo.getCardScore());
			values.score = (int)(values.score * cardBonusScore);
			PLog.d(TAG, "Bonus Card Score : "+ cardBonusScore);
		}
		
		// Only a positive difficulty requests a bonus card. Difficulty 0 or below goes straight to
		// setResultScreen(false), which disables the three slots.
		if (options.difficulty > 0) {
			// The request runs off the UI thread, and its reply is delivered to the handlers
			// registered below, which were created on the UI thread. setResultScreen(true) runs at
			// once without waiting for the reply.
			new Thread()
			{
				private String playMode;

				private String sGrade;

				private String merge;
				
				@Override
				public void run() 
				{
					options = BSGameOption.bsGameOption;
					values = BSGameValues.bsGameValues;
					
					MultipartPostHelper post = new MultipartPostHelper();
					post.tag = "GetCardAction";
					
					// The thread computes the grade itself with the same formula as
					// setResultScreen, so both writes to the shared field give the same value.
					grade = (float) (values.countOfGreat + values.countOfGood) / (values.countOfBad + values.countOfGood + values.countOfGreat + values.countOfMiss) * 100.0f;
					
					// Letter thresholds are S at 99, A at 95, B at 90 and C at 85. Everything
					// below 85 is F, including the 70 band.
					if (grade >= 99.0f) {
						sGrade = "S";
					} else if (grade >= 95.0f) {
						sGrade = "A";
					} else if (grade >= 90.0f) {
						sGrade = "B";
					} else if (grade >= 85.0f) {
						sGrade = "C";
					} else if (grade >= 70.0f) {
						sGrade = "F";
					} else {
						sGrade = "F";
					}
					
					String cardUid;
					if (options.mCardInfo == null) {
						// "EMPTY" tells the server that no card was inserted.
						cardUid = "EMPTY";
					} else {
						cardUid = options.mCardInfo.getCardGetUID();
					}
					
					playMode = "";

					// Pipe-separated speed, hidden and mirror flags with a trailing pipe, for
					// example "4|true|false|".
					playMode = String.valueOf(BSGameOption.bsGameOption.gameSpeed) + "|";
					playMode += BSGameOption.bsGameOption.isHidden + "|";
					playMode += BSGameOption.bsGameOption.isMirror + "|";
					
					merge = "";
					try {
						// Joins the multiplied score, the base score and the lowercase MD5 hex of
						// the account UID, as in "T130000sC100000A" followed by 32 hex characters.
						// If hashing throws, "Aerror" replaces the hash.
						merge = "T" + BSGameValues.bsGameValues.score + "sC" + baseScore+ "A" + getMD5(StaticInfo.staticInfo.AccountUID);
					} catch (Exception e) {
						merge = "T" + BSGameValues.bsGameValues.score + "sC" + baseScore+ "Aerror";
					}
					
					// The reply handlers are registered before send, and the "GetCardAction" tag
					// set above is what the handlers use to route the reply.
					post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
					
					ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
					
					try {
						dict.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
						dict.add(new BasicNameValuePair("mscode", "BBN"));
						dict.add(new BasicNameValuePair("playmode", playMode));
						// If trackInfo has no "songuid", getString throws JSONException and the
						// request is not sent.
						dict.add(new BasicNameValuePair("trakuid", BSGameOption.bsGameOption.trackInfo.getString("songuid")));
						dict.add(new BasicNameValuePair("difficulty", BSGameOption.bsGameOption.getDiff()));
						dict.add(new BasicNameValuePair("carduid", cardUid));
						dict.add(new BasicNameValuePair("score2", "" + BSGameValues.bsGameValues.score));
						dict.add(new BasicNameValuePair("grade", "" + grade));
						dict.add(new BasicNameValuePair("select", "" + BSGameOption.bsGameOption.select));
						dict.add(new BasicNameValuePair("failed", "" + BSGameOption.bsGameOption.accomplish));
						dict.add(new BasicNameValuePair("score", "" + baseScore));
						
						dict.add(new BasicNameValuePair("score3", merge));
						
						post.send("mscard_result_a.do", dict);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}.start();
			setResultScreen(true);
		} else {
			setResultScreen(false);	
		}
		
		//새로한 광고
		try {
			// A banner is added only when the song is not marked purchased ("P") and the account
			// language is not "ko".
			if (!_jsonObject.getString("purchased").equals("P")) {
				if (!StaticInfo.staticInfo.accountValues.getString("language").equals("ko")) {
					adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
			        RelativeLayout layout = (RelativeLayout)findViewById(R.id.shake_admob);
			        layout.addView(adView);
			        adView.loadAd(new AdRequest());
				}	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
		
	/**
	 * Fills the result labels, decides whether the bonus slots are usable, and schedules the
	 * reveal. The timeline is score at 1000 ms, mirror at 1000 ms, hidden and bonus at 1500 ms,
	 * inserted card at 2000 ms, and grade at 2000 ms (2500 ms with a card). The score text
	 * switches to the multiplied value at 2500 ms.
	 */
	private void setResultScreen(boolean getCard)
	{
		if (!getCard) {
			// These ids are the same views as mBonusCard1 to mBonusCard3.
			findViewById(R.id.gameresult_img_bonuscard1).setEnabled(false);
			findViewById(R.id.gameresult_img_bonuscard2).setEnabled(false);
			findViewById(R.id.gameresult_img_bonuscard3).setEnabled(false);
		}
		BSGameOption options = BSGameOption.bsGameOption;
		BSGameValues values = BSGameValues.bsGameValues;
		
		grade = (float) (values.countOfGreat + values.countOfGood) / (values.countOfBad + values.countOfGood + values.countOfGreat + values.countOfMiss) * 100.0f;

		// With neither a mobile nor a Wi-Fi connection, the slots are disabled whatever the grade
		// is.
		if (!mDeviceUtils.is3GConnection() && !mDeviceUtils.isWifiConnection()) {
			mBonusCard1.setEnabled(false);
			mBonusCard2.setEnabled(false);
			mBonusCard3.setEnabled(false);
			PLog.d(TAG, "SetResult 2 set cradx");
			isConnectedFlag = false;
		} else {
			// Slots show a card back only for a completed play with at least 85 percent. Otherwise
			// they are disabled and card taps are ignored.
			if (grade >= 85.0f && options.accomplish != 0) {
				mBonusCard1.setImageResource(R.drawable.card_img_cardback);
				mBonusCard2.setImageResource(R.drawable.card_img_cardback);
				mBonusCard3.setImageResource(R.drawable.card_img_cardback);
			} else {
				mBonusCard1.setEnabled(false);
				mBonusCard2.setEnabled(false);
				mBonusCard3.setEnabled(false);
				PLog.d(TAG, "SetResult 1 set cradx");
				isConnectedFlag = false;
			}
		}
		
		// An accomplish value of 0 forces grade F regardless of the percentage. For example, 180
		// great, 10 good, 6 bad and 4 miss give 190 / 200 = 95 percent, which shows A.
		if (BSGameOption.bsGameOption.accomplish == 0) {
			mGrade.setImageResource(R.drawable.img_grade_f);
		} else {
			if (grade >= 99.0f) {
				mGrade.setImageResource(R.drawable.img_grade_s);
			} else if (grade >= 95.0f) {
				mGrade.setImageResource(R.drawable.img_grade_a);
			} else if (grade >= 90.0f) {
				mGrade.setImageResource(R.drawable.img_grade_b);
			} else if (grade >= 85.0f) {
				mGrade.setImageResource(R.drawable.img_grade_c);
			} else if (grade >= 70.0f) {
				mGrade.setImageResource(R.drawable.img_grade_f);
			} else {
				mGrade.setImageResource(R.drawable.img_grade_f);
			}		
		}
		
		mInsertCard = (ImageView)findViewById(R.id.shake_result_img_InsertCard);
		mInsertCard.setVisibility(View.INVISIBLE);
		if (options.mCardInfo != null) {
			try {
				// The inserted card's "big_image" URL is loaded into mInsertCard, which stays
				// invisible until its 2000 ms reveal.
				String InsertCardUrl = options.mCardInfo.getJSONObject().getString("big_image");
				DownloadUtils mDataUtils = new DownloadUtils(this);
				mDataUtils.setNetImage(InsertCardUrl, mInsertCard);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mSongName = (TextView)findViewById(R.id.gameresult_txt_songname);
		mSongName.setText(BSGameOption.bsGameOption.songName);
		
		mMaxCombo = (TextView)findViewById(R.id.gameresult_txt_Maxcombo);
		mMaxCombo.setText(BSGameValues.bsGameValues.maxCombo + "");
		
		mPerfect = (TextView)findViewById(R.id.gameresult_txt_Perfect);
		// The labels are offset by one tier: Perfect shows countOfGreat, Great shows countOfGood,
		// and Good shows countOfBad.
		mPerfect.setText(BSGameValues.bsGameValues.countOfGreat + "");
		
		mGreat = (TextView)findViewById(R.id.gameresult_txt_Great);
		mGreat.setText(BSGameValues.bsGameValues.countOfGood + "");
		
		mGood = (TextView)findViewById(R.id.gameresult_txt_Good);
		mGood.setText(BSGameValues.bsGameValues.countOfBad + "");
		
		mMiss = (TextView)findViewById(R.id.gameresult_txt_Miss);
		mMiss.setText(BSGameValues.bsGameValues.countOfMiss + "");
		
		mScore = (TextView)findViewById(R.id.gameresult_txt_score);
		// Shows the raw score first. The runnable posted at 2500 ms replaces it with the
		// multiplied score.
		mScore.setText(StaticInfo.staticInfo.setTextComma(String.valueOf(totalScore)));
		mScore.setVisibility(View.INVISIBLE);
		
		mBonusScorePlus = (TextView)findViewById(R.id.gameresult_txt_plus);
		mBonusScorePlus.setVisibility(View.INVISIBLE);
		
		mBonusScore = (TextView)findViewById(R.id.gameresult_txt_bonusscore);
		mBonusScore.setVisibility(View.INVISIBLE);
		
		mGameSpeed = (ImageView)findViewById(R.id.gameresult_img_gamespeed);
		if (BSGameOption.bsGameOption.gameSpeed == 1) {
			mGameSpeed.setImageResource(R.drawable.gameresult_img_x1);
		} else if (BSGameOption.bsGameOption.gameSpeed == 2) {
			mGameSpeed.setImageResource(R.drawable.gameresult_img_x2);
		} else if (BSGameOption.bsGameOption.gameSpeed == 4) {
			mGameSpeed.setImageResource(R.drawable.gameresult_img_x4);
		} else if (BSGameOption.bsGameOption.gameSpeed == 8) {
			mGameSpeed.setImageResource(R.drawable.gameresult_img_x8);
		}
		
		// Auto-rank posts the score without a tap. Difficulty -2 is excluded here and also has its
		// update and share buttons disabled below.
		if (PreferenceManager.preferenceManager.getAutoRankPreference() && options.difficulty != -2) { // AUTO : Listener
			rankUpdateTapped();
		}
		
		if (options.difficulty == -2) {			// 페북, 트위터 공유와 업데이트 블락
			findViewById(R.id.gameresult_iMgbtn_twitter).setEnabled(false);
			findViewById(R.id.gameresult_iMgbtn_facebook).setEnabled(false);
			findViewById(R.id.gameresult_iMgbtn_update).setEnabled(false);
		}
		
		isSet = true;		
		
		// Each message restarts the music through BGM and queues the next one 30 s later, so the
		// track restarts every 30 s. onPause drops the queued message, and retry ends the loop by
		// nulling the field.
		mHandlerTimer = new Handler() {
			@Override
			public void handleMessage(Message message) {
				BGM.run();
				if (mHandlerTimer != null) {
					sendEmptyMessageDelayed(0, 30000);
				}
			}
		};	
		
		mHandlerTimer.postDelayed(new Runnable() {
			@Override
			public void run() {
				BSGameValues values = BSGameValues.bsGameValues;
				mScore.setText(StaticInfo.staticInfo.setTextComma(String.valueOf(values.score)));	
			}
		}, 2500);
		
		if (mHandlerTimer != null) {
			mHandlerTimer.sendEmptyMessageDelayed(0, 0);
		}
		
		// Animates the speed badge at once. The later reveals only reuse ani.h to hold a fresh
		// Handler for their delayed posts.
		Animation ani = new Animation(this);
		ani.setInterpolator(Animation.Accelelator.EaseIn);
		ani.setScale(2, 2);
		ani.setDuration(500);
		ani.start(mGameSpeed);
		
		//@@@@@Check Mirror
		if (options.isMirror) {
			ani.h = new Handler();
			ani.h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Animation ani = new Animation(GameResultActivity.this);
					ani.setInterpolator(Animation.Accelelator.EaseIn);
					ani.setScale(2, 2);
					ani.setDuration(500);
					ani.start(mMirror);
					mMirror.setImageResource(R.drawable.gameresult_img_mirror);		
				}
			}, 1000);
		}

		//@@@@@Check Hidden
		if (options.isHidden) {
			ani.h = new Handler();
			ani.h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mHidden.setVisibility(View.VISIBLE);
					Animation ani = new Animation(GameResultActivity.this);
					ani.setInterpolator(Animation.Accelelator.EaseIn);
					ani.setScale(2, 2);
					ani.setDuration(500);
					ani.start(mHidden);
					mHidden.setImageResource(R.drawable.gameresult_img_hidden);		
				}
			}, 1500);
		}	
		
		// @@@Check Card
		int insertCardDelay = 0;
		if(options.mCardInfo != null) { //@@@ 카드를 넣었을때만
			ani.h = new Handler();
			ani.h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Animation ani = new Animation(GameResultActivity.this);
					ani.setInterpolator(Animation.Accelelator.EaseIn);
					ani.setScale(2, 2);
					ani.setDuration(500);
					ani.start(mInsertCard);
					mInsertCard.setVisibility(View.VISIBLE);		
				}
			}, 2000);
			// With a card inserted, the grade reveal moves from 2000 ms to 2500 ms so it follows
			// the card reveal.
			insertCardDelay = 500;
		}			
		
		// @@@Check Grade
		ani.h = new Handler();
		ani.h.postDelayed(new Runnable() {

			@Override
			public void run() {
				Animation ani = new Animation(GameResultActivity.this);
				ani.setInterpolator(Animation.Accelelator.EaseIn);
				ani.setScale(2, 2);
				ani.setDuration(500);
				ani.start(mGrade);
				mGrade.setVisibility(View.VISIBLE);		
			}
		}, 2000 + insertCardDelay);
		
		// @@@Check Score
		ani.h = new Handler();
		ani.h.postDelayed(new Runnable() {

			@Override
			public void run() {
				Animation ani = new Animation(GameResultActivity.this);
				ani.setInterpolator(Animation.Accelelator.EaseIn);
				ani.setScale(2, 2);
				ani.setDuration(500);
				ani.start(mScore);
				mScore.setVisibility(View.VISIBLE);		
			}
		}, 1000);
		
		// Bonus score
		DataBaseHelper sqlite = new DataBaseHelper(this);
		
		try {
			// getDataFromResult is called up to four times with the same select, difficulty and
			// song arguments, and each call reads the stored record for that combination.
			PLog.v(TAG, "Bonus T&F :" + (sqlite.getDataFromResult(options.select, options.difficulty, options.trackInfo.getString("songuid")) < values.score));
			PLog.v(TAG, "Bonus :" + sqlite.getDataFromResult(options.select, options.difficulty, options.trackInfo.getString("songuid")));
		
			// A new record is stored and the gain is revealed only when the multiplied score is
			// strictly higher. For example, a stored 120000 and a new 130000 show a bonus of
			// 10000.
			if (sqlite.getDataFromResult(options.select, options.difficulty, options.trackInfo.getString("songuid")) < values.score) {
				// getDataFromResult gives -1 for no record: the gain is then the whole score.
				bonus_score = values.score - Math.max(sqlite.getDataFromResult(options.select, options.difficulty, options.trackInfo.getString("songuid")), 0);
				mBonusScore.setText(StaticInfo.staticInfo.setTextComma(String.valueOf(bonus_score)));
				PLog.v(TAG, "Bonus");
				
					try {
						// Saves the new best. Database and JSON failures are only logged, so the
						// screen still shows the bonus.
						boolean check_setResult = sqlite.setDataFromResult(BSGameValues.bsGameValues, BSGameOption.bsGameOption);
						PLog.d(TAG, "Check_SetResult (Database) : " + check_setResult);
					} catch (SQLException e) {
						PLog.d(TAG, "Datbase Exeption" + e);
					} catch (JSONException e) {
						PLog.d(TAG, "JSONException : " + e);
					}
					
				ani.h = new Handler();
				ani.h.postDelayed(new Runnable() {
					@Override
					public void run() {
						Animation ani = new Animation(GameResultActivity.this);
						ani.setInterpolator(Animation.Accelelator.EaseIn);
						ani.setScale(2, 2);
						ani.setDuration(500);
						ani.start(mBonusScore);
						mBonusScore.setVisibility(View.VISIBLE);
						mBonusScorePlus.setVisibility(View.VISIBLE);
						PLog.v(TAG, "Bonus__");		
					}	
				}, 1500);
			}
		} catch (JSONException e) {
			// A missing "songuid" skips the whole bonus step, and bonus_score stays 0.
			PLog.v(TAG, "Exception");	
		}
	}
	
	// Bonus Card
	public void btnCardTapped(int mTouchCardNum)
	{
		int[] mPrePoint = new int[2];
		
		if (options.accomplish != 0 && grade >= 85.0f && isConnectedFlag) {
			switch (mTouchCardNum){
			case 1:
				mBonusCard1.getLocationOnScreen(mPrePoint);
				bSelCardChecked_1 = true;
				break;
			case 2:
				mBonusCard2.getLocationOnScreen(mPrePoint);
				bSelCardChecked_2 = true;
				break;
			case 3:
				mBonusCard3.getLocationOnScreen(mPrePoint);
				bSelCardChecked_3 = true;
				break;
			default:
				break;
			}		
			if (downLoadFlag) {		
				frame = 0;
				handler.sendEmptyMessage(1);
			}				
		}
	}
	
	/**
	 * Posts the ranking on a background thread with the tag "Update", so the reply takes the
	 * non-card branch of both handlers. The multiplied score goes into both the score and score2
	 * keys, together with the current grade field.
	 */
	private void rankUpdateTapped()
	{
		new Thread(){
			MultipartPostHelper post;
			private String merge;
			public void run() 
			{
				// Read once so that the score and score2 entries come from the same value.
				int score = BSGameValues.bsGameValues.score;
				post = new MultipartPostHelper();
				post.tag = "Update";
				
				merge = "";
				try {
					merge = "T" + BSGameValues.bsGameValues.score + "sC" + baseScore+ "A" + getMD5(StaticInfo.staticInfo.AccountUID);
				} catch (Exception e) {
					merge = "T" + BSGameValues.bsGameValues.score + "sC" + baseScore+ "Aerror";
				}
				
				post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
				ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
				try {
					dict.add(new BasicNameValuePair(StaticValues.staticValues.KEY_ACCOUNT_UID, StaticInfo.staticInfo.AccountUID));
					dict.add(new BasicNameValuePair(StaticValues.staticValues.KEY_SELECT_STR, ""+BSGameOption.bsGameOption.select));
					dict.add(new BasicNameValuePair(StaticValues.staticValues.KEY_SONG_UID_STR, BSGameOption.bsGameOption.trackInfo.getString("songuid")));
					dict.add(new BasicNameValuePair(StaticValues.staticValues.KEY_DIFFICULTY_STR, ""+BSGameOption.bsGameOption.difficulty));
					dict.add(new BasicNameValuePair(StaticValues.staticValues.KEY_SCORE_STR,""+score));
					dict.add(new BasicNameValuePair(StaticValues.staticValues.KEY_GRADE_STR,""+grade));
					dict.add(new BasicNameValuePair(StaticValues.staticValues.KEY_SCORE2_STR,""+BSGameValues.bsGameValues.score));
					post.send(StaticValues.staticValues.ADD_RANK, dict);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();

		// The back button disables itself on tap, so it is re-enabled each time the screen
		// returns.
		if (miMgBack != null) {
			miMgBack.setEnabled(true);
		}
		
		BSGameSound.bsGameSound.mplayGameBGM.start();
		
		if (mHandlerTimer != null) {
			// Restarts the 30 s music loop that onPause stopped.
			mHandlerTimer.sendEmptyMessageDelayed(0, 0);
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		BSGameSound.bsGameSound.mplayGameBGM.seekTo(0);
		BSGameSound.bsGameSound.mplayGameBGM.pause();
		
		// The music loop stops here and starts again in onResume.
		if (mHandlerTimer != null) {
			mHandlerTimer.removeMessages(0);
		}
		
		if (notConnectAlert != null) {
			// Dismissing here keeps the dialogs from outliving the activity's window.
			notConnectAlert.dismiss();
		}
		
		if (rankUpdateSuccessAlert != null) {
			rankUpdateSuccessAlert.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// The back and playlist buttons and onBackPressed set Destroy or PlayList, and only those
		// statuses release the game sound.
		if (BSGameOption.bsGameOption.status == BSGameOption.GameStatus.Destroy ||
				BSGameOption.bsGameOption.status == BSGameOption.GameStatus.PlayList) {
			BSGameSound.bsGameSound.destroy();
		}
		
		super.onDestroy();
		if (options.mCardInfo != null) {
			// Clears the inserted card so the next game starts without its multiplier.
			options.mCardInfo = null;
		}	
		if (adView != null) {
			adView.destroy();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// Marks the return to the playlist and reloads the song list before the activity finishes.
		BSGameOption.bsGameOption.status = BSGameOption.GameStatus.PlayList;
		SongMessager.getInstance().reloadSong();
		super.onBackPressed();
	}
	
	// MD5 hash as lowercase hex
	static String getMD5(String str) throws Exception {
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		messageDigest.update(str.getBytes());
		byte[] buffer = messageDigest.digest();
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < buffer.length; n++) {
			// Masking with 0xFF turns a negative byte into 0 to 255 before hex conversion, so byte
			// -1 becomes "ff". Single-digit values are zero-padded, as with 10 becoming "0a", so
			// the result is always 32 characters long.
			String hexString = Integer.toHexString(buffer[n] & 0xFF);
			if (hexString.length() < 2) {
				sb.append("0").append(hexString);
			} else {
				sb.append(hexString);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds a new dialog on each call. A NullPointerException or a BadTokenException, which is
	 * thrown when the window is no longer valid, is swallowed so the result screen keeps running.
	 */
	protected void NotConnectAlertDialog()
	{
		try {
			notConnectAlert = new CustomDialog(this,  1, "", null);
			notConnectAlert.setTextDialogMessage(getString(R.string.NOConnection));
			notConnectAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			if (!notConnectAlert.isShowing()) {
				notConnectAlert.show();
				mNotConnectDialogFlag = false;
			}
		} catch (NullPointerException e) {
		} catch (WindowManager.BadTokenException e) {
		}
	}
	
	protected void showRankingUpdateAlertDialog()
	{
		try {
			rankUpdateSuccessAlert = new CustomDialog(this, 1, "", null);
			rankUpdateSuccessAlert.setTextDialogMessage(getString(R.string.saved_to_server));
			rankUpdateSuccessAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			if (!rankUpdateSuccessAlert.isShowing()) {
				rankUpdateSuccessAlert.show();
				mRankingUpdateDialogFlag = false;	
			}
		}catch (NullPointerException e) {
		} catch (WindowManager.BadTokenException e) {
		}
	}
	
	/**
	 * Restores the Facebook token and expiry from this activity's preferences. Without a valid
	 * session it only authorizes and saves the new token on completion, so posting needs a second
	 * tap. With a valid session it opens the feed dialog with the multiplied score.
	 */
	protected void FacebookTapped()
	{
		try{
			String score = String.valueOf(BSGameValues.bsGameValues.score);
			String link = "{\"name\" : \"BigBang SHAKE\"," +
			"\"href\" : \"http://social.example/game\","+
			"\"description\" : \"I just scored "+ score + "in BigBang SHAKEiPhone Game.\","+
			"\"media\" : [{\"type\" : \"image\",\"src\" : "+
			"\"http://img.example/icon100.png\","+
			"\"href\" : \"http://social.example/game\"}]}";

			
			SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);

			String access_token = mPrefs.getString("access_token", null);
			long expires = mPrefs.getLong("access_expires", 0);

			if(access_token != null) {
				facebook.setAccessToken(access_token);
			}
			if(expires != 0) {
				facebook.setAccessExpires(expires);
			}
			
			if (!facebook.isSessionValid()) {
				facebook.authorize(this,
						"YOUR_FACEBOOK_APP_ID",new String[] {"publish_stream" },
						new Facebook.DialogListener() {
							@Override
							public void onCancel() {
							}
							
							@Override
							public void onComplete(Bundle values) {
								SharedPreferences shared = getPreferences(MODE_PRIVATE);
					            SharedPreferences.Editor editor = shared.edit();
					            editor.putString("access_token", facebook.getAccessToken());
					            editor.putLong("access_expires", facebook.getAccessExpires());
					            editor.commit();
							}
							
							@Override
							public void onError(DialogError e) {
							}
							
							@Override
							public void onFacebookError(FacebookError e) {
							}
						});
			} else {
				Bundle params = new Bundle();
				params.putString("app_id", "YOUR_FACEBOOK_APP_ID");
				params.putString("name", "BigBang SHAKE");
				params.putString("caption", "BigBang SHAKE");
				params.putString("link", "http://social.example/game");
				params.putString("description", "I just scored " + score + " in BigBang SHAKE Android Game.");
				params.putString("picture", "http://img.example/icon100.png");
				
				facebook.dialog(this, "feed", params, new Facebook.DialogListener() {
					
					@Override
					public void onCancel() {
					}
					
					@Override
					public void onComplete(Bundle values) {
					}
					
					@Override
					public void onError(DialogError e) {
					}
					
					@Override
					public void onFacebookError(FacebookError e) {
					}
				});
			}
			
		} catch(ActivityNotFoundException e) {
			Toast.makeText(this, "Not found Facebook App.", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 3 is the store opened by the deck-full button, and its result is ignored.
		if (requestCode == 3) {
			return;
		}
		
		// Any other successful result opens the tweet composer with the stored token, and a
		// failure shows a toast.
		if (resultCode == RESULT_OK) {
			int score = BSGameValues.bsGameValues.score;
			String _comment = "I just scored " + score + " in BigBang SHAKE Android Game.";
			
			String _token = PreferenceManager.preferenceManager.getTwitterToken();
			String _tokenSecret = PreferenceManager.preferenceManager.getTwitterSecret();
			
			TwitterWrite twrite = new TwitterWrite(this, _token, _tokenSecret, _comment);
			twrite.show();			
		} else {
			Toast.makeText(this, "fail to Auth.", Toast.LENGTH_SHORT).show();
		}
	}	
	
	protected void TwitterTapped()
	{
		String _token = PreferenceManager.preferenceManager.getTwitterToken();
		String _tokenSecret = PreferenceManager.preferenceManager.getTwitterSecret();
		
		// An empty token or secret opens the Twitter login dialog instead of the composer.
		if (_token.equals("") || _tokenSecret.equals("")) {
			TwitterActivity twitterDialog = new TwitterActivity(this);
			twitterDialog.show();
		} else {
			int score = BSGameValues.bsGameValues.score;
			String _comment = "I just scored " + score + " in BigBang SHAKE Android Game. #SHAKE http://short.example/game";
			
			TwitterWrite twrite = new TwitterWrite(this, _token, _tokenSecret, _comment);
			twrite.show();
		}
		
	}
	
	/**
	 * Opens the composer straight away with whatever token and secret are stored, without checking
	 * them.
	 */
	public void TwitterDialog()
	{
		String _token = PreferenceManager.preferenceManager.getTwitterToken();
		String _tokenSecret = PreferenceManager.preferenceManager.getTwitterSecret();
		
		int score = BSGameValues.bsGameValues.score;
		String _comment = "I just scored " + score + " in BigBang SHAKE Android Game. #SHAKE http://short.example/game";
		TwitterWrite twrite = new TwitterWrite(this, _token, _tokenSecret, _comment);
		twrite.show();
	}
					
	///////////// Animation ///////////// 
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Animation mBonusCardAni = new Animation(GameResultActivity.this);
			
			mBigBonusCard.setVisibility(View.VISIBLE);
			mBonusCardAni.setScale(0.0f, 1.0f, 1.0f, 1.0f);
			mBonusCardAni.setInterpolator(Animation.Accelelator.EaseOut);
			mBonusCardAni.setDuration((long) (Math.sin(frame++ * Math.PI / 4.0) * 300.0 + 300.0));
			
			mBonusCardAni.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
			
				@Override
				public void onAnimationStart(android.view.animation.Animation animation) {
				}
			
				@Override
				public void onAnimationRepeat(android.view.animation.Animation animation) {
				}
			
				@Override
				public void onAnimationEnd(android.view.animation.Animation animation) {
					Animation ani = new Animation(GameResultActivity.this);
					mBigBonusCard = (iMageButton)findViewById(R.id.gameresult_img_bigBonusCard);
					
					//카드 앞면 이미지 설정
						if (frame == 3) {
							try {
								mBonusCardJSONObj = mBonusCardJSONObjArray.getJSONObject(0);
								if (mBonusCardJSONObj != null) {
									mDownloadUtils.setNetImage(mBonusCardJSONObjArray.getJSONObject(0).getString("big_image"), mBigBonusCard);
								} else {
									downLoadFlag = true;
								}
							} catch (NullPointerException e1) {
								downLoadFlag = true;
							} catch (JSONException e) {
								// A malformed card array disables the slots, shows the
								// no-connection dialog and blocks further taps.
								mBonusCard1.setEnabled(false);
								mBonusCard2.setEnabled(false);
								mBonusCard3.setEnabled(false);
								PLog.d(TAG, "didNotReceive set crad Json Error");
								
								NotConnectAlertDialog();
								PLog.d(TAG, "didNotReceive set crad Json Error");
								isConnectedFlag = false;
							} catch (Exception e2) {
								
							}
						
							downLoadFlag = false;
						}
					  
					  ani.setScale(1.0f, 0.0f, 1.0f, 1.0f);
					  // The second half runs the reverse scale arguments of the first half and
					  // advances frame again.
					  ani.setDuration((long) (Math.sin(frame++ * Math.PI / 4.0) * 300.0 + 300.0));
					  ani.setInterpolator(Animation.Accelelator.EaseOut);
					  ani.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(android.view.animation.Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(android.view.animation.Animation animation) {
						}
					
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
							// After the fourth half frame is 4, so no more messages are sent and
							// the flip stops.
							if (frame < 4) {
								handler.sendEmptyMessage(1);
								}
						}
					});
					  ani.start(mBigBonusCard);
			}
		});
		
		mBonusCardAni.start(mBigBonusCard);
		}
	};
	
	
	Handler didReceiveResponse = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				String tag = msg.getData().getString("tag");
				
				// Replies are routed by the "tag" that the sender stored in the message data.
				// Anything other than "GetCardAction" is treated as a ranking reply.
				if ("GetCardAction".equals(tag)) {
					mCardProgressLoadingLayout.setVisibility(View.GONE);
					JSONObject json;
					try {
						json = new JSONObject(msg.getData().get("RESULT").toString());
						// An "OK" code stores the drawn cards for the flip. "NOTENOUGHDECK" swaps
						// the slots for the deck-full button, and any other code changes nothing.
						if (json.getString("code").equals("OK") == true) { //요기 카드 받음
							mBonusCardJSONObjArray = json.getJSONArray("value");	
							
						} else if (json.getString("code").equals("NOTENOUGHDECK") == true) {
							mfullDeck.setVisibility(View.VISIBLE);
							mBonusCard1.setVisibility(View.GONE);
							mBonusCard2.setVisibility(View.GONE);
							mBonusCard3.setVisibility(View.GONE);
							PLog.d(TAG, "NO DECK");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						PLog.d(TAG, "JSONException : "+ e);
					}
				} else {
					try {
						JSONObject json = new JSONObject(msg.getData().get("RESULT").toString());
						
						if (json.getString("code").equals("OK") == true) {
							// After a successful update the button shows its done image and is
							// disabled. The dialog appears only for a manual update and only the
							// first time.
							miMgbtnRankingUpdate.setImageResource(R.drawable.gameresult_btn_update_s);
							miMgbtnRankingUpdate.setEnabled(false);
							if(AutoUpdateFlag == false){							
								if(mRankingUpdateDialogFlag == true){		
								showRankingUpdateAlertDialog();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};	
			
	Handler didNotReceiveResponse = new Handler() {
			
		@Override
		public void handleMessage(Message msg) {

			// Both failure cases hide the loader and disable the slots. Only a failed card request
			// also clears isConnectedFlag.
			mCardProgressLoadingLayout.setVisibility(View.GONE);	
			
			String tag = msg.getData().getString("tag");
			
			if ("GetCardAction".equals(tag)) {
				mBonusCard1.setEnabled(false);
				mBonusCard2.setEnabled(false);
				mBonusCard3.setEnabled(false);
				PLog.d(TAG, "didNotReceive set cradx");
				isConnectedFlag = false;
				NotConnectAlertDialog();
			} else {					
				mBonusCard1.setEnabled(false);
				mBonusCard2.setEnabled(false);
				mBonusCard3.setEnabled(false);
				PLog.d(TAG, "didNotReceive set cradx");
				NotConnectAlertDialog();
			}
		}
	};
	
	// Button Listener
	View.OnClickListener buttonTouchListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Logs an analytics event and opens the store with request code 3, which
			// onActivityResult ignores.
			case R.id.gameresult_iMgbtn_deckfull:
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("View", "GameResult");
				params.put("Click", "BtnDeckfull");
				FlurryAgent.onEvent("GameResult#BtnDeckfull", params);
				Intent intent = new Intent(GameResultActivity.this, StoreManager.class);
				intent.putExtra("package_id", "com.lordevik.shake.bbshake.deckpkg1");
				intent.putExtra("package_name", "Girls' Generation Deck + 20");
				startActivityForResult(intent, 3);
				break;
			}
			case R.id.gameresult_img_bonuscard1:
				btnCardTapped(1);
				break;
			case R.id.gameresult_img_bonuscard2:
				btnCardTapped(2);
				break;
			case R.id.gameresult_img_bonuscard3:
				btnCardTapped(3);
				break;
			case R.id.gameresult_img_bigBonusCard:
				// The big card is hidden on its first tap. A second tap does nothing until the
				// flip makes it visible again.
				if (mBigBonusCard.getVisibility() != View.INVISIBLE) {
					mBigBonusCard.setVisibility(View.GONE);
				
					try {
						if (mBonusCardJSONObj == null) {
							downLoadFlag = true;
						} else {
							// The drawn card (entry 0) goes to the tapped slot, and entries 1 and
							// 2 fill the others. For slot 2 the order is 0 to slot 2, 1 to slot 1
							// and 2 to slot 3. A frame animation then plays over the chosen slot.
							if (bSelCardChecked_1 == true) {
								mDownloadUtils.setNetImage(mBonusCardJSONObjArray.getJSONObject(0).getString("image"), mBonusCard1);
								mDownloadUtils.setNetImage(mBonusCardJSONObjArray.getJSONObject(1).getString("image"), mBonusCard2);
								mDownloadUtils.setNetImage(mBonusCardJSONObjArray.getJSONObject(2).getString("image"), mBonusCard3);		
								AnimationView mAnimCardFrame = new AnimationView();
								mAnimCardFrame.setFrameAnimation("GameResult", GameResultActivity.this, mBonusAniCard1, "", 100);
								mAnimCardFrame.startFrameAnimation();
							} else if (bSelCardChecked_2 == true) {
								mDownloadUtils.setNetImage(mBonusCardJSONObjArray.getJSONObject(0).getString("image"), mBonusCard2);
								mDownloadUtils.setNetImage(mBonusCardJSONObjArray.getJSONObject(1).getString("image"), mBonusCard1);
								mDownloadUtils.setNetImage(mBonusCardJSONObjArray.getJSONObject(2).getString("image"), mBonusCard3);
								AnimationView mAnimCardFrame = new AnimationView();
								mAnimCardFrame.setFrameAnimation("GameResult", GameResultActivity.this, mBonusAniCard2, "", 100);
								mAnimCardFrame.startFrameAnimation();
							} else if(bSelCardChecked_3 == true) {
								mDownloadUtils.setNetImage(mBonusCardJSONObjArray.getJSONObject(0).getString("image"), mBonusCard3);
								mDownloadUtils.setNetImage(mBonusCardJSONObjArray.getJSONObject(1).getString("image"), mBonusCard2);
								mDownloadUtils.setNetImage(mBonusCardJSONObjArray.getJSONObject(2).getString("image"), mBonusCard1);
								AnimationView mAnimCardFrame = new AnimationView();
								mAnimCardFrame.setFrameAnimation("GameResult", GameResultActivity.this, mBonusAniCard3, "", 100);
								mAnimCardFrame.startFrameAnimation();
							}	
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}		
	};
	
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.gameresult_iMgbtn_retry:
				{
					// Setting the field to null stops the music loop, because BGM and the handler
					// both check it before playing or requeueing.
					mHandlerTimer = null;
					BSGameSound.bsGameSound.mplayGameBGM.pause();
					BSGameSound.bsGameSound.mplayGameBGM.seekTo(0);
					
					try {
						DownloadUtils mDu = new DownloadUtils(GameResultActivity.this);
						// Opens and closes the note file at notePath. Any exception here, or in
						// the steps after it, finishes the screen without retrying.
						DataInputStream di = new DataInputStream(mDu.LoadData(BSGameOption.bsGameOption.notePath));
						di.close();
						// Resets the play statistics and drops the inserted card before the
						// loading screen is reopened.
						values.init();
						
						if (options.mCardInfo != null) {
							options.mCardInfo = null;
						}	
						
						PLog.d(TAG,"초기화");
						Intent mIntent = new Intent(GameResultActivity.this, LoadingActivity.class);
						mIntent.putExtra("ResultActivity", "Retry");
						// The Retry extra tells LoadingActivity where the request came from, and
						// CLEAR_TOP reuses an existing LoadingActivity in the task.
						mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mIntent);
						GameResultActivity.this.finish();
					} catch (Exception e) {
						finish();
					}
					break;
				}
				case R.id.gameresult_iMgbtn_update:
					rankUpdateTapped();
					break;
				case R.id.gameresult_iMgbtn_playlist:
					// PlayList status makes onDestroy release the game sound after the song list
					// is reloaded.
					BSGameOption.bsGameOption.status = BSGameOption.GameStatus.PlayList;
					SongMessager.getInstance().reloadSong();
					finish();
					break;
				case R.id.gameresult_iMgbtn_facebook:
					FacebookTapped();
					break;
				case R.id.gameresult_iMgbtn_twitter:
					TwitterTapped();
					break;
				case R.id.btnGameResultBack:
					// Disabled at once to stop a second tap while the activity is finishing.
					// onResume re-enables it if the screen comes back.
					miMgBack.setEnabled(false);
					BSGameOption.bsGameOption.status = BSGameOption.GameStatus.Destroy;
					SongMessager.getInstance().reloadSong();
					finish();
					break;
			}
		}
	};

}

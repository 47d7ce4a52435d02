/*
 * Shows a ranking list fetched from a server, split into tap and shake rankings, with an overlay
 * menu for picking the sort (today, month or all). onCreateView builds the views, reads the game
 * mode and starts a RankReceive thread for the current sort. That thread posts the request through
 * MultipartPostHelper, which is given both handlers. didReceiveResponse parses the reply into one
 * full array and two per-style arrays, then sets the adapter, which reads whichever array
 * isShakeMode selects. Choosing a different sort clears all three arrays and fetches again, while
 * changeTab only switches which array is shown.
 */
package com.lordevik.shake.bbshake.rank;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.utils.AnimationView;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.DownloadUtils;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PreferenceManager;
import com.lordevik.shake.utils.iMageButton;
import com.lordevik.shake.utils.iMageView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ranklist extends BaseFragment {

	/**
	 * Slide-in row animation, reapplied to the list after each sort or tab change so the rows
	 * animate again on the next layout.
	 */
	private LayoutAnimationController controller;
	private DownloadUtils mDataUtils;
	private AnimationView mSettingFrame;
	private AnimationView _settingFrame;
	private RelativeLayout layout;
	private Button btnRMenuLayout;
	private iMageButton btnSetting;
	private ImageView btnToday,btnMonth,btnTotal;
	private ImageView imgEffectToday, imgEffectMonth, imgEffectTotal;
	/**
	 * 1 means tap mode and any other value means shake mode; isShakeMode always mirrors it.
	 */
	private int _iGameMode;
	/**
	 * Drawable id resolved for each row in getView; this shared field is overwritten by every row
	 * drawn.
	 */
	private int iGetID;
	
	/**
	 * Menu overlay inflated once with no parent; it is attached to layout only while the menu is
	 * open, so getParent() tells whether it is showing.
	 */
	private FrameLayout layoutMenu;
	protected RankListAdapter mRankListAdapter;
	protected ListView tblRankList;
	/**
	 * Full parsed reply for the current sort; null means no data yet, and the adapter then reports
	 * zero rows.
	 */
	private JSONArray tblRankListSource;
	
	/**
	 * Filled together with tblShakeListSource by didReceiveResponse from the same reply.
	 */
	private JSONArray tblTapListSource;
	private JSONArray tblShakeListSource;
	
	private boolean isShakeMode = false;
	/**
	 * Sort keys sent to the server and used as the reply tag; strSet is only ever assigned one of
	 * these exact instances, so the click handler can compare them by reference.
	 */
	private String[] strSort = {"TODAY", "MONTH", "ALL"};
	private String strSet;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mSettingFrame = new AnimationView();

		View view = inflater.inflate(R.layout.ranklist, container, false);
		layoutMenu = (FrameLayout) inflater.inflate(R.layout.ranklist_setting,
				null, false);

		strSet = strSort[0];

		mDataUtils = new DownloadUtils(getActivity());
		mRankListAdapter = new RankListAdapter(getActivity());

		tblRankList = (ListView) view.findViewById(R.id.tblRankList);

		layout = (RelativeLayout) view.findViewById(R.id.shake_ranklist_layout); 
		btnSetting = (iMageButton) view.findViewById(R.id.shake_ranklist_btn_setting);
		btnSetting.setOnClickListener(_ranklistSetting);
		
		btnRMenuLayout = (Button) layoutMenu.findViewById(R.id.shake_ranklist_btn_bgsetting);
		btnRMenuLayout.setOnClickListener(_ranklistSetting);
		
		btnToday = (ImageView) layoutMenu.findViewById(R.id.shake_ranklist_btn_today);
		btnToday.setOnClickListener(_ranklistSetting);
		
		btnMonth = (ImageView) layoutMenu.findViewById(R.id.shake_ranklist_btn_month);
		btnMonth.setOnClickListener(_ranklistSetting);
		
		btnTotal = (ImageView) layoutMenu.findViewById(R.id.shake_ranklist_btn_total);
		btnTotal.setOnClickListener(_ranklistSetting);
		
		imgEffectToday = (ImageView) layoutMenu.findViewById(R.id.shake_ranklist_img_bgtoday);
		imgEffectMonth = (ImageView) layoutMenu.findViewById(R.id.shake_ranklist_img_bgmonth);
		imgEffectTotal = (ImageView) layoutMenu.findViewById(R.id.shake_ranklist_img_bgtotal);
		
		_iGameMode = PreferenceManager.preferenceManager.getGameModePreference();
		if (_iGameMode == 1) {
			isShakeMode = false;
		}
		else {
			isShakeMode = true;
		}
		
		// Each row slides in from one full width to its left over 300 ms, and the 0.5 delay starts
		// each row 150 ms (0.5 × 300) after the one before.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(300);
		set.addAnimation(animation);

		controller = new LayoutAnimationController(set, 0.5f);
		
		tblRankList.setLayoutAnimation(controller);
		
		// The request runs off the UI thread; its result comes back through didReceiveResponse or
		// didNotReceiveResponse.
		new RankReceive(strSet).start();
		
		return view;
	}
	
	/**
	 * Only switches which split array the adapter reads, with no new request, because both splits
	 * come from the same reply.
	 */
	public void changeTab(int mode) {
		// mode 1 is tap, 2 is shake
		_iGameMode = mode;
		
		if (_iGameMode == 1) {
			isShakeMode = false;
		}
		else {
			isShakeMode = true;
		}
		
		// Guards against a call before onCreateView has created the adapter and list.
		if (mRankListAdapter != null) {
			mRankListAdapter.notifyDataSetChanged();
		}

		if (tblRankList != null) {
			tblRankList.setLayoutAnimation(controller);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * One listener serves the setting button, the overlay background and the three sort buttons,
	 * dispatching by view id.
	 */
	private View.OnClickListener _ranklistSetting = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shake_ranklist_btn_setting:
				// A tap while the menu is already open leaves it as it is.
				if (layoutMenu.getParent() != null) break;
				layoutMenu.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				// Inserting at btnSetting's index pushes the button above the overlay in drawing
				// order, so it stays visible over the menu.
				layout.addView(layoutMenu, layout.indexOfChild(btnSetting));
				
				// Clears every highlight, then runs the frame animation only on the highlight of
				// the current sort.
				imgEffectToday.setBackgroundDrawable(null);
				imgEffectMonth.setBackgroundDrawable(null);
				imgEffectTotal.setBackgroundDrawable(null);
				
				if (strSet.equals("TODAY")) {
					mSettingFrame.setFrameAnimation("Ranklist", Super, imgEffectToday, strSet, 150);
				} else if (strSet.equals("MONTH")) {
					mSettingFrame.setFrameAnimation("Ranklist", Super, imgEffectMonth, strSet, 150);
				} else if (strSet.equals("ALL")) {
					mSettingFrame.setFrameAnimation("Ranklist", Super, imgEffectTotal, strSet, 150);
				}
				mSettingFrame.startFrameAnimation();

				break;
			// Tapping the overlay background closes the menu and stops its highlight animation.
			case R.id.shake_ranklist_btn_bgsetting:
				mSettingFrame.stopFrameAnimation();
				imgEffectToday.setBackgroundDrawable(null);
				imgEffectMonth.setBackgroundDrawable(null);
				imgEffectTotal.setBackgroundDrawable(null);
				
				layout.removeView(layoutMenu);
				break;
			case R.id.shake_ranklist_btn_today:

				// Picking the sort already shown only closes the menu; a new sort empties the list
				// at once (getCount returns 0) until its reply arrives.
				if (strSet != strSort[0]) {
					tblRankListSource = null;
					tblTapListSource = null;
					tblShakeListSource = null;
					strSet = strSort[0];
					new RankReceive(strSet).start();
					
					btnSetting.setImageResource(R.drawable.rank_btn_today);
				}

				layout.removeView(layoutMenu);
				// Rearms the row animation so the rows slide in again.
				tblRankList.setLayoutAnimation(controller);
				
				break;
			case R.id.shake_ranklist_btn_month:

				if (strSet != strSort[1]) {
					tblRankListSource = null;
					tblTapListSource = null;
					tblShakeListSource = null;
					strSet = strSort[1];
					new RankReceive(strSet).start();
					
					btnSetting.setImageResource(R.drawable.rank_btn_month);
				}

				layout.removeView(layoutMenu);
				tblRankList.setLayoutAnimation(controller);
				
				break;
			case R.id.shake_ranklist_btn_total:

				if (strSet != strSort[2]) {
					tblRankListSource = null;
					tblTapListSource = null;
					tblShakeListSource = null;
					strSet = strSort[2];
					new RankReceive(strSet).start();
					
					btnSetting.setImageResource(R.drawable.rank_btn_total);
				}

				layout.removeView(layoutMenu);
				tblRankList.setLayoutAnimation(controller);
				
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Runs once per reply; the tag check drops replies from earlier sort choices, since every
	 * selection starts its own thread.
	 */
	private Handler didReceiveResponse = new Handler() {
		public void handleMessage(Message msg) {
			// A reply for a sort that is no longer selected is dropped.
			if (!strSet.equals(msg.getData().getString("tag"))) return;
			try {
				// If the reply cannot be parsed, the three arrays keep their previous values, and
				// the adapter is still set below.
				tblRankListSource = new JSONArray(msg.getData().get("RESULT").toString());
				tblTapListSource = new JSONArray();
				tblShakeListSource = new JSONArray();
				
				// Entries whose playnote_style is "TAB" go to the tap list and every other style
				// goes to the shake list; an entry that is not an object or lacks the key is
				// skipped.
				for (int i = 0; i < tblRankListSource.length(); i++) {
					try {
						JSONObject obj = tblRankListSource.getJSONObject(i);
						if (obj.getString("playnote_style").equals("TAB")) {
							tblTapListSource.put(obj);
						} else {
							tblShakeListSource.put(obj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Setting the adapter again reloads the list from the new arrays and plays the layout
			// animation.
			tblRankList.setAdapter(mRankListAdapter);
		}
	};

	/**
	 * Any failed request shows the not-connected dialog, whatever sort it was for.
	 */
	private Handler didNotReceiveResponse = new Handler() {
		public void handleMessage(Message msg) {
			Super.NotConnectAlertDialog();
		}
	};
	
	private class RankListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context mContext;

		public RankListAdapter(Context mContext) {
			this.mContext = mContext;

			this.inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Checks only the full array because the handler assigns the two split arrays at the
			// same moment.
			if (tblRankListSource != null) {
				return (isShakeMode == false) ? tblTapListSource.length() : tblShakeListSource.length();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			if (tblRankListSource != null) {
				// return JSONObject
				try {
					return (isShakeMode == false) ? tblTapListSource.get(position) : tblShakeListSource.get(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids and share a single view type.
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		/**
		 * Caches the cell's child views in the cell's tag so recycled cells skip the findViewById
		 * lookups.
		 */
		public class ViewHolder {
			TextView txtTitle, txtNickname, txtCardname, txtScore;
			iMageView imgCover, imgRank, imgNation, imgDifficulty;
	        ImageView imgSpeed, imgMirror, imgHidden,mImgCard;
	    }

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder = null;
			
			// Inflates and caches only for a new cell; a recycled cell reuses the holder stored in
			// its tag.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.ranklist_cell, parent, false);
				
				mViewHolder.txtTitle = (TextView) convertView.findViewById(R.id.shake_ranklist_txt_title);
				mViewHolder.txtNickname = (TextView) convertView.findViewById(R.id.shake_ranklist_txt_nickname);
				mViewHolder.imgCover = (iMageView) convertView.findViewById(R.id.shake_ranklist_img_cover);
				mViewHolder.imgRank = (iMageView) convertView.findViewById(R.id.shake_ranklist_img_rank);
				mViewHolder.imgNation = (iMageView) convertView.findViewById(R.id.shake_ranklist_img_nation);
				mViewHolder.imgDifficulty = (iMageView) convertView.findViewById(R.id.shake_ranklist_img_difficulty);
				mViewHolder.txtCardname = (TextView) convertView.findViewById(R.id.shake_ranklist_txt_cardname);
				mViewHolder.imgSpeed = (ImageView)convertView.findViewById(R.id.shake_ranklist_img_speed);
				mViewHolder.imgMirror = (ImageView)convertView.findViewById(R.id.shake_ranklist_img_mirror);
				mViewHolder.imgHidden = (ImageView)convertView.findViewById(R.id.shake_ranklist_img_hidden);
				mViewHolder.txtScore = (TextView) convertView.findViewById(R.id.shake_ranklist_txt_score);
				mViewHolder.mImgCard = (ImageView) convertView.findViewById(R.id.shake_ranklist_img_card);
				
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder)convertView.getTag();
			}	
			
			
			// Set Views
			JSONObject obj;
			try {
				obj = (isShakeMode == false) ? tblTapListSource.getJSONObject(position) : tblShakeListSource.getJSONObject(position);
				
				mViewHolder.txtTitle.setText(obj.getString("title"));
				mViewHolder.txtNickname.setText(obj.getString("nick"));
				
				mDataUtils.setNetImage(obj.getString("cover"), mViewHolder.imgCover);
				
				// The rank badge name is built from rotate_count plus one, for example
				// rotate_count 0 gives "rank_1"; getIdentifier returns 0 when no such drawable
				// exists.
				String strRank = String.format("rank_%d", obj.getInt("rotate_count") + 1);
				iGetID = getResources().getIdentifier(strRank, "drawable", "com.lordevik.shake.bbshake");
				mViewHolder.imgRank.setImageResource(iGetID);
				mDataUtils.setNetImage(obj.getString("user_nation_URL"), mViewHolder.imgNation);
				
				// Any difficulty other than Easy, Normal or Hard shows the extreme image.
				if (obj.getString("difficulty").equals("Easy")) {
					mViewHolder.imgDifficulty.setImageResource(R.drawable.playlist_btn_easy);
                }
				else if (obj.getString("difficulty").equals("Normal")) {
					mViewHolder.imgDifficulty.setImageResource(R.drawable.playlist_btn_normal);
                }
				else if (obj.getString("difficulty").equals("Hard")) {
					mViewHolder.imgDifficulty.setImageResource(R.drawable.playlist_btn_hard);
                }
				else {
					mViewHolder.imgDifficulty.setImageResource(R.drawable.playlist_btn_extreme);
                }
				
				mViewHolder.txtCardname.setText(obj.getString("card_name"));
				
				if(obj.getString("card_name").equals(" ")){          //카드명이 없다고 판단할 경우 카드이미지 숨김.
					mViewHolder.mImgCard.setVisibility(View.INVISIBLE);
				}else{
					mViewHolder.mImgCard.setVisibility(View.VISIBLE);
				}
				
				// playmode is pipe-separated, for example "2|1|0"; the pipe is escaped because
				// split takes a regular expression.
				String[] arrPlayMode = obj.getString("playmode").split("\\|");
				
				// Speed codes 1 to 4 map to the x1, x2, x4 and x8 images, so "2" shows x2; any
				// other code sets no image here.
				if (arrPlayMode[0].equals("1"))
                   mViewHolder.imgSpeed.setImageResource(R.drawable.gameresult_img_x1);
				else if (arrPlayMode[0].equals("2"))
                   mViewHolder.imgSpeed.setImageResource(R.drawable.gameresult_img_x2);
				else if (arrPlayMode[0].equals("3"))
                   mViewHolder.imgSpeed.setImageResource(R.drawable.gameresult_img_x4);
                else if (arrPlayMode[0].equals("4"))
                   mViewHolder.imgSpeed.setImageResource(R.drawable.gameresult_img_x8);
				
				// A second field of "1" gives imgMirror the plain hidden image, and any other
				// value gives the "_s" variant.
				if (arrPlayMode[1].equals("1"))
                    mViewHolder.imgMirror.setImageResource(R.drawable.gameresult_img_hidden);
                else
                    mViewHolder.imgMirror.setImageResource(R.drawable.gameresult_img_hidden_s);
				
				// A third field of "2" gives imgHidden the plain mirror image, and any other value
				// gives the "_s" variant.
				if (arrPlayMode[2].equals("2"))
                    mViewHolder.imgHidden.setImageResource(R.drawable.gameresult_img_mirror);
                else
                    mViewHolder.imgHidden.setImageResource(R.drawable.gameresult_img_mirror_s);
				
				// The score string is shown with thousands separators.
				String mStrHighScore = setTextComma(obj.getString("score"));
				mViewHolder.txtScore.setText(mStrHighScore);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	
		/**
		 * Walks the string from its last character leftwards, prepending each one and adding a
		 * comma after every third unless the start has been reached; "1234567" becomes
		 * "1,234,567", "123" stays "123", and an empty string returns empty.
		 */
		public String setTextComma(String arg){
	    	int j=0;
	    	String rtnValue = new String();
	    	
	    	for (int i=arg.length()-1; i>=0; i--) {
	    		j++;
	    		rtnValue = arg.charAt(i)+rtnValue;
	    	    if (i>0&&j==3) {
	    	        rtnValue = new StringBuilder(",").append(rtnValue).toString();
	    	        j=0;
	    	    }
	    	}
	    	return rtnValue;
	    }
	} // endOfClass RankListAdapter

	/**
	 * Each sort selection starts a new thread, so replies may overlap, and the tag check in
	 * didReceiveResponse keeps only the current sort's reply.
	 */
	private class RankReceive extends Thread {
		private String _sort;
		
		public RankReceive(String sort) {
			_sort = sort;
		}

		public void run() {
			MultipartPostHelper post = new MultipartPostHelper();
			
			post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
			// The tag carries the sort so that didReceiveResponse can match the reply against
			// strSet.
			post.tag = _sort;
			
			ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
			// Request fields: a fixed mscode plus the chosen sort key.
			dict.add(new BasicNameValuePair("mscode", "BBN"));
			dict.add(new BasicNameValuePair("sort", _sort));
			
			post.send("msaccountdaterank.do", dict);

		}
	
	}
}

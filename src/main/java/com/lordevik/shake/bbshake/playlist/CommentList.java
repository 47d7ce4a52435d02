/*
 * Shows a track's comments in a dialog and lets the user page through them, switch the query
 * language and post a new comment. Each page is requested by a GetComment task, and its server
 * reply reaches didCommentReceiveResponse, which appends it to _tblEntireCmtListSource, the array
 * the adapter reads. Pull-to-refresh, the language button and a successful post all start the list
 * over in the same way: the start number goes back to 0, a fresh array is made, and _iCmtLoad is
 * raised so that late replies for the old list are ignored. Posting runs on a SendComment thread,
 * and both kinds of request name didNotReceiveResponse as their failure handler.
 */
package com.lordevik.shake.bbshake.playlist;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.CustomDialog;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PullToRefreshBase;
import com.lordevik.shake.utils.iMageButton;
import com.lordevik.shake.utils.iTableView2;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentList extends Dialog {
	
	private CommentAdapter _commentAdapter;
	private iTableView2 _tblCmtList;
	private LinearLayout _layoutCmtfooter;
	private LinearLayout _layoutCmtWrite;
	private RelativeLayout _mainComment;
	private iMageButton _btnLanguage;
	private iMageButton _btnWrite;
	private iMageButton _btnExit;
	private iMageButton _btnMore;
	private iMageButton _btnSend;
	private Button _btnCmtBgWrite;
	private EditText _edtComment;
	private CustomDialog _errorAlert;
	
	/**
	 * Backs the adapter. Pages are appended in arrival order, and when the list starts over the
	 * array is replaced with a new one rather than cleared.
	 */
	private JSONArray _tblEntireCmtListSource;
	
	/**
	 * False means loads query "ko" and true means they query "en"; every load reads this flag to
	 * pick the language.
	 */
	private boolean _bLangChecked;
	
	private InputMethodManager _inputMethodManager;
	
	/**
	 * Offset sent as start_no. More adds 20 to it, so after two taps the third request asks from
	 * 40, and every reset puts it back to 0.
	 */
	private int _iCmtStartNum;
	
	/**
	 * Counts the times the array above was replaced. A page asked for before the last replacement
	 * is dropped when it arrives.
	 */
	private int _iCmtLoad;
	private String _strTrackUId;
	
	private PlayList _playList;
	
	/**
	 * The More footer and the write overlay are inflated unattached, so each one only shows once
	 * it is added to the list or to the main layout. The first load asks for "ko", which matches
	 * _bLangChecked starting false, while _iCmtLoad is still at its default of 0.
	 */
	public CommentList(PlayList playList, String strTrackUId) {
		super(playList.getActivity());
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.shake_playlist_comment);
		
		this._playList = playList;
		this._tblEntireCmtListSource = new JSONArray();
		
		this._strTrackUId = strTrackUId;
		this._bLangChecked = false;
		this._iCmtStartNum = 0;
		
		_inputMethodManager = (InputMethodManager)playList.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        _mainComment = (RelativeLayout)findViewById(R.id.shake_comment_layout_box);
        
		LayoutInflater inflater = (LayoutInflater)playList.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_layoutCmtfooter = (LinearLayout)inflater.inflate(R.layout.shake_playlist_comment_footer, null, false);
		
        _layoutCmtWrite = (LinearLayout)inflater.inflate(R.layout.shake_playlist_comment_write, null, false);
        
		_btnLanguage = (iMageButton)findViewById(R.id.btnImgCmtLang);
		_btnLanguage.setOnClickListener(_btnListener);
		
		_btnWrite = (iMageButton)findViewById(R.id.btnImgCmtWrite);
		_btnWrite.setOnClickListener(_btnListener);
		
		_btnExit = (iMageButton)findViewById(R.id.btnImgCmtExit);
		_btnExit.setOnClickListener(_btnListener);
		
		_btnSend = (iMageButton)_layoutCmtWrite.findViewById(R.id.shake_playlist_commeent_write_btn_send);
		_btnSend.setOnClickListener(_btnListener);
		
		_btnCmtBgWrite = (Button)_layoutCmtWrite.findViewById(R.id.shake_playlist_comment_write_btn_bgcomment);
		_btnCmtBgWrite.setOnClickListener(_btnListener);
		
		_edtComment = (EditText)_layoutCmtWrite.findViewById(R.id.shake_playlist_comment_write_edit_comment);
		
		_btnMore = (iMageButton)_layoutCmtfooter.findViewById(R.id.shake_playlist_comment_btn_more);
		_btnMore.setOnClickListener(_btnListener);
		
		_commentAdapter = new CommentAdapter(playList.getActivity());
		
		_tblCmtList = (iTableView2)findViewById(R.id.tblCommentList);
		_tblCmtList.getRefreshableView().setAdapter(_commentAdapter);
		_tblCmtList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A pull reload keeps the current language rather than going back to "ko".
				_iCmtStartNum = 0;
				_tblEntireCmtListSource = new JSONArray();
				_iCmtLoad++;
				
				if (_bLangChecked)
					new GetComment("en").execute();
				else
					new GetComment("ko").execute();
			}
		});
		
		_errorAlert = new CustomDialog(playList.getActivity(), 1, "Error", null);
		
		new GetComment("ko").execute();
	}

	View.OnClickListener _btnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				// Flips the language and starts the list over in the new one; the button image is
				// swapped to match the language now in use.
				case R.id.btnImgCmtLang:
				{
					_iCmtStartNum = 0;
					_tblEntireCmtListSource = new JSONArray();
					_iCmtLoad++;
					
					if (_bLangChecked) {
						_bLangChecked = false;
						_btnLanguage.setImageResource(R.drawable.comment_btn);
						new GetComment("ko").execute();
					}
					else {
						_bLangChecked = true;
						_btnLanguage.setImageResource(R.drawable.comment_btn_eng);
						new GetComment("en").execute();
					}
				}
				break;
				
				case R.id.btnImgCmtWrite:
				{
					// A tap while the write overlay is already shown leaves it as it is.
					if (_layoutCmtWrite.getParent() != null) break;
					// Inserting the overlay at the write button's index places it beneath that
					// button and every later child in drawing order while it fills the layout; the
					// keyboard is then asked to stay visible.
					_layoutCmtWrite.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
					_mainComment.addView(_layoutCmtWrite, _mainComment.indexOfChild(_btnWrite));
					
					_edtComment.setText("");
					
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				break;
				
				case R.id.btnImgCmtExit:
				{
					dismiss();
				}
				break;
				
				case R.id.shake_playlist_comment_btn_more:
				{
					// The next 20 are requested with the same _iCmtLoad, so this reply is appended
					// to the current list rather than dropped.
					_iCmtStartNum += 20;
					
					if (_bLangChecked)
						new GetComment("en").execute();
					else
						new GetComment("ko").execute();
				}
				break;
				
				case R.id.shake_playlist_commeent_write_btn_send:
				{
					// The thread reads _edtComment only when it runs. The overlay is removed right
					// after the thread starts, but the field keeps its text until the next Write
					// tap clears it.
					new SendComment().start();
					
					_mainComment.removeView(_layoutCmtWrite);
				}
				break;
				
				case R.id.shake_playlist_comment_write_btn_bgcomment:
				{
					// This button toggles the soft keyboard and closes the overlay without sending
					// anything.
					_inputMethodManager.toggleSoftInput(0,0);
					
					_mainComment.removeView(_layoutCmtWrite);
				}
				break;
				
				default:
					break;
			}
		}
	};
	
	private class CommentAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private JSONObject objJSON;
		
		public CommentAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ((_tblEntireCmtListSource != null) ? _tblEntireCmtListSource.length() : 0);
		}

		@Override
		public Object getItem(int position) {
			try {
				if (_tblEntireCmtListSource != null)
					return	_tblEntireCmtListSource.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled through a ViewHolder kept in the view's tag. If an object lacks nick,
		 * comment or date, the fields set before the failing one keep their new text, and on a
		 * recycled view the rest still show the earlier row's values.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.shake_playlist_comment_cell, parent, false);
				
				mViewHolder.txtNickname = (TextView)convertView.findViewById(R.id.txtNickname);
				mViewHolder.txtCmtContent = (TextView)convertView.findViewById(R.id.txtCmtContent);
				mViewHolder.txtCmtDate = (TextView)convertView.findViewById(R.id.txtCmtDate);
				
				convertView.setTag(mViewHolder);
			}
			else {
				mViewHolder = (ViewHolder)convertView.getTag();
			}
			
			try {
				objJSON = _tblEntireCmtListSource.getJSONObject(position);
				
				mViewHolder.txtNickname.setText(objJSON.getString("nick"));
				mViewHolder.txtCmtContent.setText(objJSON.getString("comment"));
				mViewHolder.txtCmtDate.setText(objJSON.getString("date") + " ");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
		public class ViewHolder {
			TextView txtNickname;
			TextView txtCmtContent;
			TextView txtCmtDate;
		}
	}
	
	/**
	 * Sends one page request. The reply is delivered to didCommentReceiveResponse and not returned
	 * from doInBackground, which always gives null.
	 */
	private class GetComment extends AsyncTask<Void, Void, String[]> {
		
		private String _language;
		// Taken when the task is made, on the UI thread, so a later More or reset cannot change them.
		private int _startNum = _iCmtStartNum;
		private int _load = _iCmtLoad;
		
		public GetComment(String language) {
			this._language = language;
		}
		
		@Override
		protected String[] doInBackground(Void... params) {
			MultipartPostHelper post = new MultipartPostHelper();
			ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
			
			post.ResponseHandler(didCommentReceiveResponse, didNotReceiveResponse);
			// The load counter is sent as the request's tag so the reply handler can compare it
			// with the current count.
			post.tag = String.valueOf(_load);
			
			dict.add(new BasicNameValuePair("trackuid", _strTrackUId));
			
			dict.add(new BasicNameValuePair("start_no", String.valueOf(_startNum)));
			
			dict.add(new BasicNameValuePair("query_language", _language));
			
			dict.add(new BasicNameValuePair("mscode", "BBN"));
			
			post.send("ms_comment_view.do", dict);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			// Shows the list again, since a successful post hides it, and ends any pull-to-refresh
			// spinner.
			_tblCmtList.setVisibility(View.VISIBLE);
			_tblCmtList.onRefreshComplete();
			cancel(true);
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Posts the text typed in _edtComment together with the current start number and the account
	 * from StaticInfo; the outcome goes to didCommentWriteReceiveResponse.
	 */
	private class SendComment extends Thread {
		
		@Override
		public void run() {
			MultipartPostHelper post = new MultipartPostHelper();
			ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
			
			post.ResponseHandler(didCommentWriteReceiveResponse, didNotReceiveResponse);
			
			String text = _edtComment.getText().toString();
			
			dict.add(new BasicNameValuePair("trackuid", _strTrackUId));
			
			dict.add(new BasicNameValuePair("start_no", String.valueOf(_iCmtStartNum)));
			
			dict.add(new BasicNameValuePair("text", text));
			
			dict.add(new BasicNameValuePair("mscode", "BBN"));
			
			dict.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
			
			post.send("ms_comment_write.do", dict);
		}
	}
	
	private Handler didCommentReceiveResponse = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// A page asked for before the list was last started over belongs to the old list.
			if (!String.valueOf(_iCmtLoad).equals(m.getData().getString("tag"))) return;
			try {
				JSONObject objJSON = new JSONObject(m.getData().get("RESULT").toString());
				
				// Replies whose code is not OK change nothing.
				if (objJSON.getString("code").equals("OK")) {
					JSONArray page = objJSON.getJSONArray("value");
					
					// The More footer is removed when an empty page arrives while it is attached,
					// and added when a page brings rows and none is attached. For example, with
					// the footer shown, an empty page after More removes it, and a later reset
					// whose first page has rows adds it back.
					if (_tblCmtList.getRefreshableView().getFooterViewsCount() == 1 && page.length() == 0)
						_tblCmtList.getRefreshableView().removeFooterView(_layoutCmtfooter);
					else if (page.length() > 0 && _tblCmtList.getRefreshableView().getFooterViewsCount() == 0)
						_tblCmtList.getRefreshableView().addFooterView(_layoutCmtfooter,null,true);
					
					for (int i = 0; i < page.length(); i++)
						_tblEntireCmtListSource.put(page.get(i));
					
					_commentAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * On OK the list starts over and stays hidden until the new first page's task finishes. EMPTY
	 * and TOOSHORT show the server's value text in the error dialog, and any other code does
	 * nothing.
	 */
	private Handler didCommentWriteReceiveResponse = new Handler() {
		@Override
		public void handleMessage(Message m) {
			try {
				JSONObject objJSON = new JSONObject(m.getData().get("RESULT").toString());
				
				if (objJSON.getString("code").equals("OK")) {
					_tblCmtList.setVisibility(View.INVISIBLE);
					
					_iCmtStartNum = 0;
					_tblEntireCmtListSource = new JSONArray();
					_iCmtLoad++;
					
					if (_bLangChecked)
						new GetComment("en").execute();
					else
						new GetComment("ko").execute();
				}
				else if (objJSON.getString("code").equals("EMPTY")) {
					_errorAlert.setTextDialogMessage(objJSON.getString("value"));
					_errorAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	// dialog background 투명
					CommentList.this._errorAlert.show();
				}
				else if (objJSON.getString("code").equals("TOOSHORT")) {
					_errorAlert.setTextDialogMessage(objJSON.getString("value"));
					_errorAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	// dialog background 투명
					CommentList.this._errorAlert.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Shared failure handler for page loads and posts; it passes control to the playlist's
	 * not-connected alert.
	 */
	private Handler didNotReceiveResponse = new Handler() {
		@Override
		public void handleMessage(Message m) {
			_playList.Super.NotConnectAlertDialog();
		}
	};
}

/*
 * Dialog that lets the player pick one card from their deck for the playlist. onCreateView starts
 * a background request for the deck. Its reply handler stores the card list, shows the count and
 * limit, and attaches the grid adapter. Tapping a cell copies that card into _selCard and redraws
 * the grid so the chosen card is darkened. The use-card button hands _selCard to the PlayList and
 * closes. The handler, the adapter and onClick share _arrayList and _selCard.
 */
package com.lordevik.shake.bbshake.cardlist;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.playlist.PlayList;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.CardInfo;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.iMageView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card picker of the playlist. Shows the player's deck; a tapped card is selected (darkened) and
 * the use-card button hands it to PlayList.useCard.
 */
public class PlayListDeck extends DialogFragment implements View.OnClickListener {

	private Context _context;
	private PlayList _playList;

	private TextView _exsitCard;
	private TextView _maxCard;
	private GridView _tblMyDeck;
	private MyDeckAdapter _tblMyDeckAdapter;

	private JSONArray _arrayList;
	// 선택한 카드
	private CardInfo _selCard;

	/**
	 * Leaves _context and _playList unset; the two-argument constructor is the one that supplies
	 * what onCreateView, onClick and the handlers use.
	 */
	public PlayListDeck() {
	}

	public PlayListDeck(Context context, PlayList playList) {
		_context = context;
		_playList = playList;
		// With a theme of 0, DialogFragment picks its default theme for the no-title style.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A transparent window background means only the layout's own drawing shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		View view = inflater.inflate(R.layout.playlist_mydeck, container, false);

		view.findViewById(R.id.shake_mydeck_btn_back).setOnClickListener(this);
		view.findViewById(R.id.shake_mydeck_btn_usecard).setOnClickListener(this);
		_exsitCard = (TextView) view.findViewById(R.id.shake_mydeck_txt_exsitnum);
		_maxCard = (TextView) view.findViewById(R.id.shake_mydeck_txt_decknum);
		_tblMyDeck = (GridView) view.findViewById(R.id.tblMyDeck);
		// The adapter is created here but attached only when the deck reply arrives, so the grid
		// stays empty until then.
		_tblMyDeckAdapter = new MyDeckAdapter(_context);

		// The request runs off the UI thread. Its result comes back through the two Handler
		// fields, which belong to the thread that built this fragment.
		new Thread() {
			@Override
			public void run() {
				// 내 덱 리스트 요청
				MultipartPostHelper post = new MultipartPostHelper();
				// didReceiveResponse acts only on a message whose tag is reloadMyDeck.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shake_mydeck_btn_back:
			dismiss();
			break;
		case R.id.shake_mydeck_btn_usecard:
			// With no card picked, a toast is shown and the dialog stays open.
			if (_selCard == null) {
				Toast.makeText(_context, _context.getString(R.string.must_selected_card), Toast.LENGTH_SHORT).show();
			} else {
				_playList.useCard(_selCard);
				dismiss();
			}
			break;
		}
	}

	private Handler didReceiveResponse = new Handler() {
		public void handleMessage(Message msg) {
			if (!"reloadMyDeck".equals(msg.getData().get("tag"))) return;
			try {
				JSONObject json = new JSONObject(msg.getData().get("RESULT").toString());
				// Any code other than "OK" leaves the grid empty and shows nothing.
				if (json.getString("code").equals("OK")) {
					_arrayList = json.getJSONArray("list");
					// The first number is the count of cards returned; max_card is shown as the
					// server's string.
					_exsitCard.setText("" + _arrayList.length());
					_maxCard.setText(json.getString("max_card"));
					// Attaching the adapter makes the grid ask getCount, which now reads the
					// filled _arrayList.
					_tblMyDeck.setAdapter(_tblMyDeckAdapter);
				}
			} catch (JSONException e) {
				// A malformed reply is only logged, and the dialog keeps its empty grid.
				e.printStackTrace();
			}
		}
	};

	private Handler didNotReceiveResponse = new Handler() {
		public void handleMessage(Message msg) {
			// Any failed request shows the connection alert of the PlayList's Super.
			_playList.Super.NotConnectAlertDialog();
		}
	};

	private class MyDeckAdapter extends BaseAdapter implements View.OnClickListener {

		private LayoutInflater _inflater;

		public MyDeckAdapter(Context context) {
			_inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The count is zero until the deck reply has set _arrayList.
			return _arrayList != null ? _arrayList.length() : 0;
		}

		public Object getItem(int position) {
			// Cells carry their card in the view tag, so the item lookups return placeholders.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			CardInfo cardInfo;

			// The cell keeps its CardInfo as the view tag, as in the deck screen.
			if (convertView == null) {
				cardInfo = new CardInfo(_context);
				convertView = _inflater.inflate(R.layout.card_sell, parent, false);
				cardInfo.setImageView((iMageView) convertView.findViewById(R.id.card_cell));
				// Only new cells get the listener; recycled cells keep the one set here.
				convertView.setOnClickListener(this);
				convertView.setTag(cardInfo);
			} else {
				cardInfo = (CardInfo) convertView.getTag();
			}

			try {
				// The reused CardInfo is refilled with this position's JSON, so the tag always
				// matches the card shown.
				cardInfo.setJSONObject(_arrayList.getJSONObject(position));
				// 선택된 카드는 어둡게
				if (_selCard != null && cardInfo.getCardGetUID().equals(_selCard.getCardGetUID())) {
					cardInfo.getImageView().getDrawable().setColorFilter(0xff555555, PorterDuff.Mode.MULTIPLY);
				} else {
					// The filter is cleared explicitly, because a recycled cell may still carry
					// the darkening from the card it showed before.
					cardInfo.getImageView().getDrawable().clearColorFilter();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		public void onClick(View v) {
			// A new CardInfo takes the tapped card via setCard instead of keeping the tag itself,
			// which getView refills whenever the cell is recycled.
			_selCard = new CardInfo(_context);
			_selCard.setCard((CardInfo) v.getTag());
			// Every visible cell is redrawn, so the previous pick loses its filter and the new
			// one, matched by getCardGetUID, is darkened.
			notifyDataSetChanged();
		}
	}
}

/*
 * Card menu screen with two buttons. onCreateView sets the shared top image, inflates card_menu
 * and makes this fragment the click listener of both buttons. onClick then pushes a new CardDeck
 * or CardList fragment through Super.pushView.
 */
package com.lordevik.shake.bbshake.cardlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.utils.BaseFragment;

/**
 * Card menu between the main screen and the card screens: the deck and the card list.
 */
public class CardMenu extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass runs first, so Super is ready before its mainBack is used on the next
		// line.
		super.onCreateView(inflater, container, savedInstanceState);
		Super.mainBack.setChangeTopImage(R.drawable.card_txt_card);

		view = inflater.inflate(R.layout.card_menu, container, false);
		view.findViewById(R.id.shake_card_btn_thedeck).setOnClickListener(this);
		view.findViewById(R.id.shake_card_btn_cardlist).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// A new fragment is built on each tap, so every visit starts fresh.
		switch (v.getId()) {
		case R.id.shake_card_btn_thedeck:
			// 내 덱
			CardDeck cardDeck = new CardDeck();
			Super.pushView(cardDeck);
			break;
		case R.id.shake_card_btn_cardlist:
			// 카드 목록
			CardList cardList = new CardList();
			Super.pushView(cardList);
			break;
		}
	}
}

package com.lordevik.shake.bbshake.shop;

import org.json.JSONObject;

/**
 * One shop package from msbuy_list_a.do: its "info" object, its "status" ("P" purchased, "C"
 * unavailable, else buyable) and its product entries keyed by item ("deck", "card", "song").
 */
public class Product {
	public JSONObject info;
	public String status;
	public JSONObject product;
	public boolean isDeck;
	public boolean isCard;
	public boolean isSong;
}

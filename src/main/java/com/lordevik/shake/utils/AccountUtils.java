/*
 * Keeps the signed-in account in step with the server and sends stored purchase receipts up to it.
 * refreshAccount() and uploadRemainPurchases() each post a request through MultipartPostHelper
 * with a tag. The one didReceiveResponse handler branches on that tag. An account reply is copied
 * into StaticInfo.staticInfo and saved through PreferenceManager, and a confirmed purchase is
 * removed from PurchaseDatabase. loadAccountFile() works from saved preferences instead and
 * reports whether both an account UID and a reference UID are present. The shared instance lives
 * in the static accountUtils field between alloc() and dealloc().
 */
package com.lordevik.shake.utils;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.bbshake.shop.PurchaseDatabase;
import com.lordevik.shake.bbshake.value.StaticInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountUtils {

    /**
     * Set by alloc() and cleared by dealloc(); the constructor alone does not change it, because
     * init() only returns it.
     */
    public static AccountUtils accountUtils;

    public AccountUtils() {
        init();
    }

    public static AccountUtils alloc() {
        accountUtils = new AccountUtils();
        return accountUtils;
    }

    /**
     * Returns the shared field, not this; during alloc()'s constructor call it still holds the
     * previous instance or null.
     */
    public AccountUtils init() {
        return accountUtils;
    }

    public static void dealloc() {
        accountUtils = null;
    }

    // 회원 정보 로딩
    public void refreshAccount() {
        MultipartPostHelper post = new MultipartPostHelper();
        post.tag = "refreshAccount";
        post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);

        // Without a stored account the literal "N" is sent in place of an account UID.
        String mStrAccountUID;
        if (PreferenceManager.preferenceManager.getAccountUID()) {			// 회원 정보가 있다면 가져옴
            mStrAccountUID = StaticInfo.staticInfo.AccountUID;
        } else {
            mStrAccountUID = "N";
        }

        ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
        dict.add(new BasicNameValuePair("model", android.os.Build.MODEL));
        dict.add(new BasicNameValuePair("ssbundle", "YES"));
        dict.add(new BasicNameValuePair("accountuid", mStrAccountUID));
        dict.add(new BasicNameValuePair("deviceuid", StaticInfo.staticInfo.DeviceUID));
        dict.add(new BasicNameValuePair("uniqueuid", StaticInfo.staticInfo.NewDeviceUID));
        dict.add(new BasicNameValuePair("ref_uid", StaticInfo.staticInfo.referenceUniqueId));
        dict.add(new BasicNameValuePair("mscode", "BBN"));
        // The reply comes back to didReceiveResponse under the tag "refreshAccount". A failed
        // request goes to didNotReceiveResponse, which does nothing, so StaticInfo keeps its old
        // values.
        post.send("msaccount_android_ref.do", dict);
    }

    // 서버 응답 처리 (회원 정보 로딩, 구매 내역 업로드)
    private Handler didReceiveResponse = new Handler() {
        // Both handlers are built when AccountUtils is constructed, with Handler's no-argument
        // constructor. Construction therefore needs a thread with a Looper, and messages are
        // handled on that thread.
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String tag = bundle.get("tag").toString();

            if(tag.equals("refreshAccount")) {
                try {
                    JSONObject json = new JSONObject(msg.getData().get("RESULT").toString());        // json을 추출한다.
                    // "EMPTY" hands the in-memory values to StaticInfo.staticInfo.init(), and no
                    // preference is written in this branch.
                    if (json.getString("code").equals("EMPTY")) {
                        StaticInfo.staticInfo.init();
                    } else {
                        StaticInfo.staticInfo.AccountUID = json.getString("accountuid");
                        StaticInfo.staticInfo.Nickname = json.getString("nick");
                        StaticInfo.staticInfo.referenceUniqueId = json.getString("ref_uid");
                        // accountValues and json are now the same object, so the language key
                        // added below is also in the string saved by setAccountValuesPreference.
                        StaticInfo.staticInfo.accountValues = json;        // 회원의 모든 정보를 담는다.
                        try {
                            // Only the language part of the default locale is kept: "ko_KR"
                            // becomes "ko", and a locale with no underscore, such as "en", is kept
                            // whole.
                            StaticInfo.staticInfo.accountValues.put("language", Locale.getDefault().toString().split("_")[0]);
                        } catch (JSONException e) {
                            PLog.d(this.getClass().getSimpleName(), "refreshAccount");
                            e.printStackTrace();
                        }

                        // preference에 저장
                        PreferenceManager.preferenceManager.setAccountUID();
                        PreferenceManager.preferenceManager.setAccountValuesPreference(json.toString());
                        PreferenceManager.preferenceManager.setReferenceUID();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if(tag.equals("uploadPurchase")) {

                try {
                    PLog.d("VERIFY_APP", "MainBack(Purchase Json) : " + msg.getData().get("RESULT").toString());
                    JSONObject json = new JSONObject(msg.getData().get("RESULT").toString());        // json을 추출한다.
                    // Only an OK reply deletes the row. Any other code, a parse error or a failed
                    // request leaves the receipt stored, so a later uploadRemainPurchases() sends
                    // it again.
                    if (json.getString("code").equals("OK")) {
                        PurchaseDatabase purchaseDatabase = new PurchaseDatabase(Application.context);
                        // The row key is the receipt signature the server echoes back, matching
                        // the "receipt" field the upload sent.
                        purchaseDatabase.deleteValue(json.getString("receipt").toString());
                        purchaseDatabase.close();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Handler didNotReceiveResponse = new Handler() {
        public void handleMessage(Message msg) {

        }
    };

    // 회원 정보 확인
    public boolean loadAccountFile() {
        boolean hasAccount = false;

        // Their return values are not used; the check below reads StaticInfo.staticInfo directly.
        PreferenceManager.preferenceManager.getAccountUID();
        PreferenceManager.preferenceManager.getAccountValuesPreference();
        PreferenceManager.preferenceManager.getReferenceUID();

        try {
            StaticInfo.staticInfo.accountValues.put("language", Locale.getDefault().toString().split("_")[0]);
        } catch (JSONException e) {
            PLog.d(this.getClass().getSimpleName(), "loadAccountFile");
            e.printStackTrace();
        }

        // Both IDs must be non-empty, so an account UID with an empty reference UID still returns
        // false.
        if(StaticInfo.staticInfo.AccountUID.length() > 0 && StaticInfo.staticInfo.referenceUniqueId.length() > 0) {
            hasAccount = true;
        }
        return hasAccount;
    }


    public  boolean appFirstResponder() {
        return loadAccountFile();
    }

    /**
     * Starts one upload thread per stored purchase and closes the database once every thread has
     * been started. The threads never touch this instance, and a successful upload opens a fresh
     * PurchaseDatabase in the response handler to delete its row.
     */
    public void uploadRemainPurchases() {
        PurchaseDatabase purchaseDatabase = new PurchaseDatabase(Application.context);

        ArrayList<HashMap<String, String>> purchaseArray = purchaseDatabase.getAllValue();

        for(HashMap<String, String> purchase : purchaseArray) {
            try {
                JSONObject jsonObject = new JSONObject(purchase.get("value"));
                // The orders array is read only for logging, but reading it also filters rows. A
                // value that is not JSON, or has no "orders" array, throws here and that purchase
                // is not uploaded.
                JSONArray jsonArray = jsonObject.getJSONArray("orders");

                PLog.d("VERIFY_APP", "JsonArray To String : " + jsonArray.toString());
                PLog.d("VERIFY_APP_COUNT", "length : " + jsonArray.length() + ", count : " + purchaseDatabase.purchasedCount);

                // 각 스레드가 자신의 구매 정보를 보내도록 값을 고정한다.
                final String signature = purchase.get("key");
                final String jsonData = purchase.get("value");
                // These static fields are overwritten on every pass, so after the loop they hold
                // only the last purchase. Each thread relies on the final locals instead.
                Application.mSignature = signature;
                Application.mJSONData = jsonData;

                new Thread() {
                    public void run() {
                        MultipartPostHelper post = new MultipartPostHelper();
                        post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
                        post.tag = "uploadPurchase";

                        ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
                        dict.add(new BasicNameValuePair("uuid", StaticInfo.staticInfo.AccountUID));
                        dict.add(new BasicNameValuePair("dummysync", StaticInfo.staticInfo.AccountUID));
                        dict.add(new BasicNameValuePair("receipt", signature));
                        dict.add(new BasicNameValuePair("receipt_json", jsonData));
                        dict.add(new BasicNameValuePair("mscode", "BBN"));
                        // The threads run independently, so requests and their replies can arrive
                        // in any order.
                        post.send("msbuy_object_averify.do", dict);
                    }
                }.start();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        purchaseDatabase.close();
    }
}

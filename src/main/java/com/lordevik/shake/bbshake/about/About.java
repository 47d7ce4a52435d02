/*
 * Builds the about screen: one WebView shared by two web tabs, plus an album list tab, switched by
 * three image buttons. onCreateView inflates the layout and sets up the WebView with JavaScript
 * and a client that routes link taps by the current tab. It then loads the start page and wires
 * the buttons and the list adapter. The two web-tab buttons detach the shared WebView from
 * tabContent and reattach it, and each button records the active tab in currentSelect, which the
 * client reads when a link is tapped. The album adapter reads its rows from DataBaseHelper once
 * and opens an AboutAlbum dialog for the tapped row.
 */
package com.lordevik.shake.bbshake.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.iMageButton;
import com.lordevik.shake.utils.iMageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class About extends BaseFragment{

	private RelativeLayout albumListLayout;
	private RelativeLayout layout;
	private FrameLayout tabContent;
	
	private iMageButton btnFbook;
	private iMageButton btnEvent;
	private iMageButton btnAlbum;

    protected Button mAlbumListDalogBG;
    protected iMageButton btnSDExit;
	private ProgressBar aboutProgressBar;

    protected ListView tblAlbumList;
    protected ListView tblSongList;
    
    private WebView webview;
	
    protected DataBaseHelper mSqlite;

	private String mStrEventURL;
	
	/**
	 * Active tab: 1 for the start page, 2 for the event page, 3 for the album list. The button
	 * listeners set it, and only shouldOverrideUrlLoading reads it.
	 */
	private int currentSelect;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		Super.mainBack.setChangeTopImage(R.drawable.about_txt_musician);

		View rootView = inflater.inflate(R.layout.about, container, false);

		layout = (RelativeLayout)rootView.findViewById(R.id.aboutLayout);
		
		albumListLayout = (RelativeLayout)rootView.findViewById(R.id.albumlist_tbl_layout);
		tabContent = (FrameLayout)rootView.findViewById(R.id.tabContent);
		aboutProgressBar = (ProgressBar)rootView.findViewById(R.id.aboutProgressBar);
		
        tblAlbumList = (ListView)rootView.findViewById(R.id.tblAlbumList);
        
        // The event address carries the account UID from StaticInfo and is built only here, so a
        // UID that changes later is not picked up until the view is created again.
        mStrEventURL = "https://api.mshake.example/interface/ms_event.do?getid="+StaticInfo.staticInfo.AccountUID+"&mscode=BBN";
		
        // The WebView is created in code rather than inflated, and both web tabs load into this
        // same instance.
        webview = new WebView(getActivity()); 
        webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setVerticalScrollbarOverlay(true);
        webview.setFocusable(true);
        webview.setFocusableInTouchMode(true);
        webview.requestFocus(View.FOCUS_DOWN);
        
        // The start page tab is the default, matching the page loaded below.
        currentSelect = 1;
        
		  // Returning true keeps every link out of WebView's default handling. On the event tab
		  // the link goes to whatever activity handles ACTION_VIEW, and any failure, such as no
		  // matching activity, is swallowed. On the other tabs the link loads in this same view.
		  webview.setWebViewClient(new WebViewClient() {
		      @Override
		       public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	   
		    	   // Links on the event page open in an external browser
		    	   if(currentSelect == 2) {
	    		   Intent i = new Intent(Intent.ACTION_VIEW);
	    		   i.setData(Uri.parse(url));
		    	   try {
			    		   startActivity(i);
			    	   }catch(Exception e) {
			    		   
			    	   }
		    	   }else{
	                   view.loadUrl(url);
		    	   }
	                return true;
		       }});
          
		  webview.loadUrl("http://www.facebook.com/ExamplePage");
		  // The index is albumListLayout's position in layout, not in tabContent. If
		  // albumListLayout is not a direct child of layout, indexOfChild gives -1 and addView
		  // appends at the end.
		  tabContent.addView(webview, layout.indexOfChild(albumListLayout));
		  
        btnFbook = (iMageButton)rootView.findViewById(R.id.shake_about_btn_fbook);
        btnEvent = (iMageButton)rootView.findViewById(R.id.shake_about_btn_event);
        btnAlbum = (iMageButton)rootView.findViewById(R.id.shake_about_btn_album);
        
        // Clears any color filter on the initial button drawables; each listener repeats this
        // after swapping the images.
        btnFbook.getDrawable().clearColorFilter();
        btnEvent.getDrawable().clearColorFilter();
        btnAlbum.getDrawable().clearColorFilter();
        
		  btnFbook.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {

				  // Detaching first is required because addView throws if the view already has a
				  // parent. removeView does nothing when the album tab has already detached it.
				  tabContent.removeView(webview);
		          tabContent.addView(webview, layout.indexOfChild(albumListLayout));

				  // The _s image marks the selected tab; the other two buttons revert to their
				  // plain images.
				  btnFbook.setImageResource(R.drawable.about_btn_facebook_s);
				  btnEvent.setImageResource(R.drawable.about_btn_event);
				  btnAlbum.setImageResource(R.drawable.about_btn_albumlist);
				  
			      btnFbook.getDrawable().clearColorFilter();
			      btnEvent.getDrawable().clearColorFilter();
			      btnAlbum.getDrawable().clearColorFilter();

			        webview.requestFocus(View.FOCUS_DOWN);
			        // Reloads the start page on every tap, discarding whatever page the view was
			        // showing.
			        webview.loadUrl("http://www.facebook.com/ExamplePage");

			          currentSelect = 1;
			  }
		  });
		  
		  btnEvent.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {

					  tabContent.removeView(webview);
			          tabContent.addView(webview, layout.indexOfChild(albumListLayout));
			          
				      btnFbook.setImageResource(R.drawable.about_btn_facebook);
				      btnEvent.setImageResource(R.drawable.about_btn_event_s);
				      btnAlbum.setImageResource(R.drawable.about_btn_albumlist);
					  	
				      btnFbook.getDrawable().clearColorFilter();
				      btnEvent.getDrawable().clearColorFilter();
				      btnAlbum.getDrawable().clearColorFilter();

				        // Loads the event address built in onCreateView. Links tapped on it leave
				        // the app because currentSelect becomes 2 before any tap can arrive.
				        webview.loadUrl(mStrEventURL);

				      currentSelect = 2;
				  }
		  });
		  
		  btnAlbum.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  
				  // Only detaches the web view: nothing is loaded, and the list keeps the rows
				  // read when the adapter was created.
				  tabContent.removeView(webview);

				  btnFbook.setImageResource(R.drawable.about_btn_facebook);
                  btnEvent.setImageResource(R.drawable.about_btn_event);
                  btnAlbum.setImageResource(R.drawable.about_btn_albumlist_s);
			  	
			      btnFbook.getDrawable().clearColorFilter();
			      btnEvent.getDrawable().clearColorFilter();
			      btnAlbum.getDrawable().clearColorFilter();

					currentSelect = 3;
			  }
		  });

          AboutAlbumListAdapter albumListAdapter = new AboutAlbumListAdapter(getActivity());
          tblAlbumList.setAdapter(albumListAdapter);
          
        return rootView;
    }
  
	
	/**
	 * Adapter over the musician rows. Each row is a map with album, born and cover keys, and the
	 * row view itself is the click target.
	 */
	private class AboutAlbumListAdapter extends BaseAdapter implements View.OnClickListener {

		private LayoutInflater inflater;
		private ArrayList<HashMap<String, Object>> mAlbumList = new ArrayList<HashMap<String,Object>>();
	      
	      public AboutAlbumListAdapter(Context context) {
	    		 inflater = LayoutInflater.from(context);
	    		 // Rows are read once here, so later database changes are not shown.
	    		 mAlbumList = DataBaseHelper._DataBaseHelper.getDataFromMusician();
	      }
	      
	      @Override
	      public int getCount() {
	          return mAlbumList.size();
	      }
	      
	      @Override
	      public Object getItem(int position) {
	          // getItem returns the position itself and getItemId is always 0; the click handler
	          // uses neither and reads the row's holder instead.
	          return position;
	      }
	      
	      @Override
	      public long getItemId(int position) {
	          return 0;
	      }
	      
	      @Override
	      public int getItemViewType(int position) {
	          return 0;
	      }
	      
	      @Override
	      public View getView(final int position, View convertView, ViewGroup parent) {
	    	  ViewHolder mViewHolder;
	    	  
	    	  // The holder and click listener are attached only when a row is first inflated.
	    	  // Recycled views keep both, so onClick always finds a ViewHolder in the tag.
	    	  if(convertView == null){
	    		  mViewHolder = new ViewHolder();
	    		  convertView = inflater.inflate(R.layout.about_album_cell, null);
	    		  	
	    		  //Album Name
	    		  mViewHolder.txtItemName = (TextView) convertView.findViewById(R.id.txtSongName);
	    		  //Album Desc
	    		  mViewHolder.txtItemDesc = (TextView) convertView.findViewById(R.id.txtSongTime);
	    		  //Album CoverView
	    		  mViewHolder.imgItemCover = (iMageView) convertView.findViewById(R.id.imgCover);
	    		  
	    		  convertView.setTag(mViewHolder);

	    		  convertView.setOnClickListener(this);
	    	  }else {
	    		  mViewHolder = (ViewHolder) convertView.getTag();
	    	  }

	    	  // toString throws a NullPointerException if a row lacks its album, born or cover
	    	  // value.
	    	  mViewHolder.txtItemName.setText(mAlbumList.get(position).get("album").toString());
	    	  mViewHolder.txtItemDesc.setText(mAlbumList.get(position).get("born").toString());
	    	  String coverFileName = mAlbumList.get(position).get("cover").toString();
	    	
	    	
	    	  // The cover's file name without its extension is the drawable's name
	    	  StringTokenizer st = new StringTokenizer(coverFileName, ".");
	    	  // With room for two parts, the name may hold at most one dot: cover01.png gives
	    	  // cover01 and png, while a.b.png overflows the array.
	    	  String[] coverNameParts = new String[2];
	    	  for(int i = 0; st.hasMoreElements(); i++){
	    		  coverNameParts[i] = (String) st.nextElement();
	    	  }

	    	  // getIdentifier returns 0 when no drawable has that name, and that 0 is stored and
	    	  // passed on to the dialog.
	    	  int ResID = Application.context.getResources().getIdentifier(coverNameParts[0], "drawable", "com.lordevik.shake.bbshake");
	    	  mViewHolder.imgItemCover.setImageResource(ResID);
	    	  // Kept so the click handler can hand the same cover to the dialog without repeating
	    	  // the lookup.
	    	  mViewHolder.iResCoverID = ResID;
	    	  
	            return convertView;
	      }


	      public class ViewHolder{
	    	  TextView txtItemName, txtItemDesc;
	    	  iMageView imgItemCover;
	    	  
	    	  int iResCoverID;
	      }
	      
	      /**
	       * The album name and the list name both come from the same displayed text. The dialog
	       * uses the first to query songs and the second as its title.
	       */
	      public void onClick(View mView) {
	    	  
				AboutAlbum aboutalbum;
				ViewHolder mViewHolder = (ViewHolder) mView.getTag();

				String strAlbumName = mViewHolder.txtItemName.getText().toString();
				String strListName = String.valueOf(mViewHolder.txtItemName.getText());
				int iResCoverID = mViewHolder.iResCoverID;
				String strAlbumBorn = String.valueOf(mViewHolder.txtItemDesc.getText());
				
	        	aboutalbum = new AboutAlbum(getActivity(), strAlbumName, strListName, strAlbumBorn, iResCoverID);
	    		aboutalbum.show();
			}

	}
}

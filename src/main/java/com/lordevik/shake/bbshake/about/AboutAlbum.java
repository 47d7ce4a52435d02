/*
 * Shows one album in a dialog: the caller supplies the title, born text and cover, and the dialog
 * adds a numbered song list. The constructor sets the layout first, fills the header views, wires
 * the back and background views to onClick, and attaches an adapter. That adapter queries
 * DataBaseHelper by album name once. onClick handles only the back button's id, so only that
 * button dismisses the dialog.
 */
package com.lordevik.shake.bbshake.about;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.utils.iMageView;

import java.util.ArrayList;
import java.util.HashMap;

public class AboutAlbum extends Dialog implements android.view.View.OnClickListener {

    private ListView _songList;
    /**
     * setContentView must run before any findViewById call below, or those lookups find no views.
     */
    public AboutAlbum(Context context, String strAlbumName, String strListName, String strAlbumBorn, int iResCoverID) {
            super(context);
            // Color 0 is fully transparent, so only the layout's own background shows behind the
            // content.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            setContentView(R.layout.about_album_dialog);
            
            TextView title = (TextView)findViewById(R.id.about_albumlist_info_dialog_item_title);
            title.setText(strListName);

            TextView txtBorn = (TextView)findViewById(R.id.about_albumlist_info_dialog_detail_line1);
            txtBorn.setText(strAlbumBorn);

	  		iMageView imgItemCover = (iMageView)findViewById(R.id.about_albumlist_btn_item_picture);
	  		imgItemCover.setImageResource(iResCoverID);
            
            findViewById(R.id.about_albumlist_info_dialog_btn_back).setOnClickListener(this);
            findViewById(R.id.Shake_about_btn_AlbumListBG).setOnClickListener(this);
            
            _songList = (ListView)findViewById(R.id.about_info_detail_item_list);
            // A null divider removes the lines between song rows.
            _songList.setDivider(null);

            AlbumDialogAdapter _adapter = new AlbumDialogAdapter(context, strAlbumName);
            _songList.setAdapter(_adapter);
    }

    private class AlbumDialogAdapter extends BaseAdapter {

            private LayoutInflater inflater;
            private ArrayList<HashMap<String, Object>> mSongList;
            
            public AlbumDialogAdapter(Context context, String strAlbumName) {
            		inflater = LayoutInflater.from(context);
            		// The empty list is replaced at once by the query result, and getCount assumes
            		// that result is not null.
            		mSongList = new ArrayList<HashMap<String,Object>>();
            		mSongList = DataBaseHelper._DataBaseHelper.getDataFromMusician(strAlbumName);
                }
                
                @Override
                public int getCount() {
                    return mSongList.size();
                }
                
                @Override
                public Object getItem(int position) {
                    // Unlike the album list adapter, getItem returns the row map and the id is the
                    // position.
                    return mSongList.get(position);
                }
                
                @Override
                public long getItemId(int position) {
                    return position;
                }
                
                @Override
                public int getItemViewType(int position) {
                    return 0;
                }
                
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                	ViewHolder mViewHolder;
                	
                	// The holder is built only on first inflation; recycled rows reuse the one
                	// stored in the tag.
                	if(convertView == null){
                		mViewHolder = new ViewHolder();
                		convertView = inflater.inflate(R.layout.shake_account_shop_dialog_cell, null);
                		
                		mViewHolder.mTxtSongTitle = (TextView)convertView.findViewById(R.id.shake_account_shop_dialog_cell_txt_title);

                		mViewHolder.mImgNumber = (ImageView)convertView.findViewById(R.id.shake_account_shop_dialog_cell_img_num);
                		
                		convertView.setTag(mViewHolder);
                	} else{
                		mViewHolder = (ViewHolder)convertView.getTag();
                	}
                	
                	// A row whose title is null sets nothing, so a recycled view keeps the
                	// previous row's title and number.
                	if(mSongList.get(position).get("title") != null){
                		mViewHolder.mTxtSongTitle.setText(mSongList.get(position).get("title").toString());
                		// Position 0 maps to tracknum1 and position 19 to tracknum20; position 20
                		// and beyond passes 0 as the resource id.
                		mViewHolder.mImgNumber.setImageResource(position < iNumber.length ? iNumber[position] : 0);
                	}
                	
                	return convertView;
                }

        		public class ViewHolder{
        			TextView mTxtSongTitle;
        			ImageView mImgNumber;
        		}
        	/**
        	 * Twenty track-number images indexed by row position. As an instance field it is set
        	 * when the adapter is constructed, even though it is declared after the methods.
        	 */
        	private int[] iNumber = new int[]{
        			R.drawable.purchase_txt_tracknum1,
        			R.drawable.purchase_txt_tracknum2,
        			R.drawable.purchase_txt_tracknum3,
        			R.drawable.purchase_txt_tracknum4,
        			R.drawable.purchase_txt_tracknum5,
        			R.drawable.purchase_txt_tracknum6,
        			R.drawable.purchase_txt_tracknum7,
        			R.drawable.purchase_txt_tracknum8,
        			R.drawable.purchase_txt_tracknum9,
        			R.drawable.purchase_txt_tracknum10,
        			R.drawable.purchase_txt_tracknum11,
        			R.drawable.purchase_txt_tracknum12,
        			R.drawable.purchase_txt_tracknum13,
        			R.drawable.purchase_txt_tracknum14,
        			R.drawable.purchase_txt_tracknum15,
        			R.drawable.purchase_txt_tracknum16,
        			R.drawable.purchase_txt_tracknum17,
        			R.drawable.purchase_txt_tracknum18,
        			R.drawable.purchase_txt_tracknum19,
        			R.drawable.purchase_txt_tracknum20,
        	};

            }

    @Override
    public void onClick(View v) {
            // A click on the background view also arrives here but matches no case, so the dialog
            // stays open.
            switch(v.getId()) {

            case R.id.about_albumlist_info_dialog_btn_back:
                    dismiss();
                    break;
            }

    }

}

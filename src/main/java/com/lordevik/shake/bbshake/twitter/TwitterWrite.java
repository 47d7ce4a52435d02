/*
 * Shows a dialog with an editable comment. The tweet button passes the stored token, secret and
 * edited text to RegistAsyncTask and closes the dialog at once; cancel only closes it.
 */
package com.lordevik.shake.bbshake.twitter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import com.lordevik.shake.bbshake.R;

/**
 * Dialog for editing and posting a tweet.
 */
public class TwitterWrite extends Dialog implements android.view.View.OnClickListener{
	private EditText _edtWrite;
	private Context _context;
	private String _token;
	private String _tokenSecret;
	public TwitterWrite(Context context,String token,String tokenSecret,String comment) {
		super(context);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.twitter_write);
		// Kept so the posting task gets a Context once the dialog is gone.
		_context = context;
		_token = token;
		_tokenSecret = tokenSecret;
		_edtWrite = (EditText)findViewById(R.id.edtWrite);
		_edtWrite.setText(comment);
		findViewById(R.id.twitter_btn_twit).setOnClickListener(this);
		findViewById(R.id.twitter_btn_cancle).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.twitter_btn_twit://트위터에 글 보내기
			String comment = _edtWrite.getText().toString();
			RegistAsyncTask regist = new RegistAsyncTask(_context);
	        regist.execute(_token, _tokenSecret, comment);
			// Closes without waiting for the task's result.
			dismiss();
			break;
		case R.id.twitter_btn_cancle:
			dismiss();
			break;
		}

	}
}

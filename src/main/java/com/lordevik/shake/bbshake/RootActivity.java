/*
 * Runs the app's screen navigation inside one activity. Screens are fragments swapped into the
 * content container, a navigator fragment (MainBack) sits in its own container, and inner
 * fragments go into a nested container. Two stacks, backStack and innerBackStack, mirror what has
 * been pushed, and the push and pop methods keep them level with the FragmentManager back stack.
 * onCreate shows the main screen, sets up the shared singletons, asks for push registration and
 * starts IntroActivity. Its result opens either the nickname screen or the main screen, which may
 * show a push-notification prompt.
 */
package com.lordevik.shake.bbshake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.Toast;

import com.lordevik.shake.bbshake.account.AccountCNickname;
import com.lordevik.shake.bbshake.main.MainView;
import com.lordevik.shake.bbshake.mainback.MainBack;
import com.lordevik.shake.bbshake.playlist.PlayList;
import com.lordevik.shake.bbshake.rank.Ranklist;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.bbshake.value.StaticValues;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.utils.AccountUtils;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.BaseInnerFragment;
import com.lordevik.shake.utils.C2dm_BroadcastReceiver;
import com.lordevik.shake.utils.CustomDialog;
import com.lordevik.shake.utils.DeviceUtils;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.PreferenceManager;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RootActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener{
	private boolean isFirst = false;
	public MainBack mainBack;
	/**
	 * Mirrors the screens placed in R.id.content, starting with the main screen. Its size decides
	 * whether the navigator's back button applies, and its top decides the navigator layout.
	 */
	private Stack<BaseFragment> backStack;
	/**
	 * Each entry matches one FragmentManager back-stack entry added by pushInnerView, so inner
	 * views must be popped before the screen beneath them.
	 */
	private Stack<BaseInnerFragment> innerBackStack;
	/**
	 * Kept so a second no-connection alert is not stacked on one already showing.
	 */
	private CustomDialog notConnectAlert;
	public  GoogleAnalyticsTracker tracker;
		/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // From here on, Application.context refers to this activity instead of the application
        // context set in Application.onCreate.
        Application.context = this;
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-XXXXXXXX-X",this);
        backStack = new Stack<BaseFragment>();
        innerBackStack = new Stack<BaseInnerFragment>();
        setContentView(R.layout.root);
        
        MainView mainView  = new MainView();
        mainBack = new MainBack();
      
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        
        // The main screen is the root and is not added to the back stack, so popBackStack never
        // removes it. The navigator starts hidden because there is nothing to go back to.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, mainView);
        ft.replace(R.id.navigator, mainBack);
        ft.hide(mainBack);
        ft.commit();

        // backStack starts at size 1. The navigator is used only while the size is above 1.
        backStack.push(mainView);
        
        // These singletons must exist before onResume and onActivityResult, which read
        // DeviceUtils.deviceUtils, AccountUtils.accountUtils, StaticInfo.staticInfo and
        // PreferenceManager.preferenceManager.
        StaticValues.alloc().init();
        PreferenceManager.alloc().init();
        DeviceUtils.alloc().init();
        StaticInfo.alloc().init();
        AccountUtils.alloc().init();
        DataBaseHelper.alloc().init();
        
        // Asks the C2DM service to register this package. onActivityResult later compares the id
        // held in C2dm_BroadcastReceiver.registration_id with the saved signature.
        Intent registrationIntent = new Intent( "com.google.android.c2dm.intent.REGISTER" );
        registrationIntent.putExtra( "app", PendingIntent.getBroadcast( this, 0, new Intent(), 0 ) );
        registrationIntent.putExtra( "sender", "sender@developer.example" );
        // Start the service
        registrationIntent.setPackage("com.google.android.gsf"); 
        startService( registrationIntent );
        // Request code 1 links the intro's RESULT_OK to the startup branch in onActivityResult.
        startActivityForResult(new Intent(this,IntroActivity.class),1);
    }
    protected void onStart(){
        super.onStart();
        FlurryAgent.onStartSession(getBaseContext(), "YOUR_FLURRY_API_KEY");
    }
    protected void onStop(){
       super.onStop();
        FlurryAgent.onEndSession(this);
    } 
    protected void onDestroy(){
        super.onDestroy();
        tracker.stopSession();
        backStack = null;
        innerBackStack = null;
        
        PLog.v("Destory","Destroy");
        PLog.d(getClass().getSimpleName(), "onDestroy");
        
        StaticValues.dealloc();
        PreferenceManager.dealloc();
        DeviceUtils.dealloc();
        StaticInfo.dealloc();
        AccountUtils.dealloc();
    }
	
  protected void onResume(){
	    super.onResume();
	 
	    // With neither Wi-Fi nor mobile data, the account is loaded from the local file. Online,
	    // it is refreshed, pending purchases are uploaded and queued analytics hits are sent.
	    if( (!DeviceUtils.deviceUtils.isWifiConnection()) && (!DeviceUtils.deviceUtils.is3GConnection()) ) {
	    	AccountUtils.accountUtils.loadAccountFile();
	    }else{
	    	AccountUtils.accountUtils.refreshAccount();
	    	AccountUtils.accountUtils.uploadRemainPurchases();
	    	tracker.dispatch();		
	    }
		// 게임 옵션이 있다면.
		if( BSGameOption.bsGameOption != null ) {
				// 게임이 끝났다면 이전 화면으로
				if( BSGameOption.bsGameOption.status == BSGameOption.GameStatus.Destroy ) {
					popView();
				} else if( BSGameOption.bsGameOption.status == BSGameOption.GameStatus.PlayList ) {
				}
			
		}
    }
    
    /**
     * Replaces the content screen with an animated transaction on the FragmentManager back stack,
     * then pushes the same fragment onto backStack so both stay the same depth. For example, the
     * first push from the main screen takes the size from 1 to 2 and enables the back button.
     */
    public void pushView(BaseFragment view){
       		
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.content, view);
        ft.addToBackStack(null);
        ft.commit();
        backStack.push(view);
        
        if(backStack.size()>1){
        	ft.show(mainBack);
        	mainBack.btnBack.setEnabled(true);
        }else{
        	ft.hide(mainBack);
        }
        
        // onLayoutChanged reads the top of backStack, so it must run after the push.
        onLayoutChanged();
    }
    
    /**
     * Inner views share the FragmentManager back stack with screens. Each push adds an entry that
     * popInnerView has to remove before popView can pop the screen's own entry.
     */
    public void pushInnerView(BaseInnerFragment view){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.inner_enter, R.anim.inner_exit, R.anim.inner_pop_enter, R.anim.inner_pop_exit);
        ft.replace(R.id.innerView, view);
        ft.addToBackStack(null);
        ft.commit();
        innerBackStack.push(view);
    }
    
    /**
     * Clears all inner views, then removes the current screen from both the FragmentManager back
     * stack and backStack. It then updates the navigator for the new top and resets the
     * navigator's top image to 0.
     */
    public void popView(){
    	
    		try {
    			 FragmentManager manager = getSupportFragmentManager();
    		     FragmentTransaction ft = manager.beginTransaction();
    			
    			// popInnerView() shrinks the stack, so this loops until it is empty
    			Iterator<BaseInnerFragment> i = innerBackStack.iterator();
    			while (i.hasNext()){
    				popInnerView();
    			}
    			
    			// popBackStack is asynchronous. The FragmentManager undoes the last recorded
    			// replace, which brings back the previous screen.
    			manager.popBackStack();
    	        ft.commit();
    	        // If backStack is empty, pop throws EmptyStackException. The catch logs it, and
    	        // the navigator updates below are skipped.
    	        backStack.pop();
    	        onLayoutChanged();
    	        
    	        // Popping from size 3 leaves 2 and keeps the back button enabled. Popping from 2
    	        // leaves only the main screen and takes the hide branch.
    	        if(backStack.size()>1){
    	        	ft.show(mainBack);
    	        	mainBack.btnBack.setEnabled(true);
    	        }else{
    	        	ft.hide(mainBack);
    	        }
    	        
    	        mainBack.setChangeTopImage(0);
    		}catch(EmptyStackException e) {
    			PLog.d(this.getClass().getSimpleName(),"EmptyStackException : popView");
    		}
    }
    
    /**
     * Undoes one pushInnerView by popping the newest FragmentManager entry and the matching
     * innerBackStack entry. Both callers, onBackPressed and popView's loop, call it only while
     * innerBackStack is not empty.
     */
    public void popInnerView(){
    	try{
	        FragmentManager manager = getSupportFragmentManager();
	        FragmentTransaction ft = manager.beginTransaction();
	        manager.popBackStack();
	        ft.commit();
	        innerBackStack.pop();
    	}catch(EmptyStackException e) {
    		PLog.e(this.getClass().getSimpleName(),"EmptyStackException : popInnerView");
    	}

    }
    
    /**
     * Tells the navigator which kind of screen is on top: false for PlayList and Ranklist, true
     * for any other screen. The check uses exact class equality, so subclasses of those two get
     * true.
     */
    private void onLayoutChanged(){
    	try{
    		BaseFragment fragment = backStack.peek();
    		if(fragment!=null){
              if(fragment.getClass().equals(PlayList.class) || fragment.getClass().equals(Ranklist.class)) mainBack.onLayoutChanged(false);
              else mainBack.onLayoutChanged(true);
    		}
    	}catch(EmptyStackException e){
    		PLog.d(this.getClass().getSimpleName(), "EmptyStackException : onLayoutChanged");
    	}
    }
    
	@Override
	public void onBackStackChanged() {
	} 
	public void onBackPressed(){
		
		// On the nickname screen, Back is ignored until the account values contain an accountuid.
		if(visibleFragment() instanceof AccountCNickname && !StaticInfo.staticInfo.accountValues.has("accountuid")){

		}else{
			
			// Back unwinds inner views first, then screens above the main one. At the root, the
			// task is sent to the background, the activity finishes and the process is killed, so
			// all static state starts fresh on the next launch.
			if(innerBackStack.size()!=0){
				popInnerView();
			}else{
				if(backStack.size()>1){
						popView();
				}else{
					moveTaskToBack(true);
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
	}
	/**
	 * Returns the top of backStack without removing it. If the stack is empty, it pushes a new
	 * MainView onto backStack only, with no fragment transaction, so that returned fragment is not
	 * attached to the activity.
	 */
	public BaseFragment visibleFragment(){
		BaseFragment frag = null;
		
		try{
			frag = backStack.peek();
		} catch(EmptyStackException e){
			e.printStackTrace();
			PLog.d("visibleFragment", "ERROR");
			frag = new MainView();
			backStack.push(frag);
		}
		
		return frag;
	}
	/**
	 * Shows the no-connection message in a CustomDialog with a transparent window background.
	 * NullPointerException and BadTokenException (the window token is no longer valid) are
	 * swallowed, so a failed show is silent.
	 */
	public void NotConnectAlertDialog(){
		try{
			// An alert already showing is not stacked with another.
			if(notConnectAlert != null && notConnectAlert.isShowing()) return;
			this.notConnectAlert = new CustomDialog(this, 1, "", null);
			notConnectAlert.setTextDialogMessage(getString(R.string.NOConnection));
			notConnectAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			if(!notConnectAlert.isShowing()){
				notConnectAlert.show();
			}
		}catch(NullPointerException e) {
			
		}catch(WindowManager.BadTokenException e) {
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the intro's successful finish continues startup. Other request codes and results
		// are ignored here.
		if(requestCode==1 && resultCode== Activity.RESULT_OK){
			
			// When appFirstResponder returns false, the nickname screen is pushed over the main
			// screen to create an account.
			if(!AccountUtils.accountUtils.appFirstResponder()){
				
				AccountCNickname accountCNickname = new AccountCNickname();
				pushView(accountCNickname);
				
				Toast.makeText(this, "Not Found Account File", Toast.LENGTH_SHORT).show();
				
			}else{
				BaseFragment frag = visibleFragment();
				if (frag instanceof MainView) {
					((MainView) visibleFragment()).isFirst = true;
					// The Handler is created on the UI thread, so it uses that looper and starts
					// the main BGM 500 ms later.
					Handler handler = new Handler(){
						public void handleMessage(Message message){
							StaticValues.staticValues.playEffect(StaticValues.GameEffectSound.MAIN_BGM);
						}
					};
					handler.sendEmptyMessageDelayed(1, 500);
					
					String sig = PreferenceManager.preferenceManager
							.getC2dmSignature();
					String savedVersionName = PreferenceManager.preferenceManager.getVersionName();
					String versionName = "";
					try {
						versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						versionName = "1.1.0";
						e.printStackTrace();
					}

					// push notification 사용
					if ((sig.equals(C2dm_BroadcastReceiver.registration_id) == false && C2dm_BroadcastReceiver.registration_id != null) || savedVersionName.equals(versionName)==false) {
						
						// The prompt appears when a non-null registration id differs from the
						// saved signature, or when the installed version differs from the saved
						// one. For example, saved 1.0 and installed 1.1 prompts once, because both
						// buttons then save the current signature and version.
						new AlertDialog.Builder(this)
							.setMessage(getResources().getString(R.string.push_message) )
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Ok saves the current signature and version, then
											// posts the account uid, the registration id and the
											// code BBN to ms_pushsave_and.do.
											new Thread(){
												@Override
												public void run(){

													PreferenceManager.preferenceManager.setC2dmSignature(C2dm_BroadcastReceiver.registration_id);
													try {
														String versionName = RootActivity.this.getPackageManager().getPackageInfo(RootActivity.this.getPackageName(), 0).versionName;
														PreferenceManager.preferenceManager.setVersionName(versionName);
													} catch (PackageManager.NameNotFoundException e) {
														e.printStackTrace();
													}
													
													MultipartPostHelper post = new MultipartPostHelper();
													post.ResponseHandler(new Handler(), new Handler());
													ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
													
													dict.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
													dict.add(new BasicNameValuePair("auth", C2dm_BroadcastReceiver.registration_id));
													dict.add(new BasicNameValuePair("mscode", "BBN"));
													
													post.send("ms_pushsave_and.do", dict);
												}
											}.run(); 
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Cancel saves the same signature and version as Ok
											// but sends nothing. The prompt returns only when the
											// registration id or the version changes again.
											PreferenceManager.preferenceManager.setC2dmSignature(C2dm_BroadcastReceiver.registration_id);
											try {
												String versionName = RootActivity.this.getPackageManager().getPackageInfo(RootActivity.this.getPackageName(), 0).versionName;
												PreferenceManager.preferenceManager.setVersionName(versionName);
											} catch (PackageManager.NameNotFoundException e) {
												e.printStackTrace();
											}
												
										}
									}).show();
					}
				}
			}
		}
	}
	
}

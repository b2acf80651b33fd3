/*
 * Bridges a Unity game to Google Play in-app billing through IabHelper, to AlarmManager-scheduled
 * notices, and to a few device-info and exit helpers. Unity calls the public methods such as
 * PurchaseGood, ConsumeGood and QueryPurchase. Billing results return through onActivityResult
 * into IabHelper, then to the listener fields, which forward them to the Unity object "LowerAPI"
 * as fields joined by "{}". Billing work is gated by iap_is_ok, which only the setup callback
 * started from onCreate sets. Consuming takes two steps: ConsumeGood stores the SKU, a Handler
 * queries inventory, and that query's listener consumes the SKU if it is owned.
 */
package com.fenraria.gbilling;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.fenraria.util.IabHelper;
import com.fenraria.util.IabResult;
import com.fenraria.util.Inventory;
import com.fenraria.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

public class MainActivity extends UnityPlayerActivity{
	public static final String TAG = "MainActivity";
	private IInAppBillingService billingservice;
	private float mAmount;
	private String mOrderID,mExtra,mUserID,mUserName,purchaseGoodID;
	private int mCPID=63816,mGameID=584749;
	private boolean mMode=false;
	private Context mContext;
	private AlarmManager mManager;
	private IabHelper mHelper;
	private boolean iap_is_ok = false;
	/**
	 * Given to IabHelper for setup and also appended as the third "{}" field of every
	 * FinishedPurchase message sent to Unity.
	 */
	private String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqGxSVioXdQ0tRW+anHD4EBMeAWUfead5mw76UAdfcxKpCs8RGKhZ4msS+qgEqEUkq5UR3GFjMEMMcEXiY4CbpUL45/TGwxURAyRLG8kYApC6aVxCGjbVJQnQ2zzNonKQiy7Vnyc62PRrCSaPh8DdfbxEzA+2ocjiZZOFzs4kj7pnloEyklmuoguC6qJ84YCbQdB+crm5l2VtRyXLrxEoPA09gvMHdOO2+XBe3vXynizpZ6mWga7UnjtRlZTKsgZNbuhfmeaNL9/VEOrsWDv9OtE7HQdxqwRE36lw7HOuylKm7kpeETNFoB2cxkyDM0zlPtwKrVBDcXh1mVEcT9v4pwIDAQAB";	
	
    static final int RC_REQUEST = 10001;
	private String mAlertTips;
	/**
	 * A SKU's index here is the last field of restored-purchase messages from
	 * mGotInventoryListener, so reordering entries changes what Unity receives.
	 */
	private String[] skus={"kr.gamegaga.mw.01",
				   "kr.gamegaga.mw.05",
				   "kr.gamegaga.mw.10",
				   "kr.gamegaga.mw.33",
				   "kr.gamegaga.mw.50",
				   "kr.gamegaga.mw.53",
				   "kr.gamegaga.mw.60",
				   "kr.gamegaga.mw.05m",
				   "kr.gamegaga.mw.10m",
				   "kr.gamegaga.mw.33m"};
    /**
     * Created while the activity is constructed, so messages run on that thread's Looper;
     * flagEndAsync clears IabHelper's async-operation flag first so a new inventory query can
     * start.
     */
    Handler queryHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
			mHelper.flagEndAsync();
            mHelper.queryInventoryAsync(mGotInventoryListener);
			Log.d(TAG,"Start QueryPurchase!");
		}
     }; 
	/**
	 * Written by ConsumeGood and read only when the inventory query finishes; a second ConsumeGood
	 * before then overwrites it, so only the later SKU is consumed.
	 */
	private String endConsumeSkuID;
     Handler endConsumeHandler=new Handler(){
		public void handleMessage(Message msg) {
			mHelper.flagEndAsync();
			mHelper.queryInventoryAsync(mEndConsumeListener);
		};
	};
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "!!!!Purchase finished: " + result + ", purchase: " + purchase);
                       
            // On failure Unity gets only the numeric response code as a decimal string.
            if (result.isFailure()) {
            	UnitySendMsg("CannelPurchase", String.valueOf(result.getResponse()));            	
            } else {      
            	// Field order: original JSON, signature, public key, order id, SKU, then the
            	// goodID last stored by PurchaseGood.
            	String msg = purchase.getOriginalJson()+"{}"+purchase.getSignature()+"{}"+base64EncodedPublicKey+"{}"+purchase.getOrderId()+"{}"+purchase.getSku()+"{}"+purchaseGoodID;
            	UnitySendMsg("FinishedPurchase", msg);
            	Log.d(TAG, msg);
            }
        }
    };
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		   public void onConsumeFinished(Purchase purchase, IabResult result) {
		            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

		            if (result.isFailure()) {
		            	Log.d(TAG, "Error while consuming: " + result);
					}
		        }
	};	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {            
        	Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {            	
                return;
            }
            
            // Each owned SKU is reported in its own FinishedPurchase message, e.g. an owned
            // "kr.gamegaga.mw.10" ends with index 2 instead of a goodID.
            for(int i=0;i<skus.length;i++)
            {
            	String skuid=skus[i];
            	if (inventory.hasPurchase(skuid))
            	{
            		Purchase purchase=inventory.getPurchase(skuid);
            		String msg = purchase.getOriginalJson()+"{}"+purchase.getSignature()+"{}"+base64EncodedPublicKey+"{}"+purchase.getOrderId()+"{}"+skuid+"{}"+i;
            		UnitySendMsg("FinishedPurchase", msg);          		
            	}
            }
            Log.d(TAG, "Query inventory was successful.");
        }
    };
	   IabHelper.QueryInventoryFinishedListener mEndConsumeListener = new IabHelper.QueryInventoryFinishedListener() {
	        public void onQueryInventoryFinished(IabResult result,
	                Inventory inventory) {            
	        	Log.d(TAG, "Query inventory finished.");
	            if (result.isFailure()) {            	
	                return;
	            }
	            
            	// Only the one SKU requested by ConsumeGood is consumed; other owned items are
            	// left untouched.
            	if (inventory.hasPurchase(endConsumeSkuID))
            	{
            		mHelper.consumeAsync(inventory.getPurchase(endConsumeSkuID), mConsumeFinishedListener);    		
            	}
	            Log.d(TAG, "Query inventory was successful.");
	        }
	    };
	Handler keyDownHandler = new Handler(){
		public void handleMessage(Message msg) {
        	ShowKeyBackAlert("");
        };
	};
    /**
     * Shows mAlertTips, which must be set before the message is sent; the positive button ends the
     * process, the negative one only dismisses the dialog.
     */
    Handler alertHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		AlertDialog.Builder build = new AlertDialog.Builder(mContext);
    		build.setTitle("");
    		build.setMessage(mAlertTips);
    		build.setPositiveButton("종료할게요", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gameExit();
				}
			});
    		build.setNegativeButton("좀더 할래요",null);
    		build.show();    		
        };
    };
    
	@Override
    protected void onCreate(Bundle savedInstanceState)
    { 
		super.onCreate(savedInstanceState);
		mContext=this;
		
				
		
		// Must run before any PushNotice or CancelNotice call, since those use mManager.
		noticeInit();
		
		iapInit();

    }	
	private void iapInit(){

		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) {
		        Log.d(TAG, "Setup finished.");
		 
		        // On failure an error dialog is shown and iap_is_ok stays false, so later
		        // purchase, consume and query calls are refused or ignored.
		        if (!result.isSuccess()) {
		            complain("Problem setting up in-app billing: " + result);
		            return;
		        } 
		        iap_is_ok = true;
		    }
		});	
	}
	/**
	 * Shows the SKU as a toast and forwards it to "MainCamera" on the UI thread, then launches the
	 * purchase with an empty payload. purchaseGoodID is not updated here, so the FinishedPurchase
	 * message carries the previously stored value.
	 */
	protected void Pay(String buykey)	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), buykey,
						Toast.LENGTH_SHORT).show();
				SendToUnityMessage(buykey);
			}
		});
		String payload = "";	
		mHelper.launchPurchaseFlow(this, buykey, RC_REQUEST, mPurchaseFinishedListener, payload);	
	}		
	/**
	 * extraData is passed to Google Play as the developer payload; goodID is both the SKU bought
	 * and the value returned as the message's last field.
	 */
	public void PurchaseGood(String goodID,String extraData)
	{			
		if(iap_is_ok)
		{
			purchaseGoodID=goodID;
			mHelper.flagEndAsync();
			mHelper.launchPurchaseFlow(this, goodID, RC_REQUEST, mPurchaseFinishedListener, extraData);		
		}
		else{			 
			// Reached when setup has not finished yet or has failed.
			showMessage("提示","Google Play初始化失敗,當前無法進行支付，請確定您所在地區支援Google Play支付或重啟遊戲再試！");
		}		
	}

	public void ConsumeGood(String goodID)
	{
		if(iap_is_ok)
		{
			endConsumeSkuID=goodID;
			// The query runs on the Handler's thread; the consume itself happens later in
			// mEndConsumeListener.
			endConsumeHandler.sendEmptyMessage(0);
		}		
	}
    public void QueryPurchase()
    {    	    	
		if(iap_is_ok)
		{
			queryHandler.sendEmptyMessage(0);
		}
    }
    
    private void showMessage(String title,String message)
    {
    	new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
    }
    
    private void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // IabHelper claims results carrying its own request code (RC_REQUEST); any other result
	    // falls through to the default handling.
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void noticeInit()
	{
		mManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE); 
	}
	
	public void PushNotice(int type,int sec,String msg)
	{		
		pushNotice(type,sec,msg);
	}
	
	public void CancelNotice(int type)
	{
		cancelNotice(type);
	}
	/**
	 * Cancels only these fixed types; alarms scheduled with any other type stay pending.
	 */
	public void CancelAllNotice(){

		cancelNotice(11);
		cancelNotice(12);
		cancelNotice(13);
		cancelNotice(14);
		cancelNotice(15);
		cancelNotice(16);

		cancelNotice(21);		
		cancelNotice(31);
	}
	
	/**
	 * The type is the PendingIntent request code, so each type holds at most one alarm: scheduling
	 * the same type again replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new
	 * message text.
	 */
	private void pushNotice(int type,int sec,String msg)
	{
		System.out.println("Ready 1: type="+type+", sec="+sec+", msg="+msg);

		boolean isLoop = false;
		long triggerAtTime = 0;
		
		Bundle bundle = new Bundle();
	    bundle.putString("msg", msg);
	    
	    Intent intent = new Intent(mContext,NoticeReceiver.class);
	    intent.setAction("gamefy.ah.uc.NoticeReceiver");
	    intent.putExtras(bundle);
	    PendingIntent pi = PendingIntent.getBroadcast(mContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	    // Types in the 30s repeat; all others fire once
	    switch(type/10){
	    case 3:
	    	isLoop = true;
	    	break;
	    default:
	    	isLoop = false;
	    }
    
	    // Repeating alarms use the elapsed clock from now, so the first notice fires at once and
	    // then every sec seconds, e.g. sec=3600 gives a 3,600,000 ms interval. One-shot alarms use
	    // wall-clock time now plus sec.
	    if (isLoop) {
			triggerAtTime = SystemClock.elapsedRealtime();
            mManager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, sec*1000, pi);		            
	    } else {
	    	System.out.println("Ready 2");
	    	Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, sec);
			triggerAtTime = calendar.getTimeInMillis();
		    mManager.set(AlarmManager.RTC, triggerAtTime, pi);		    
	    }	    	    
	}
	
	private void cancelNotice(int type)
	{
		// Matches the scheduled intent by component, action and request code; extras are not
		// compared, so no message text is needed to cancel.
		Intent intent = new Intent(mContext,NoticeReceiver.class);
		intent.setAction("gamefy.ah.uc.NoticeReceiver");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mManager.cancel(pendingIntent);
	}	
	
	/**
	 * Returns "mac|ip"; the ip part stays empty when the reported address is 0, for example when
	 * Wi-Fi is not connected.
	 */
	public String QueryMacIpAddress() {
		String mac = "";
		String ip = "";
		WifiInfo wi = null;		
	    WifiManager wifiMgr = (WifiManager)getSystemService(WIFI_SERVICE);
		if(wifiMgr != null){
			wi = wifiMgr.getConnectionInfo();
			mac = wi.getMacAddress();
			int intip = wi.getIpAddress();
			if(intip != 0)
				ip = int2ip(intip);
		}
		return mac+"|"+ip;
	}
	private String int2ip(long ipInt) {
		StringBuilder sb = new StringBuilder();
		sb.append(ipInt & 0xFF).append(".");
		sb.append((ipInt >> 8) & 0xFF).append(".");
		sb.append((ipInt >> 16) & 0xFF).append(".");
		sb.append((ipInt >> 24) & 0xFF);
		return sb.toString();
	}	
	
	/**
	 * Routes through a Handler so the dialog is built on the thread that owns keyDownHandler.
	 */
	public void BackKeyDown(){		
		keyDownHandler.sendEmptyMessage(0);
	}
	
	public void ShowKeyBackAlert(String showTips){
		mAlertTips="정말 나가시겠습니까?";
		alertHandler.sendEmptyMessage(0);
	}
	
	public void ExitGame(){
		gameExit();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event ) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * finish alone would leave the process alive; System.exit then ends it, including the Unity
	 * player.
	 */
	private void gameExit(){
		finish();
		System.exit(0);	
	}
    
	/**
	 * Calls the method named funcName on the Unity GameObject "LowerAPI", passing msg as its
	 * single string argument.
	 */
	private void UnitySendMsg(String funcName,String msg)
	{
		UnityPlayer.UnitySendMessage("LowerAPI", funcName, msg);
	}
	void SendToUnityMessage(String Sendmessage){
		UnityPlayer.UnitySendMessage("MainCamera","Messgae",Sendmessage);
	}
}

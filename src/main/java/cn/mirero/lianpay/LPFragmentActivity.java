/*
 * Runs the whole payment flow in one activity and reports the outcome to the callback captured
 * from LPPayApi.payCallback before finishing. onCreate parses the "paramStr" extra into PayParams.
 * If the user is logged in, it hands off to CommonUtil.startPay, and the answer comes back through
 * onActivityResult; otherwise it shows the login fragment. After that, the fragment listeners
 * drive the screens inside the "fragment_lian_pay" container: a login leads to the order screen,
 * the order screen can open the method screen and come back, and a successful payment shows the
 * result screen. isPayRep decides what the back key does, and onDestroy resets the shared
 * PayParams, UserBean and EventTracker state.
 */
package cn.mirero.lianpay;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;

import cn.mirero.processor.CommonUtil;
import cn.mirero.processor.EventTracker;
import cn.mirero.processor.ResUtil;
import cn.mirero.processor.ToastUtil;
import cn.mirero.support.PayParams;
import cn.mirero.support.UserBean;

/**
 * 支付主界面Activity类
 */
public class LPFragmentActivity extends FragmentActivity {
    protected static final String TAG ="MainActivitysdk";
    /**
     * Request parameters parsed from paramStr. Being non-null also tells removeCache that onCreate
     * got far enough to set up the shared PayParams.
     */
    private PayParams lpReqParams;
    
    private Context context;
    private LPCallBack callback;
    /**
     * True while the login or order screen is up, including while the method screen sits on top,
     * so the back key opens the exit dialog. It is set false only by jumpResultFragment.
     */
    private Boolean isPayRep =false;
    private String paramStr;
    private FragmentTransaction beginTransaction;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// A missing "paramStr" extra reports 12000 and closes before anything else is set up, so
    	// every other field stays null.
    	paramStr = this.getIntent().getStringExtra("paramStr");
    	if(paramStr == null){
    		super.onCreate(savedInstanceState);
    		if (LPPayApi.payCallback != null) {
    			LPPayApi.payCallback.done(new LPPayResult(12000, "参数不合法"));
    		}
    		finish();
    		return;
    	}
    	
        super.onCreate(savedInstanceState);

        // Context used for resource lookups, toasts and EventTracker.reset in removeCache.
        context = LPFragmentActivity.this;
        // The callback is read once here, so every later result goes to this captured reference
        // even if LPPayApi.payCallback is replaced afterwards.
        callback  = LPPayApi.payCallback;
        
        // The layout is looked up by name at runtime through ResUtil. Every fragment transaction
        // below targets the id "fragment_lian_pay", so this layout has to provide that container.
        int main_layoutId = ResUtil.getLayoutId(context, "activity_main_sdk");
        setContentView( main_layoutId);
        
        // The request parameters must be created before parseParams; a non-null result means the
        // parameters were rejected.
        lpReqParams = PayParams.getInstance(context);
        
        String validateResult = lpReqParams.parseParams(paramStr);
       
        //参数不合法
        if (validateResult != null) {
        	// 回调用户
            LPPayResult payResult = new LPPayResult(12000, "参数不合法");
            if (callback != null) {
            	callback.done(payResult);
    		}
            LPFragmentActivity.this.finish();
        }else{
            // When already logged in, the fragments are skipped and the wallet pay screen is
            // started directly; otherwise the login screen comes first, and its success leads to
            // the order screen.
            if( CommonUtil.isLoggedIn(context) ) {
            	  jumpLianPay();
            }else{
            	  jumpLoginFragment();
            }
        }
    } 
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  

        switch (requestCode) {  
            case CommonUtil.REQUEST_WALLET_PAY:  
                if (resultCode == RESULT_OK) {  
                    // These defaults apply when the result has no Intent: payCode -1 then maps to
                    // code 10000 below.
                    String payMsg = "未知信息";
                    int payCode = -1;
                    
                    if(data !=null){    
                        boolean payStatus = data.getBooleanExtra("payStatus", false);  
                        payMsg = data.getStringExtra("payMsg");
                        payCode = data.getIntExtra("result_code", -1);
                        // The message is rebuilt from all three extras. For example, payStatus
                        // true, payMsg "ok" and result_code 0 give " payStatus = true payMsg = ok
                        // payCode = 0".
                        payMsg = " payStatus = " + payStatus + " payMsg = " + payMsg + " payCode = " + payCode;
                    }  
                    
                    // The wallet code is mapped as 0 to 0, -1 to 10000 and 99999999 to 99999. Any
                    // other payCode keeps the default 10000.
                    int code = 10000;
                    switch(payCode){
                    case 0:
                    	code = 0;
                    	break;
                    case -1:
                    	code = 10000;
                    	break;
                    case 99999999: //成功
                    	code = 99999;
                    	break;
                    }    
                    // The text sent back is "30000" joined directly to payMsg, for example "30000
                    // payStatus = true payMsg = ok payCode = 0".
                    LPPayResult payResult = new LPPayResult(code, "30000" + payMsg);
                    if (callback != null) {
                        callback.done(payResult);
                    }
                    LPFragmentActivity.this.finish();
                }  
        }  

    }  
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeCache();
	}
	
	/**
	 * Resets the shared state the flow used. PayParams is cleared only if onCreate created it,
	 * while UserBean and EventTracker are reset even after the early return in onCreate.
	 */
	private void removeCache(){
		if(lpReqParams != null){
			PayParams.clear();
		}
		UserBean.getInstance().clear();
		EventTracker.reset(context);
	}
    
    private void jumpLianPay(){
    	// A non-null message is treated as a failure to start the payment and is reported with
    	// code 30000 before finishing. On null, the outcome arrives later through
    	// onActivityResult.
    	String msg = CommonUtil.startPay(LPFragmentActivity.this, lpReqParams.getSerialNumber());
    	if(msg != null){
    		LPPayResult payResult = new LPPayResult(30000, msg);
	        if (callback != null) {
	        	callback.done(payResult);
			}
	        LPFragmentActivity.this.finish();
    	}
    }

    //登录界面
    private void jumpLoginFragment(){
    	// Set before the login screen shows, so a back press asks for confirmation instead of
    	// leaving.
    	isPayRep = true;
        LPLoginFragment loginFragment = new LPLoginFragment();
        loginFragment.setBtnClickListener(logBtnClickListener);
        
        FragmentTransaction transaction = getFragmentManager().beginTransaction();   
        // replace removes whatever fragment currently fills the container.
        transaction.replace(ResUtil.getId(context, "fragment_lian_pay"), loginFragment);    
        transaction.commit();
    }
  
    //订单界面
    private void jumpOrderFragment(){
    	isPayRep = true;
		// Kept in a field because jumpMethodFragment detaches this exact instance.
		orderFragment= new LPOrderFragment();
        orderFragment.setClickListener(payBtnClickListener);
        
        beginTransaction = getFragmentManager().beginTransaction();   
        // A new order fragment is created each time. replace clears the fragments added to the
        // container, including a method fragment added on top.
        beginTransaction.replace(ResUtil.getId(context, "fragment_lian_pay"), orderFragment);   
        beginTransaction.commit();
    }
    
    //结果界面
    private void jumpResultFragment(boolean payStatus){
        // False here, so the back key on the result screen reaches the second check in onKeyDown
        // and finishes with success.
        isPayRep = false;
    	LPResultFragment resultFragment = new LPResultFragment();
		Bundle arguments = new Bundle();
		// In practice this is always true, because onToPayClick calls jumpResultFragment only when
		// payStatus is true.
		arguments.putBoolean("payStatus", payStatus);
    	
		resultFragment.setArguments(arguments);
		resultFragment.setClickListener(resultBtnClickListener);
    	
        beginTransaction = this.getFragmentManager().beginTransaction();
        beginTransaction.replace(ResUtil.getId(context, "fragment_lian_pay"), resultFragment);
        beginTransaction.commit();
    }
    
    //选择支付方式界面
    private void jumpMethodFragment(){
    	// The method screen is added rather than swapped in, after the order fragment is detached.
    	// Coming back builds a fresh order fragment through jumpOrderFragment instead of
    	// reattaching the old one. This relies on orderFragment already being set, which holds
    	// because only the order listener calls here.
    	LPMethodFragment methodFragment = new LPMethodFragment();
    	methodFragment.setClickListener(methodBtnClickListener);
    	
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.detach(orderFragment);//将orderFragment拿走
        transaction.add(ResUtil.getId(context, "fragment_lian_pay"), methodFragment);
        transaction.commit();
    }
    
    LPLoginFragment.LPLogBtnClickListener logBtnClickListener = new LPLoginFragment.LPLogBtnClickListener() {
		
		//返回键
		@Override
		public void onBackClick(boolean isDown) {
			showDialog();
		}
		
		@Override
		public void onLogin(boolean isLogin,String msg) {
	        // A successful login moves to the order screen. A failure stays on the login screen
	        // and toasts the message with "152" appended.
	        if(isLogin){
	        	jumpOrderFragment();
	        }else{
	        	ToastUtil.showToast(context, msg+"152");
	        }
		}
	};
    
    LPOrderFragment.LPPayBtnClickListener payBtnClickListener = new LPOrderFragment.LPPayBtnClickListener() {
		
		@Override
		public void onToPayClick(boolean payStatus,String... params) {
			// A failed payment is ignored here, so the user stays on the order screen; the pay
			// task has already shown the error. The extra params are not used.
			if(payStatus){
				jumpResultFragment(payStatus);
			}
		}
		
		@Override
		public void onSelectMethod(int tag) {
			// The tag is not used; the method screen always opens the same way.
			jumpMethodFragment();
		}
		
		@Override
		public void onBackClick(boolean isDown) {
			showDialog();
		}
	};
    
    LPMethodFragment.LPMethodBtnClickListener methodBtnClickListener = new LPMethodFragment.LPMethodBtnClickListener() {

		// Both choosing a method and backing out rebuild the order screen. The order fragment
		// reads the card from UserBean in initData, so the params passed here are not used.
		@Override
		public void onSelectClick(String... params) {
			jumpOrderFragment();
		}

		@Override
		public void onBackClick(boolean isDown) {
			jumpOrderFragment();
		}
	};
    
    LPResultFragment.LPResultBtnClickListener resultBtnClickListener = new LPResultFragment.LPResultBtnClickListener() {

		@Override
		public void onFinishClick(boolean isDown) {
	        // Success is reported as 99999, the same code onActivityResult produces for wallet
	        // code 99999999.
	        LPPayResult payResult = new LPPayResult(99999, "支付成功");
            if (callback != null) {
            	callback.done(payResult);
			}
            LPFragmentActivity.this.finish();
		}
	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
     
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	  // While isPayRep is true the back key only asks first; on the result screen it finishes as
	  // the finish button does. Other keys go to the superclass.
	  if ( (keyCode == KeyEvent.KEYCODE_BACK) && isPayRep)  {  
	      showDialog();  
	      return true;
	  }  
	  if (keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().findFragmentById(ResUtil.getId(this, "fragment_lian_pay")) instanceof LPResultFragment) {
	      resultBtnClickListener.onFinishClick(true);
	      return true;
	  }
	  return super.onKeyDown(keyCode, event);  
	}  
	/**
	 * Confirming goes through ExitPay and reports a cancel; the negative button only closes the
	 * dialog and stays on the current screen.
	 */
	private void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否确认退出?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
                LPFragmentActivity.this.ExitPay();
            }
        });  

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();
            }
        });  

        builder.create().show();  
	}

    protected void ExitPay() {
		// Code 0 is also what a wallet result_code of 0 maps to in onActivityResult, so only the
		// message tells a user cancel apart from that case.
		LPPayResult payResult = new LPPayResult(0, "用户取消");
		if (callback != null) {
			callback.done(payResult);
		}
		LPFragmentActivity.this.finish();
	}

	/**
	 * Null until jumpOrderFragment runs for the first time.
	 */
	private LPOrderFragment orderFragment;
}

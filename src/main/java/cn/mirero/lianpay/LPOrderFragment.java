/*
 * Order screen: it shows the goods, the amount, the account and the chosen card, then runs the
 * payment and reports the result to the host. initData fills the views from the UserBean singleton
 * and the PayParams request; it runs once the views are built and again on each resume. The pay
 * button shows a progress dialog and starts LPPayTask. The task sends the serial number, login
 * details, MD5 pay password and card agreement number to NetworkApi.pay, and passes the outcome to
 * onToPayClick. Back and the method row are forwarded to the LPPayBtnClickListener, and destroying
 * the view cancels a running task.
 */
package cn.mirero.lianpay;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.passguard.PassGuardEdit;
import cn.mirero.processor.BankUtil;
import cn.mirero.processor.CommonUtil;
import cn.mirero.processor.EventTracker;
import cn.mirero.processor.NetResult;
import cn.mirero.processor.ResUtil;
import cn.mirero.processor.ToastUtil;
import cn.mirero.support.BankCard;
import cn.mirero.support.NetworkApi;
import cn.mirero.support.PayParams;
import cn.mirero.support.UserBean;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单支付界面
 */
public class LPOrderFragment extends Fragment {

    private View view;
    private LPFragmentActivity activity;
    
    //订单相关
    private Button ordBackBtn;//返回按钮
    private TextView ordTitleTv;
    private TextView ordGoodsTitleTv;
    private TextView ordAccountTv;
    private RelativeLayout ordPayMethodRl;
    private TextView ordPayMethodTv;
    private TextView ordSumTv;
    private Button ordPayBtn;
    private PassGuardEdit ordPayPasswordPge;
    
    protected LPPayTask payTask;//去支付
    private UserBean userBean;
    protected ProgressDialog progressDialog;
    /**
     * Re-read from UserBean.card in every initData, so a card change shows when the screen resumes
     * or is rebuilt.
     */
    private BankCard card;//选中的支付方式
    private PayParams reqParams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        activity = (LPFragmentActivity) getActivity();
        int lp_order_fragmentId = ResUtil.getLayoutId(activity, "lp_order_fragment");
        // Source of the goods name, yuan amount and serial number used on this screen.
        reqParams = PayParams.getInstance(activity);
        view = inflater.inflate(lp_order_fragmentId, container,false);
        if(view != null){
            initView();
        }
        return view;
    }
    
    private void initView(){
        ordBackBtn = (Button) view.findViewById(ResUtil.getId(activity, "btn_order_back") );// 返回按钮
        ordTitleTv = (TextView) view.findViewById(ResUtil.getId(activity, "tv_order_title"));
        ordGoodsTitleTv = (TextView) view.findViewById(ResUtil.getId(activity, "tv_goods_title"));
        ordAccountTv = (TextView) view.findViewById(ResUtil.getId(activity, "tv_order_account"));
        ordPayMethodRl = (RelativeLayout) view.findViewById(ResUtil.getId(activity, "rl_order_payment_method"));
        ordPayMethodTv = (TextView) view.findViewById(ResUtil.getId(activity, "tv_order_payment_method"));
        ordSumTv = (TextView) view.findViewById(ResUtil.getId(activity, "tv_order_sum"));
        ordPayPasswordPge = (PassGuardEdit) view.findViewById(ResUtil.getId(activity, "edt_passguard_pay_password"));// 密码
        ordPayBtn = (Button) view.findViewById(ResUtil.getId(activity, "btn_order_pay"));

        ordBackBtn.setOnClickListener(backListener);//设置返回按钮
        ordPayBtn.setOnClickListener(payListener);//设置支付按钮
        ordPayMethodRl.setOnClickListener(selectListener);//设置选择支付方式

        // Same rule as the login password: any six or more characters.
        CommonUtil.setPattern(ordPayPasswordPge, "^.{6,}$");
        initData();
    }
    
    private void initData(){
        userBean = UserBean.getInstance();
        if(userBean != null){
            card = userBean.card;
            String mobileNo = userBean.getMobileNo() ;
            // The title puts the mobile number on its own line after "订单详情".
            ordTitleTv.setText("订单详情\n\r"+mobileNo);
            ordAccountTv.setText(mobileNo);
        }
        if(card != null){
        	 // Shows the bank name and the last four digits of the card. For example, card number
        	 // "6222000011112222" with bank "X" gives "X(2222)". A card number shorter than four
        	 // characters would throw here.
        	 String payMethod = card.getBankName()+"("+card.getCardNo().substring(card.getCardNo().length()-4, card.getCardNo().length())+")";
             ordPayMethodTv.setText(payMethod);
        }else{
        	ordPayMethodTv.setText("选择支付方式");
        }
        
        if (reqParams != null) {
        	 String goodsName = reqParams.getGoodsName();
             ordGoodsTitleTv.setText(goodsName);
             // Appends "元" to whatever getAmountYuan returns.
             ordSumTv.setText(reqParams.getAmountYuan() + "元");
		}
       
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Runs again after onCreateView's first call so that data changed while the screen was
		// paused is shown; the views already exist by then.
		this.initData();
	}

    

	@Override
	public void onDestroyView() {
		// Detaching for the method screen and replacing with the result screen both end up here,
		// so a running pay task is cancelled whenever the screen goes away.
		EventTracker.onPageEnd(activity, "pay_method");
		if(payTask != null){
			payTask.cancel(true);
		}
		super.onDestroyView();
	}


	OnClickListener selectListener = new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			if(clickListener != null){
				// The tag passed is always 0.
				clickListener.onSelectMethod(0);
			}
		}
	};
	
    OnClickListener backListener = new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			if(clickListener != null){
				clickListener.onBackClick(true);
			}
		}
	};
    
    OnClickListener payListener = new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			//添加请求加载
	        progressDialog = new ProgressDialog(activity);
	        progressDialog.setTitle("加载");
	        progressDialog.setMessage("程序正在加载，请稍候...");
	        progressDialog.setCanceledOnTouchOutside(false);
	        if (!progressDialog.isShowing()) {
	            progressDialog.show();
	        }
	        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	            @Override
	            public void onDismiss(DialogInterface arg0) {
	                if(payTask != null){
	                	payTask.cancel(true);
	                }
	            }
	        });
	        // Each click starts a new task and overwrites the field that the dismiss listener and
	        // onDestroyView cancel.
	        payTask = new LPPayTask();
	        payTask.execute();
		}
	};
	
	  //确定支付方式结果返回
    interface LPPayBtnClickListener {
		public void onBackClick(boolean isDown);

		public void onSelectMethod(int tag);
		
		public void onToPayClick(boolean payStatus,String... params);
	}
    private LPPayBtnClickListener clickListener;
    public void setClickListener(LPPayBtnClickListener listener){
        clickListener = listener;
    }
    
    class LPPayTask extends AsyncTask<String, Void, Boolean> {
        private NetResult payResult;
        Exception exception;
        String strError;
        private boolean isPayStatus;

        private LPPayTask() {}

        /**
         * Any exception thrown here, including one from BankUtil.check or from reading the card,
         * is stored and later shown as the network-error toast.
         */
        @Override
        protected Boolean doInBackground(String... args) {
            try {
            	// The bank name is checked before the request is built; if the check throws, no
            	// request is sent.
            	BankUtil.check(card.getBankName());
            	String agreementNo=card.getAgreementNo();
            	//最终支付方法
                Map<String, Object> params = new HashMap<String, Object>();
                
                params.put("s_gatewayjnl_no",reqParams.getSerialNumber() );
                params.put("s_login_name", userBean.getMobileNo());
                params.put("l_login_type", userBean.getLoginNameType());
                // The pay password is read as an MD5 digest and sent as s_zpk_pin.
                String payPassword = ordPayPasswordPge.getMD5();
				
                params.put("s_zpk_pin", payPassword);
                params.put("l_agrno_confirm_type", "1");
                params.put("s_kpay_agrno", agreementNo);
                // Account number and bank code are sent empty; the payment is identified by the
                // agreement number with confirm type "1".
                params.put("s_bank_acct_no", "");
                params.put("s_cobank_code", "");
                
                payResult = NetworkApi.pay(activity, params);
            }  catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            
            if (payResult != null) {
                return true;
            }
            return false;
        }
   
        
        
		@Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed first, and that also runs the cancel listener on the task
            // that has already finished.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if (exception != null) {
                ToastUtil.showToast(activity, "网络异常，请重试!");
                return;
            }
            
            if (result) {
                String code = payResult.code;
                // On "99999999" the listener gets true and "支付成功", and the activity then shows the
                // result screen.
                if ("99999999".equals(code)) {
                    isPayStatus = true;
                    strError = "支付成功";
                } else{
                	isPayStatus = false;
                	strError = payResult.message;
                	// On failure the server message is shown here. The listener still gets false,
                	// which the activity ignores, so the user can try again on this screen.
                	ToastUtil.showTip(activity, strError);
                }
                
                if(clickListener != null){
                    clickListener.onToPayClick(isPayStatus,strError);
                }
            } else {
                // Reached when the request returned null without throwing; the listener is not
                // called.
                ToastUtil.showToast(activity, "网络异常，请重试!");
            }
            super.onPostExecute(result);
        }
        @Override
        protected void onCancelled() {
            // Clears the field, unless it already holds a newer task, so the dismiss listener does
            // not cancel this task again.
            if (payTask == this) {
                payTask = null;
            }
            super.onCancelled();
        }
    }
}

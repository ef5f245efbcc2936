/*
 * Login screen: it checks the account name and password, then logs in on a background thread and
 * reports the result to the host. login() strips spaces from the account, takes the password as an
 * MD5 digest from the PassGuardEdit and picks a login type; it then validates the input, shows a
 * progress dialog and starts LPLoginTask. The task calls NetworkApi.login. On code "99999999" it
 * fills the shared UserBean and calls onLogin on the registered LPLogBtnClickListener, and network
 * failures only produce a toast. Dismissing the progress dialog cancels the running task, and the
 * back button is forwarded as onBackClick.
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
import android.widget.EditText;

import cn.passguard.PassGuardEdit;
import cn.mirero.processor.CommonUtil;
import cn.mirero.processor.NetResult;
import cn.mirero.processor.ResUtil;
import cn.mirero.processor.StringUtil;
import cn.mirero.processor.ToastUtil;
import cn.mirero.support.NetworkApi;
import cn.mirero.support.UserBean;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录界面
 */
public class LPLoginFragment extends Fragment {
        
    /**
     * Compared against CommonUtil.getLoginType. Any type other than "1" or "2", including "3",
     * only gets the non-empty check in login().
     */
    private final String LoginType_Mobile = "1"; //使用手机号
    private final String LoginType_Email = "2";  //使用电子邮件
    private final String LoginType_Nick = "3"; //使用昵称
    

    private View view;
    private LPFragmentActivity activity;
    //登录首页控件 Login
    private Button logBackBtn;// 返回按钮
    private EditText logAccountEdt;// 登录账号
    private PassGuardEdit logPasswordPGE;// 登录密码
    private Button logLoginBtn; //登录按钮

    
    private LPLoginTask loginTask;
    private ProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The cast requires the host to be LPFragmentActivity; any other host throws
        // ClassCastException here.
        activity = (LPFragmentActivity) getActivity();
        int lp_login_fragmentId = ResUtil.getLayoutId(activity, "lp_login_fragment");
        view = inflater.inflate(lp_login_fragmentId, container,false);

        if(view != null){
            initView();
        }
        return view;
    }
    
    private void initView(){
        logBackBtn = (Button) view.findViewById(ResUtil.getId(activity, "btn_login_back") );// 返回按钮
        logAccountEdt = (EditText) view.findViewById(ResUtil.getId(activity, "edt_login_account"));// 登录账号
        logPasswordPGE = (PassGuardEdit) view.findViewById(ResUtil.getId(activity, "pge_login_password"));// 登录密码
        logLoginBtn = (Button) view.findViewById(ResUtil.getId(activity, "btn_login"));  //登录按钮

        logLoginBtn.setOnClickListener(logLoginListener);
        logBackBtn.setOnClickListener(logBackListener);
        // The regex matches any string of six or more characters, so "abc12" fails and "abc123"
        // matches.
        CommonUtil.setPattern(logPasswordPGE, "^.{6,}$");
    }
    
    OnClickListener logBackListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if( clickListener != null){
                clickListener.onBackClick(true);
            }
        }
    };
    
    OnClickListener logLoginListener = new OnClickListener() { 
        @Override
        public void onClick(View arg0) {
            login();
        }
    };
    
    
    // 登录按钮点击处理方法
    private String loginName;
    private String loginPassword,loginType;
    private void login() {
    	// All spaces are removed before the type check, so "a b c" becomes "abc".
    	loginName = logAccountEdt.getText().toString().replaceAll(" ", "");
        // Only the MD5 digest is kept, and it is what the request sends as loginPwd.
        loginPassword = logPasswordPGE.getMD5();
        // The type is worked out from the cleaned name, and the validation branch below depends on
        // it.
        loginType = CommonUtil.getLoginType(loginName);
        
        if (LoginType_Mobile.equals(loginType)) {// 手机登陆
            if (StringUtil.isEmpty(loginName) || !CommonUtil.isMobileNo(loginName)) {
                ToastUtil.showTip(activity, "请输入正确手机号！");
                return;
            }
        } else if (LoginType_Email.equals(loginType)) {
            if (StringUtil.isEmpty(loginName) || !CommonUtil.isEmail(loginName)) {
                ToastUtil.showTip(activity, "请输入正确邮箱地址！");
                return;
            }
        } else {
            if (StringUtil.isEmpty(loginName)) {
                ToastUtil.showTip(activity, "请输入帐号！");
                return;
            }
        }
        // The password is checked only after the account passes, so at most one tip shows per
        // click.
        if (StringUtil.isEmpty(loginPassword)) {
            ToastUtil.showTip(activity, "请输入登录密码！");
            return;
        }
        
        //添加请求加载
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("加载");
        progressDialog.setMessage("程序正在加载，请稍候...");
        progressDialog.setCanceledOnTouchOutside(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // This listener also fires on the normal dismissal in onPostExecute, when cancel on a task
        // that has already finished has no effect.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if(loginTask != null){
                    loginTask.cancel(true);
                }
            }
        });
        
        // Each click starts a new task and overwrites the field. The task reads loginType,
        // loginName and loginPassword from the fragment, so they must be set before execute.
        this.loginTask = new LPLoginTask();
        this.loginTask.execute();
    }
    
    
    
    //登录结果返回
    interface LPLogBtnClickListener {

		public void onBackClick(boolean isDown);

		public void onLogin(boolean isLogin,String msg);

	}
    private LPLogBtnClickListener clickListener;
    public void setBtnClickListener(LPLogBtnClickListener listener){
        clickListener = listener;
    }
    
    /**
     * Runs the login request off the main thread and delivers the outcome on the main thread in
     * onPostExecute.
     */
    class LPLoginTask extends AsyncTask<String, Void, Boolean> {
        private NetResult loginResult;
        Exception exception;
        String strError;
        private boolean isLogin;

        private LPLoginTask() {}

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("operationType", "1");
                params.put("loginType", loginType);
                params.put("loginName", loginName);
                params.put("isLogin", "1");
                params.put("loginPwdType", "1");
                params.put("loginPwd", loginPassword);
                loginResult = NetworkApi.login(activity, params);
            }  catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            
            if (loginResult != null) {
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed first, and that also triggers the cancel listener.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // A stored exception takes precedence: the user sees a toast and the listener is not
            // called.
            if (exception != null) {
                ToastUtil.showToast(activity, "网络异常，请重试!");
                return;
            }
            
            if (result) {
                String code = loginResult.code;
                // "99999999" is the success code, but login can still fail here if the user data
                // does not parse, giving "用户信息有误".
                if ("99999999".equals(code)) {
                    UserBean userBean = UserBean.getInstance();
                    // The type is stored before parsing, so the order screen can later send it as
                    // l_login_type.
                    userBean.setLoginNameType(loginType);
                    isLogin = userBean.parseJson(loginResult.data);
                    strError = isLogin ? null : "用户信息有误";
                } else {
                    isLogin = false;
                    // strError is set whenever the login fails.
                    strError = loginResult.message;
                }
                
                // Both success and server-side failure go to the listener; the activity decides
                // what to show.
                if(clickListener != null){
                    clickListener.onLogin(isLogin,strError);
                }
            } else {
                // Reached when the request returned null without throwing.
                ToastUtil.showToast(activity, "网络异常，请重试!");
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Clears the field, unless it already holds a newer task, so the dismiss listener does
            // not cancel a finished task again.
            if (loginTask == this) {
                loginTask = null;
            }
            super.onCancelled();
        }
    }
}

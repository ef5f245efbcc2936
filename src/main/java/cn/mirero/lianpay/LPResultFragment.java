/*
 * Shows whether the payment succeeded, based on the boolean argument payStatus. It forwards clicks
 * on the finish button to the listener the host sets with setClickListener. Like the card list
 * screen, it binds its views by name through ResUtil after inflation and assumes the host is
 * LPFragmentActivity.
 */
package cn.mirero.lianpay;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.mirero.processor.ResUtil;

/**
 * 支付结果界面
 */
public class LPResultFragment extends Fragment {

    private View view;
    private LPFragmentActivity activity;

    private TextView resultStatusTv;
    private Button resultFinishBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        activity = (LPFragmentActivity) getActivity();
        int lp_result_fragmentId = ResUtil.getLayoutId(activity, "lp_result_fragment");
        view = inflater.inflate(lp_result_fragmentId, container, false);
        if(view != null){
            initView();
        }
        return view;
    }

    private void initView(){
        resultStatusTv = (TextView) view.findViewById(ResUtil.getId(activity, "tv_result_status"));
        resultFinishBtn = (Button) view.findViewById(ResUtil.getId(activity, "btn_result_finish"));

        // Both a missing Bundle and a missing key count as failure, because getBoolean defaults to
        // false; a fragment created without arguments therefore shows 支付失败.
        boolean payStatus = getArguments() != null && getArguments().getBoolean("payStatus");
        resultStatusTv.setText(payStatus ? "支付成功" : "支付失败");
        resultFinishBtn.setOnClickListener(finishListener);
    }

    OnClickListener finishListener = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            // With no listener set the click does nothing, so the host must set one before the
            // user can leave by this button.
            if(clickListener != null){
                clickListener.onFinishClick(true);
            }
        }
    };

    //结果界面按钮返回
    interface LPResultBtnClickListener {
        public void onFinishClick(boolean isDown);
    }
    private LPResultBtnClickListener clickListener;
    public void setClickListener(LPResultBtnClickListener listener){
        clickListener = listener;
    }
}

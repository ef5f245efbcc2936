/*
 * Lists the logged-in user's bank cards from UserBean inside LPFragmentActivity. Tapping a card
 * makes it UserBean's current card and hands its agreement number to the listener. The back button
 * only notifies the listener. The host must call setClickListener, because clicks made while no
 * listener is set do nothing. The activity and the views are bound in onCreateView, so initView
 * runs only after inflation gives a view.
 */
package cn.mirero.lianpay;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import cn.mirero.processor.ResUtil;
import cn.mirero.support.BankCard;
import cn.mirero.support.UserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择支付方式界面
 */
public class LPMethodFragment extends Fragment {

    private View view;
    private LPFragmentActivity activity;

    private Button methodBackBtn;//返回按钮
    private ListView methodCardsLv;//银行卡列表

    private List<BankCard> cards;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The cast requires the host to be LPFragmentActivity; any other activity throws
        // ClassCastException here.
        activity = (LPFragmentActivity) getActivity();
        int lp_method_fragmentId = ResUtil.getLayoutId(activity, "lp_method_fragment");
        view = inflater.inflate(lp_method_fragmentId, container, false);
        if(view != null){
            initView();
        }
        return view;
    }

    private void initView(){
        methodBackBtn = (Button) view.findViewById(ResUtil.getId(activity, "btn_method_back"));
        methodCardsLv = (ListView) view.findViewById(ResUtil.getId(activity, "lv_method_cards"));

        // A null list becomes an empty one, so both the adapter and the position lookup in
        // selectListener still work.
        cards = UserBean.getInstance().getCards();
        if(cards == null){
            cards = new ArrayList<BankCard>();
        }
        // Each card is listed as "BankName(last 4 digits)", as the order screen shows it.
        List<String> names = new ArrayList<String>();
        for(BankCard item : cards){
            String cardNo = item.getCardNo();
            // For example, card number 6222020000001234 ends its entry with (1234).
            names.add(item.getBankName()+"("+cardNo.substring(cardNo.length()-4)+")");
        }
        methodCardsLv.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));

        methodBackBtn.setOnClickListener(backListener);
        methodCardsLv.setOnItemClickListener(selectListener);
    }

    OnClickListener backListener = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            if(clickListener != null){
                clickListener.onBackClick(true);
            }
        }
    };

    OnItemClickListener selectListener = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
            // position can index cards directly because the adapter's names were built from cards
            // in the same order.
            BankCard card = cards.get(position);
            // The card is stored in UserBean before the listener is told, so whatever the listener
            // shows next can already read the new choice there.
            UserBean.getInstance().setCard(card);
            if(clickListener != null){
                clickListener.onSelectClick(card.getAgreementNo());
            }
        }
    };

    //选择支付方式结果返回
    interface LPMethodBtnClickListener {
        public void onBackClick(boolean isDown);

        public void onSelectClick(String... params);
    }
    private LPMethodBtnClickListener clickListener;
    public void setClickListener(LPMethodBtnClickListener listener){
        clickListener = listener;
    }
}

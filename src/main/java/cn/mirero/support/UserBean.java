/*
 * Holds one shared record of the signed-in user's profile and bank cards, filled from a server
 * JSON response. getInstance creates it on first call and returns the same object afterwards,
 * until clear detaches it. parseJson reads the userInfo string, then the optional cardInfos array,
 * and makes the first card the current one, which setCard can later replace.
 */
package cn.mirero.support;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserBean user base info bean
 */
public final class UserBean {
	private static UserBean userBean = null;
	
	private UserBean(){
		
	}

	public static UserBean getInstance() {
		if(null == userBean) {
			userBean = new UserBean();
		}
		return userBean;
	}
	
	/**
	 * Nulls the static reference and this object's card fields; the profile strings stay, so
	 * holders of this object still see them, while the next getInstance builds a new, empty
	 * object.
	 */
	public final void clear() {
		userBean = null;
		cards = null;
		card = null;
	}

	private String mobileNo;
	private String realName;
	private String realNameLevel;
	private String userNo;
	
	private String loginNameType;
	
	public ArrayList<BankCard> cards;
	
	public BankCard card;

	public final boolean parseJson(JSONObject jsonDataObject) {
		if(null == jsonDataObject) {
			return false;
		}
		// The profile arrives as a JSON string, not an object; a missing key yields an empty
		// string, which fails to parse and makes the method return false.
		String userInfo = jsonDataObject.optString("userInfo");
		try {
			JSONObject jsonObject = new JSONObject(userInfo);
			mobileNo = jsonObject.optString("mobileNo");
			realName = jsonObject.optString("realName");
			realNameLevel = jsonObject.optString("realNameLevel");
			userNo = jsonObject.optString("userNo");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		String cardStr = jsonDataObject.optString("cardInfos");
		// Without cardInfos, earlier cards and card are kept and true is returned.
		if(null == cardStr || cardStr.length() == 0){
			return true;
		}
		try {
			JSONArray jsonArray = new JSONArray(cardStr);
			// Replaced on each parse; if a later element fails, the partly filled list stays and
			// false is returned.
			cards = new ArrayList<BankCard>();
			for(int i=0;i<jsonArray.length(); i++) {
				BankCard item = new BankCard();
				JSONObject itemJson = (JSONObject) jsonArray.get(i);
				
				item.setBankCardNo(itemJson.optString("bankCardNo")); 
				item.setBankName(itemJson.optString("bankName"));
				item.setCardTypeCode(itemJson.optString("cardTypeCode"));
				
				item.setConPayProCode(itemJson.optString("conPayProCode"));
				item.setCustomerNo(itemJson.optString("customerNo"));
				// Keys are case-sensitive, so IfDefault and ProductName must arrive capitalized.
				item.setIfDefault(itemJson.optString("IfDefault"));
				item.setProductName(itemJson.optString("ProductName"));
				item.setProtocolNo(itemJson.optString("protocolNo"));
				item.setStatus(itemJson.optString("status"));
				item.setSysNo(itemJson.optString("sysNo"));
				
				cards.add(item);
			}
			// An empty array leaves card at its previous value.
			if(cards.size()>0){
				card = cards.get(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private String getUserNo() {
		return userNo;
	}
	private String getRealName() {
		return realName;
	}
	public final String getMobileNo() {
		return mobileNo;
	}
	private String getRealNameLevel() {
		return realNameLevel;
	}

	/**
	 * @return the card
	 */
	public final BankCard getCard() {
		return card;
	}

	/**
	 * @param card the card to set
	 */
	public final void setCard(BankCard card) {
		this.card = card;
	}

	/**
	 * @return the cards
	 */
	public final ArrayList<BankCard> getCards() {
		return cards;
	}
	
	public final String getLoginNameType() {
		return loginNameType;
	}

	public final void setLoginNameType(String loginNameType) {
		this.loginNameType = loginNameType;
	}
}

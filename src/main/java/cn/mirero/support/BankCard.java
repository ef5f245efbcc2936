/*
 * Mutable record of one bank card with a setter for each field. Only the bank name, the card
 * number and the agreement number have getters, and these three feed the card list and the pay
 * request.
 */
package cn.mirero.support;

/**
 * 银行卡信息, filled by UserBean.parseJson from the gateway's "cardInfos".
 */
public class BankCard {
	private String bankCardNo;
	private String bankName;
	private String cardTypeCode;
	private String conPayProCode; // 协议编号
	private String customerNo;
	private String ifDefault;
	private String productName;
	private String protocolNo;
	private String status;
	private String sysNo;

	public String getBankName() {
		return bankName;
	}

	/**
	 * Returns the full number; the card list shows only its last four digits.
	 */
	public String getCardNo() {
		return bankCardNo;
	}

	/**
	 * @return the agreement number, sent to the gateway as "s_kpay_agrno"
	 */
	public String getAgreementNo() {
		// The agreement number is the conPayProCode field, not protocolNo. StubGateway also checks
		// s_kpay_agrno against conPayProCode.
		return conPayProCode;
	}

	public void setBankCardNo(String bankCardNo) {
		this.bankCardNo = bankCardNo;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setCardTypeCode(String cardTypeCode) {
		this.cardTypeCode = cardTypeCode;
	}

	public void setConPayProCode(String conPayProCode) {
		this.conPayProCode = conPayProCode;
	}

	public void setCustomerNo(String customerNo) {
		this.customerNo = customerNo;
	}

	public void setIfDefault(String ifDefault) {
		this.ifDefault = ifDefault;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProtocolNo(String protocolNo) {
		this.protocolNo = protocolNo;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSysNo(String sysNo) {
		this.sysNo = sysNo;
	}
}

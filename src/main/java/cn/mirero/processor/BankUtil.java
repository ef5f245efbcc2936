/*
 * Throws IllegalArgumentException for a bank name that is null or empty; any other name passes.
 */
package cn.mirero.processor;

/**
 * 银行卡校验
 */
public final class BankUtil {

	private BankUtil() {
	}

	/**
	 * @throws IllegalArgumentException when the card has no bank name
	 */
	public static void check(String bankName) {
		if (StringUtil.isEmpty(bankName)) {
			throw new IllegalArgumentException("银行卡无银行名称");
		}
	}
}

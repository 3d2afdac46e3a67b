/*
 * Lists four ways of loading coins, and maps a stored name back to its constant.
 */
package st.brothas.mtgoxwidget.app.entity;

public enum CoinLoadType {

	COIN_CURRENCY_EXCHANGE,
	EXCHANGE_COIN_CURRENCY,
	COIN_EXCHANGE_CURRENCY,
	COIN_CURRENCY_LIVE_EXCHANGE;

	/**
	 * The match is exact and case-sensitive. It returns null for a null or unknown string, where
	 * valueOf would throw.
	 */
	public static CoinLoadType getCoinLoadTypeByName(String coinLoadTypeStr) {
		if (COIN_CURRENCY_EXCHANGE.name().equals(coinLoadTypeStr)) {
			return COIN_CURRENCY_EXCHANGE;
		}
		if (EXCHANGE_COIN_CURRENCY.name().equals(coinLoadTypeStr)) {
			return EXCHANGE_COIN_CURRENCY;
		}
		if (COIN_EXCHANGE_CURRENCY.name().equals(coinLoadTypeStr)) {
			return COIN_EXCHANGE_CURRENCY;
		}
		if (COIN_CURRENCY_LIVE_EXCHANGE.name().equals(coinLoadTypeStr)) {
			return COIN_CURRENCY_LIVE_EXCHANGE;
		}
		return null;
	}
}

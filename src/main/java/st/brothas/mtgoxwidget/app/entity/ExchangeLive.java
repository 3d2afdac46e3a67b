/*
 * Pairs an exchange key with a live flag.
 */
package st.brothas.mtgoxwidget.app.entity;

public class ExchangeLive {

	private String exchangeKey;
	/**
	 * A boxed Boolean, so it can hold null as well as true or false.
	 */
	private Boolean live;

	public ExchangeLive(String exchangeKey, Boolean live) {
		this.exchangeKey = exchangeKey;
		this.live = live;
	}

	public String getExchangeKey() {
		return exchangeKey;
	}

	public Boolean getLive() {
		return live;
	}

	@Override
	public String toString() {
		// For example, key "abc" with live true gives "abc live = true".
		return exchangeKey + " live = " + live;
	}
}

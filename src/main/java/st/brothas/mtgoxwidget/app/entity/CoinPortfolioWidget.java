/*
 * Holds one portfolio row for display: a coin key, quantity, total sum, currency and last price,
 * each with a getter and a setter.
 */
package st.brothas.mtgoxwidget.app.entity;

public class CoinPortfolioWidget {

	private String coinKey;
	private double quantity;
	private double totalSumm;
	private String currency;
	private double lastPrice;

	/**
	 * The argument order puts currency between totalSumm and lastPrice. Because three of the
	 * arguments are doubles, swapping two of them still compiles.
	 */
	public CoinPortfolioWidget(String coinKey, double quantity, double totalSumm, String currency, double lastPrice) {
		this.coinKey = coinKey;
		this.quantity = quantity;
		this.totalSumm = totalSumm;
		this.currency = currency;
		this.lastPrice = lastPrice;
	}

	public String getCoinKey() {
		return coinKey;
	}

	public double getQuantity() {
		return quantity;
	}

	public double getTotalSumm() {
		return totalSumm;
	}

	public double getLastPrice() {
		return lastPrice;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCoinKey(String coinKey) {
		this.coinKey = coinKey;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public void setTotalSumm(double totalSumm) {
		this.totalSumm = totalSumm;
	}

	public void setLastPrice(double lastPrice) {
		this.lastPrice = lastPrice;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
}

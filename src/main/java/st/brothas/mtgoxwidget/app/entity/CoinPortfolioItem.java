/*
 * Holds one portfolio entry: a coin key with a quantity and a total sum.
 */
package st.brothas.mtgoxwidget.app.entity;

public class CoinPortfolioItem {

	/**
	 * The key has no setter, while the quantity and the total can be changed after construction.
	 */
	private String coinKey;
	private double quantity;
	private double totalSumm;

	public CoinPortfolioItem(String coinKey, double quantity, double totalSumm) {
		this.coinKey = coinKey;
		this.quantity = quantity;
		this.totalSumm = totalSumm;
	}

	public String getCoinKey() {
		return coinKey;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getTotalSumm() {
		return totalSumm;
	}

	public void setTotalSumm(double totalSumm) {
		this.totalSumm = totalSumm;
	}
}

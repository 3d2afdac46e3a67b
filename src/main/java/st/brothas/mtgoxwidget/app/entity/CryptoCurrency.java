/*
 * Holds the market figures of one coin. It also provides four comparators and a list of matching
 * sort labels. A caller uses an index from the SORT_ constants to pick a label from
 * getSortChoices, and the comparator with the same meaning sorts the list.
 */
package st.brothas.mtgoxwidget.app.entity;

import android.content.Context;

import java.util.Comparator;

import st.brothas.mtgoxwidget.R;

public class CryptoCurrency {

	/**
	 * The values 0 to 3 match the order of the labels that getSortChoices returns.
	 */
	public static final int SORT_NAME = 0;
	public static final int SORT_PERCENT_CHANGE = 1;
	public static final int SORT_MARKET_CAP = 2;
	public static final int SORT_VOLUME_USD = 3;
	private int id;
	private String code;
	private String caption;
	private double priceUSD;
	private double priceBTC;
	private double volumeUSD;
	/**
	 * The field is spelled markedCap, and its getter and setter use the same spelling.
	 */
	private double markedCapUSD;
	private double percentChange;

	/**
	 * The comparators are public static fields that are not final, so any code can replace them.
	 */
	public static Comparator<CryptoCurrency> NAME = new Comparator<CryptoCurrency>() {

		@Override
		public int compare(CryptoCurrency o1, CryptoCurrency o2) {
			// Reversing the arguments and then negating gives ascending order. For example, with
			// "Bitcoin" and "Litecoin", o2.compareTo(o1) is positive, and times -1 is negative, so
			// "Bitcoin" sorts first. A null caption throws NullPointerException.
			return o2.getCaption().compareTo(o1.getCaption()) * -1;
		}
	};

	public static Comparator<CryptoCurrency> PERCENT_CHANGE = new Comparator<CryptoCurrency>() {

		@Override
		public int compare(CryptoCurrency o1, CryptoCurrency o2) {
			// Passing o2 first sorts in descending order, with the largest change first.
			// Double.compare treats NaN as greater than any number, so NaN values come first.
			return Double.compare(o2.getPercentChange(), o1.getPercentChange());
		}
	};

	public static Comparator<CryptoCurrency> MARKET_CAP = new Comparator<CryptoCurrency>() {

		@Override
		public int compare(CryptoCurrency o1, CryptoCurrency o2) {
			// Sorts in descending order, with the largest market cap first.
			return Double.compare(o2.getMarkedCapUSD(), o1.getMarkedCapUSD());
		}
	};

	public static Comparator<CryptoCurrency> VOLUME_USD = new Comparator<CryptoCurrency>() {

		@Override
		public int compare(CryptoCurrency o1, CryptoCurrency o2) {
			// Sorts in descending order, with the largest volume first.
			return Double.compare(o2.getVolumeUSD(), o1.getVolumeUSD());
		}
	};

	public CryptoCurrency(int id, String code, String caption, double priceUSD, double priceBTC,
			double volumeUSD, double markedCapUSD, double percentChange) {
		this.id = id;
		this.code = code;
		this.caption = caption;
		this.priceUSD = priceUSD;
		this.priceBTC = priceBTC;
		this.volumeUSD = volumeUSD;
		this.markedCapUSD = markedCapUSD;
		this.percentChange = percentChange;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public double getPriceUSD() {
		return priceUSD;
	}

	public void setPriceUSD(double priceUSD) {
		this.priceUSD = priceUSD;
	}

	public double getPriceBTC() {
		return priceBTC;
	}

	public void setPriceBTC(double priceBTC) {
		this.priceBTC = priceBTC;
	}

	public double getVolumeUSD() {
		return volumeUSD;
	}

	public void setVolumeUSD(double volumeUSD) {
		this.volumeUSD = volumeUSD;
	}

	public double getMarkedCapUSD() {
		return markedCapUSD;
	}

	public void setMarkedCapUSD(double markedCapUSD) {
		this.markedCapUSD = markedCapUSD;
	}

	public double getPercentChange() {
		return percentChange;
	}

	public void setPercentChange(double percentChange) {
		this.percentChange = percentChange;
	}

	/**
	 * Builds a new array on each call. Index i is the label for the SORT_ constant whose value is
	 * i.
	 */
	public static String[] getSortChoices(Context ctx) {
		return new String[] {
				ctx.getString(R.string.name),
				ctx.getString(R.string.change_24h),
				ctx.getString(R.string.market_cap),
				ctx.getString(R.string.volume_24h)
		};
	}
}

/*
 * Lists the chart time ranges that can be chosen. Each constant ties a short term string to a
 * button resource id, a shared date format from Constants and a millisecond span. getFromOrdinal
 * turns a stored ordinal back into a constant without throwing.
 */
package st.brothas.mtgoxwidget.app.entity;

import java.text.SimpleDateFormat;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;

public enum ChartPeriod {

	/**
	 * The periods from ten minutes up to a week use -1 as their span.
	 */
	TEN_MIN("10min", R.id.ten_min_btn, Constants.MIN_SDF, -1),
	HOUR("1h", R.id.one_hour_btn, Constants.MIN_SDF, -1),
	THREE_HOURS("3h", R.id.three_hours_btn, Constants.MIN_SDF, -1),
	TWELVE_HOURS("12h", R.id.twelve_hours_btn, Constants.MIN_SDF, -1),
	DAY("24h", R.id.one_day_btn, Constants.MIN_SDF, -1),
	WEEK("1w", R.id.one_week_btn, Constants.WEEK_SDF, -1),
	/**
	 * 1000 * 60 * 60 * 24 * 20L is 20 days, 1,728,000,000 ms. The L suffix makes
	 * the product long.
	 */
	MONTH("1m", R.id.one_month_btn, Constants.MONTH_SDF, 1000 * 60 * 60 * 24 * 20L),
	/**
	 * 1000 * 60 * 60 * 24 is 86,400,000 and fits in an int, and multiplying by 80L makes
	 * 6,912,000,000 ms as a long; without the L suffix the product would overflow int.
	 */
	THREE_MONTH("3m", R.id.three_month_btn, Constants.YEAR_SDF, 1000 * 60 * 60 * 24 * 80L),
	YEAR("1y", R.id.one_year_btn, Constants.YEAR_SDF, 1000 * 60 * 60 * 24 * 300L),
	/**
	 * Has the same 300-day span as YEAR; only its term, button and date format differ.
	 */
	TWO_YEAR("2y", R.id.two_year_btn, Constants.TWO_YEAR_SDF, 1000 * 60 * 60 * 24 * 300L),
	FIVE_YEAR("5y", R.id.five_year_btn, Constants.FIVE_YEAR_SDF, 1000 * 60 * 60 * 24 * 1000L),
	/**
	 * Uses the same date format as FIVE_YEAR; its span is 2000 days, 172,800,000,000 ms.
	 */
	TEN_YEAR("10y", R.id.ten_year_btn, Constants.FIVE_YEAR_SDF, 1000 * 60 * 60 * 24 * 2000L);

	private String term;
	private int btnId;
	private SimpleDateFormat simpleDateFormat;
	private long minMillisPeriod;

	private ChartPeriod(String term, int btnId, SimpleDateFormat simpleDateFormat, long minMillisPeriod) {
		this.term = term;
		this.btnId = btnId;
		this.simpleDateFormat = simpleDateFormat;
		this.minMillisPeriod = minMillisPeriod;
	}

	public String getTerm() {
		return term;
	}

	public int getBtnId() {
		return btnId;
	}

	public SimpleDateFormat getSimpleDateFormat() {
		return simpleDateFormat;
	}

	public long getMinMillisPeriod() {
		return minMillisPeriod;
	}

	/**
	 * For ordinals 0 to 10 this gives the same constant as values()[ordinal]. Any other value,
	 * including a negative or out-of-range one, falls through to TEN_YEAR instead of throwing.
	 */
	public static ChartPeriod getFromOrdinal(int ordinal) {
		if (ordinal == TEN_MIN.ordinal()) {
			return TEN_MIN;
		}
		if (ordinal == HOUR.ordinal()) {
			return HOUR;
		}
		if (ordinal == THREE_HOURS.ordinal()) {
			return THREE_HOURS;
		}
		if (ordinal == TWELVE_HOURS.ordinal()) {
			return TWELVE_HOURS;
		}
		if (ordinal == DAY.ordinal()) {
			return DAY;
		}
		if (ordinal == WEEK.ordinal()) {
			return WEEK;
		}
		if (ordinal == MONTH.ordinal()) {
			return MONTH;
		}
		if (ordinal == THREE_MONTH.ordinal()) {
			return THREE_MONTH;
		}
		if (ordinal == YEAR.ordinal()) {
			return YEAR;
		}
		if (ordinal == TWO_YEAR.ordinal()) {
			return TWO_YEAR;
		}
		if (ordinal == FIVE_YEAR.ordinal()) {
			return FIVE_YEAR;
		}
		return TEN_YEAR;
	}
}

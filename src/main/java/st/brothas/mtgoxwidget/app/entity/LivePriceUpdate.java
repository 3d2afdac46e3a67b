/*
 * Models the on and off setting for live price updates. It builds parallel label and value arrays
 * from values(), so index i of each array refers to the same constant.
 */
package st.brothas.mtgoxwidget.app.entity;

import android.content.Context;

import st.brothas.mtgoxwidget.R;

public enum LivePriceUpdate {

	ENABLED(R.string.lpu_enabled),
	DISABLED(R.string.lpu_disabled);

	private final int labelResId;

	private LivePriceUpdate(int labelResId) {
		this.labelResId = labelResId;
	}

	public int getLabelResId() {
		return labelResId;
	}

	/**
	 * Each label is read from string resources through the Context, in declaration order.
	 */
	public static String[] getLabels(Context ctx) {
		LivePriceUpdate[] elems = values();
		String[] result = new String[elems.length];
		for (int i = 0; i < elems.length; i++) {
			result[i] = ctx.getString(elems[i].getLabelResId());
		}
		return result;
	}

	/**
	 * Returns the constant names, such as "ENABLED", in the same order as getLabels.
	 */
	public static String[] getValues() {
		LivePriceUpdate[] elems = values();
		String[] result = new String[elems.length];
		for (int i = 0; i < elems.length; i++) {
			result[i] = elems[i].name();
		}
		return result;
	}

	/**
	 * Any ordinal other than that of DISABLED, including an invalid one, gives ENABLED.
	 */
	public static LivePriceUpdate getFromOrdinal(int ordinal) {
		if (ordinal == DISABLED.ordinal()) {
			return DISABLED;
		}
		return ENABLED;
	}
}

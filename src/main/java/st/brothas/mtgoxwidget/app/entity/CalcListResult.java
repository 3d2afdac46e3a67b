/*
 * Bundles a database Cursor with the names of its label, key and favorites columns and an int
 * index, all fixed at construction and only read back afterwards.
 */
package st.brothas.mtgoxwidget.app.entity;

import android.database.Cursor;

public class CalcListResult {

	private Cursor cursor;
	private String labelColumnName;
	private String keyColumnName;
	private String favoritesColumnName;
	/**
	 * Not checked against the cursor's row count, so any int the caller passes is kept as is.
	 */
	private int selectedIndex;

	public CalcListResult(Cursor cursor, String labelColumnName, String keyColumnName, String favoritesColumnName,
			int selectedIndex) {
		this.cursor = cursor;
		this.labelColumnName = labelColumnName;
		this.keyColumnName = keyColumnName;
		this.favoritesColumnName = favoritesColumnName;
		this.selectedIndex = selectedIndex;
	}

	public Cursor getCursor() {
		return cursor;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public String getLabelColumnName() {
		return labelColumnName;
	}

	public String getKeyColumnName() {
		return keyColumnName;
	}

	public String getFavoritesColumnName() {
		return favoritesColumnName;
	}
}

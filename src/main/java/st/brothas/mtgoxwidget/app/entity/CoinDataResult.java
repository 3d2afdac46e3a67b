/*
 * Bundles a database Cursor with a selected position and the names of its caption, key and
 * favorite columns. All values are set only in the constructor and are exposed through getters.
 */
package st.brothas.mtgoxwidget.app.entity;

import android.database.Cursor;

public class CoinDataResult {

	private Cursor cursor;
	private int selectedPosition;
	private String captionColumnName;
	private String keyColumnName;
	private String favoriteColumnName;

	/**
	 * The order of the arguments differs from CalcListResult: the int position comes second here,
	 * right after the cursor, not last.
	 */
	public CoinDataResult(Cursor cursor, int selectedPosition, String captionColumnName, String keyColumnName,
			String favoriteColumnName) {
		this.cursor = cursor;
		this.selectedPosition = selectedPosition;
		this.captionColumnName = captionColumnName;
		this.keyColumnName = keyColumnName;
		this.favoriteColumnName = favoriteColumnName;
	}

	public Cursor getCursor() {
		return cursor;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public String getCaptionColumnName() {
		return captionColumnName;
	}

	public String getKeyColumnName() {
		return keyColumnName;
	}

	public String getFavoriteColumnName() {
		return favoriteColumnName;
	}
}

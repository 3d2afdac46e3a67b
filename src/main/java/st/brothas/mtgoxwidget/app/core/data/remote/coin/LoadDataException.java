/*
 * Checked exception signalling that remote coin data could not be loaded.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin;

public class LoadDataException extends Exception {
}

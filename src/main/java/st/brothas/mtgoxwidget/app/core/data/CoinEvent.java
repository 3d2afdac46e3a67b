/*
 * Names the two coin data outcomes and the intent action strings CoinDataManager broadcasts for
 * them.
 */
package st.brothas.mtgoxwidget.app.core.data;

public enum CoinEvent {

    DATA_LOAD_ERROR("action_data_load_error"),
    DATA_AVAILABLE("action_data_available");

    private String action;

    CoinEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}

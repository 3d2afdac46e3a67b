/*
 * Local broadcast actions used by the portfolio Drive threads: LOADING_FINISH when work ends,
 * RELOAD_DATA after a successful restore.
 */
package st.brothas.mtgoxwidget.portfolio;

public enum PortfolioBackupEvent {

    LOADING_FINISH("loading_finish"),
    RELOAD_DATA("reload_data");

    private final String action;

    PortfolioBackupEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}

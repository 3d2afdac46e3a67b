/*
 * Holds a coin-loaded flag and calls its listener's allLoaded each time the flag is set to true.
 */
package st.brothas.mtgoxwidget.app.state;

public class LoadingState {

    private boolean coinLoaded;
    private LoadingStateListener listener;

    public LoadingState(LoadingStateListener listener) {
        this.listener = listener;
    }

    public void setCoinLoaded(boolean coinLoaded) {
        this.coinLoaded = coinLoaded;
        // Every call with true fires allLoaded again, even a duplicate call; false fires nothing
        // and does not undo an earlier notice.
        checkAllLoading();
    }

    private void checkAllLoading() {
        if (coinLoaded) {
            // The listener from the constructor must be non-null by the time the flag is set to
            // true.
            listener.allLoaded();
        }
    }

    public interface LoadingStateListener {
        void allLoaded();
    }
}

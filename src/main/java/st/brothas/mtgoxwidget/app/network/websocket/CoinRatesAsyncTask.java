/*
 * Streams live trade messages for one coin, currency and exchange from a WebSocket to a UI
 * callback. The constructor builds the channel name from the Bundle. doInBackground opens the
 * socket and then blocks, while the listener subscribes on open and relays each text frame through
 * publishProgress, so onProgressUpdate builds a LiveTransactions object on the UI thread. Close
 * and failure wake the background thread and publish a null progress, which reaches the callback
 * as reachability(false). onCancelled closes the socket and clears the listener, so later updates
 * are dropped.
 */
package st.brothas.mtgoxwidget.app.network.websocket;

import android.os.AsyncTask;
import android.os.Bundle;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

import st.brothas.mtgoxwidget.app.entity.LiveTransactions;
import st.brothas.mtgoxwidget.app.logger.Logger;

import static st.brothas.mtgoxwidget.app.ui.UiConstants.COIN_KEY;
import static st.brothas.mtgoxwidget.app.ui.UiConstants.CURRENCY_KEY;
import static st.brothas.mtgoxwidget.app.ui.UiConstants.EXCHANGE_KEY;

/**
 * Opens one WebSocket, subscribes to a single trade channel and forwards each raw message to the
 * listener on the UI thread. doInBackground stays blocked on the lock until a close or failure
 * notifies it.
 */
public class CoinRatesAsyncTask extends AsyncTask<String, String, Void> {

    /**
     * Every task connects to this one endpoint; the subscribed channel decides which trades
     * arrive.
     */
    private static final String SOCKET_URL = "ws://feed.example:9000";

    /**
     * Monitor shared by the background thread, which waits on it, and the OkHttp callback threads,
     * which notify it; it is final so both sides always lock the same object.
     */
    private final Object lock = new Object();
    private Logger logger = Logger.getInstance();
    /**
     * Cleared in onCancelled; onProgressUpdate checks it, so nothing reaches the UI after
     * cancellation.
     */
    private CoinRatesUpdate listener;
    private OkHttpClient client;
    /**
     * Assigned only in doInBackground, so onCancelled can find it still null if the task is
     * cancelled before the background work starts.
     */
    private WebSocket ws;
    private String channel;

    public CoinRatesAsyncTask(Bundle args, CoinRatesUpdate listener) {

        String coin = args.getString(COIN_KEY);
        String exchange = args.getString(EXCHANGE_KEY);
        String currency = args.getString(CURRENCY_KEY);

        // For example, coin "BTC", currency "USD" and exchange "Kraken" give
        // "trade.btc_usd_kraken". A missing Bundle key is formatted as the text "null".
        channel = String.format("trade.%s_%s_%s", coin, currency, exchange).toLowerCase();
        logger.info(getClass(), "Web socket channel: " + channel);

        this.listener = listener;
    }

    private WebSocketListener wsListener = new WebSocketListener() {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // With the example channel, the frame sent is {"subscribe":"trade.btc_usd_kraken"}.
            String msg = "{\"subscribe\":\"" + channel + "\"}";
            logger.info(getClass(), "onOpen. Try to subscribe. Message = " + msg);
            webSocket.send(msg);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Runs on an OkHttp thread; publishProgress hands the raw text to onProgressUpdate on
            // the UI thread.
            publishProgress(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            logger.info(getClass(), "onClosing. code = " + code + " reason = " + reason);
            // Sends an unsubscribe frame, answers the close with the normal code 1000, then
            // cancel() drops the connection at once.
            webSocket.send("{ unsubscribe : \"" + channel + "\"}");
            webSocket.close(1000, null);
            webSocket.cancel();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            logger.info(getClass(), "onClosed. code = " + code + " reason = " + reason);
            // Wakes doInBackground so that the task can finish.
            synchronized (lock) {
                lock.notify();
            }
            // Passing a bare null as the varargs argument makes the values array itself null in
            // onProgressUpdate, which is the unreachability signal.
            publishProgress(null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // OkHttp passes a null response when no HTTP response was received, so this falls back
            // to an empty string.
            String failMessage = response == null ? "" : response.toString();
            logger.error(getClass(), "onFailure. Reason = " + failMessage, t);
            synchronized (lock) {
                lock.notify();
            }
            publishProgress(null);
        }
    };

    @Override
    protected Void doInBackground(String... params) {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();

        Request request = new Request.Builder().url(SOCKET_URL).build();
        // newWebSocket returns at once; the connection and all listener callbacks run on OkHttp's
        // own threads.
        ws = client.newWebSocket(request, wsListener);

        // The background thread parks here for the life of the connection; only onClosed,
        // onFailure or an interrupt ends the wait.
        synchronized (lock) {
            try {
                logger.info(getClass(), "Locked ...");
                lock.wait();
            } catch (InterruptedException e) {
                logger.error(getClass(), "ws interrupted", e);
            }
        }

        logger.info(getClass(), "return from doInBackground ...");
        // No onPostExecute is overridden, so returning here only ends the task.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (listener == null) {
            return;
        }
        // A null array comes only from the null progress published on close or failure.
        if (values != null) {
            // Each publishProgress call here passes a single string, so the last element is that
            // message.
            LiveTransactions liveTransactions = new LiveTransactions(values[values.length-1]);
            listener.setCoinRates(liveTransactions);
        } else {
            listener.reachability(false);
        }
    }

    @Override
    protected void onCancelled() {
        if (ws != null) {
            // Code 1001 asks the server to end the session; ws is still null if cancellation came
            // before doInBackground opened the socket.
            ws.close(1001, "Stop receive data");
        }
        listener = null;
        logger.info(getClass(), "Session status changed to \u0421lose");
    }

    /**
     * Implemented by the screen that shows the rates; both methods are called on the UI thread.
     */
    public interface CoinRatesUpdate {
        void setCoinRates(LiveTransactions liveTransactions);
        void reachability(boolean status);
    }

}

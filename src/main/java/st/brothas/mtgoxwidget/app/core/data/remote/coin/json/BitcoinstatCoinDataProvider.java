/*
 * Fetches the coin tree from a remote JSON service and streams its entries into a
 * CoinDataCallback. A small hash request runs first; when its hash equals the caller's, nothing
 * else is downloaded and that hash is returned. Otherwise the tree is downloaded, gzip-decoded
 * when the server says so, and walked with a Gson JsonReader. Each tree entry, coin, exchange and
 * currency is handed to the callback as soon as it is parsed. Any failure along the way is logged
 * and surfaces as LoadDataException.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.CoinDataCallback;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.LoadDataException;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.RemoteCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.json.gson.GsonCoinDataObject;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.json.gson.GsonCoinTree;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.json.gson.GsonCurrencyDataObject;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.json.gson.GsonExchangeDataObject;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class BitcoinstatCoinDataProvider implements RemoteCoinDataProvider {
    private static final String API_SERVER = "http://api.ticker-service.example/api_v3/";
    private static final String URL = "coinstree/?device=android";
    private static final String MD5_URL = "coinstree/?client=android&hash=true";

    @Override
    public String loadCoinDataObjects(final CoinDataCallback dataCallback, final String currentMd5) throws LoadDataException {
        JsonReader reader = null;
        try {
            // openConnection does not connect yet, so on the unchanged-hash path below no tree
            // request is sent. A null connection from a failed URL makes getInputStream throw, and
            // the outer catch turns that into LoadDataException.
            HttpURLConnection urlConnection = getUrlConnection(API_SERVER + URL);
            // May be null when the hash request fails. Null never matches currentMd5, so the full
            // download still runs and null is what gets returned.
            String md5 = getMd5();
            Logger.getInstance().info(this.getClass(), "New MD5 - " + md5);
            // Skip the download when the server's tree hash is unchanged
            if (md5 != null && md5.equals(currentMd5)) {
                Logger.getInstance().info(this.getClass(), "MD5 is equals");
                return md5;
            }
            dataCallback.onNeedUpdate();
            InputStreamReader inputStream = getInputStream(urlConnection);
            if (inputStream == null) {
                // Thrown inside the try, so the catch below logs it and the final
                // LoadDataException is what reaches the caller.
                throw new LoadDataException();
            }
            reader = new JsonReader(inputStream);
            dataCallback.onStartLoading();
            // onCompleteLoading runs in finally so it always follows onStartLoading, even when
            // parsing fails midway.
            try {
                processCoinsTree(dataCallback, reader);
            } finally {
                dataCallback.onCompleteLoading();
            }
            // Returns the hash fetched before the download, not one computed from the downloaded
            // body.
            return md5;
        } catch (Exception e) {
            Logger.getInstance().error(this.getClass(), "loadCoinDataObjects", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only after an exception was caught and logged; every failure, including a
        // non-200 reply, ends here.
        throw new LoadDataException();
    }

    /**
     * Expects a top-level object whose "data" object holds the arrays "tree", "coins", "exchanges"
     * and "currencies", in any order. Other keys at either level are skipped. Each array element
     * is read by Gson straight from the stream, so entries reach the callback one at a time
     * instead of after the whole body is read.
     */
    private void processCoinsTree(final CoinDataCallback dataCallback, final JsonReader reader) throws IOException {
        Gson gson = new GsonBuilder().create();
        reader.beginObject();
        while (reader.hasNext()) {
            String objectName = reader.nextName();
            if ("data".equals(objectName)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    objectName = reader.nextName();
                    if ("tree".equals(objectName)) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            GsonCoinTree coinTree = gson.fromJson(reader, GsonCoinTree.class);
                            dataCallback.onCoinData(coinTree);
                        }
                        reader.endArray();
                    } else if ("coins".equals(objectName)) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            GsonCoinDataObject coinObject = gson.fromJson(reader, GsonCoinDataObject.class);
                            dataCallback.onCoin(coinObject);
                        }
                        reader.endArray();
                    } else if ("exchanges".equals(objectName)) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            GsonExchangeDataObject exchangeObject = gson.fromJson(reader, GsonExchangeDataObject.class);
                            dataCallback.onExchange(exchangeObject);
                        }
                        reader.endArray();
                    } else if ("currencies".equals(objectName)) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            GsonCurrencyDataObject currencyObject = gson.fromJson(reader, GsonCurrencyDataObject.class);
                            dataCallback.onCurrency(currencyObject);
                        }
                        reader.endArray();
                    } else {
                        // skipValue consumes the whole unknown value, including nested arrays or
                        // objects, which keeps the reader aligned on the next name.
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Reached only when the full object has parsed; a malformed body throws before either of
        // these two calls.
        dataCallback.onLoadingSuccess();
        dataCallback.onUpdateDefCurrencyExchange();
    }

    private HttpURLConnection getUrlConnection(final String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL apiUrl = new URL(url);
            urlConnection = (HttpURLConnection) apiUrl.openConnection();
            urlConnection.setRequestMethod("GET");
        } catch (IOException e) {
            Logger.getInstance().error(this.getClass(), "error open HttpURLConnection", e);
        }
        return urlConnection;
    }

    private InputStreamReader getInputStream(final HttpURLConnection urlConnection) {
        try {
            // A read timeout of 15000 ms, so a read that gets no data for 15 seconds fails.
            urlConnection.setReadTimeout(15000);
            // Gzip is only requested here. The stream is unzipped below only when the reply's
            // Content-Encoding is gzip, compared case-insensitively, so a plain reply is read as
            // is.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.connect();
            // Any status other than 200 returns null, which the caller turns into
            // LoadDataException.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equalsIgnoreCase("gzip") ?
                        new GZIPInputStream(urlConnection.getInputStream()) :
                        urlConnection.getInputStream();
                return new InputStreamReader(inputStream, "UTF-8");
            }
        } catch (IOException e) {
            Logger.getInstance().error(this.getClass(), "error open InputStream", e);
        }
        return null;
    }

    private String getMd5() {
        // The hash response is expected to have the shape {"data":{"hash":...}}. A missing key
        // throws JSONException and yields null, and so does a null response.
        String response = Utils.getResponse(API_SERVER + MD5_URL);
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject jObject = jsonObject.getJSONObject("data");
                return jObject.getString("hash");
            } catch (JSONException e) {
                Logger.getInstance().error(this.getClass(), "error getting md5", e);
            }
        }
        return null;
    }
}

/*
 * Converts the portfolio between the database and a JSON file in the app's temp folder.
 * getPortfolioJsonFile reads every operation row for the coins the data source lists. It writes an
 * object keyed by coin name, whose values are arrays of records with quantity, price, dateof and
 * buy. parsePortfolioJsonFile reads the same shape back and replaces each coin's rows.
 * getFileToWrite supplies the empty file that both the export and the Drive download write into.
 */
package st.brothas.mtgoxwidget.portfolio;

import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;

public class PortfolioDatabaseManager {

    public static final String FILE_NAME = "bitcoin_ticker_backup.json";
    /**
     * One fixed path under the app data directory, shared by export and import; FILE_NAME is also
     * the name the threads look for on Drive.
     */
    private static final String FILE_PATH = BitcoinTickerApplication.getInstance().getApplicationInfo().dataDir
            + File.separator + "temp" + File.separator + FILE_NAME;

    private static final String QUANTITY_KEY = "quantity";
    private static final String PRICE_KEY = "price";
    private static final String DATE_OF_KEY = "dateof";
    private static final String BUY_KEY = "buy";
    private static final String COIN_KEY = "coin";

    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile PortfolioDatabaseManager INSTANCE;

    private final PortfolioDataSource dataSource;

    private PortfolioDatabaseManager() {
        this.dataSource = BitcoinTickerApplication.getInstance().getPortfolioDataSource();
    }

    public File getFileToWrite() {
        File portfolio = new File(FILE_PATH);
        // When nothing exists at the path, mkdirs creates the temp folder and also a folder at the
        // file's own path. The check below then removes that empty folder, or an old file, so
        // createNewFile starts from nothing.
        if (!portfolio.exists()) {
            portfolio.mkdirs();
        }
        if (portfolio.exists()) {
            portfolio.delete();
        }
        try {
            portfolio.createNewFile();
            return portfolio;
        } catch (IOException e) {
            // A failed creation returns null instead of throwing.
            return null;
        }
    }

    public boolean parsePortfolioJsonFile() {
        // Returns false on any exception, such as a missing file, JSON of the wrong shape, or a
        // record that lacks one of the keys.
        boolean result = true;
        File portfolio = new File(FILE_PATH);
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(portfolio))) {
            JsonObject jsonObject = JsonParser.parseReader(reader).getAsJsonObject();

            Set<String> coins = jsonObject.keySet();
            PortfolioDataSource dataSource = BitcoinTickerApplication.getInstance().getPortfolioDataSource();
            for (String coin : coins) {
                Iterator<JsonElement> portIter= jsonObject.get(coin).getAsJsonArray().iterator();

                // Each coin is handled in its own transaction: its table is cleared and then
                // refilled, so coins that came before a failure have already been replaced, while
                // the failing coin's transaction is rolled back.
                dataSource.beginTransaction();
                dataSource.clearTable(coin);
                while (portIter.hasNext()) {
                    JsonObject jobj = portIter.next().getAsJsonObject();
                    // Each record needs all four keys; a missing key makes get return null, so the
                    // call throws and the catch below handles it.
                    dataSource.createPortfolio(coin, jobj.get(QUANTITY_KEY).getAsDouble(),
                            jobj.get(PRICE_KEY).getAsDouble(), jobj.get(DATE_OF_KEY).getAsLong(), jobj.get(BUY_KEY).getAsInt());
                }
                dataSource.endTransaction();
            }
        } catch (Exception e) {
            BitcoinTickerApplication.getInstance().getPortfolioDataSource().rollbackTransaction();
            result = false;
        }
        return result;
    }

    public File getPortfolioJsonFile() {
        JsonObject jsonObject = new JsonObject();

        Cursor portfolioCursor = null;
        // A null or empty coin list leaves the cursor null, so nothing is written and the method
        // returns null.
        ArrayList<String> coinList = dataSource.getUnionList();
        if (coinList != null && !coinList.isEmpty()) {
            portfolioCursor = dataSource.getOperationList(coinList);
        }

        if (portfolioCursor != null) {
            int coinColIndex = portfolioCursor.getColumnIndex(COIN_KEY);
            int quantityColIndex = portfolioCursor.getColumnIndex(QUANTITY_KEY);
            int priceColIndex = portfolioCursor.getColumnIndex(PRICE_KEY);
            int dateColIndex = portfolioCursor.getColumnIndex(DATE_OF_KEY);
            int buyColIndex = portfolioCursor.getColumnIndex(BUY_KEY);

            while (portfolioCursor.moveToNext()) {
                String coinName = portfolioCursor.getString(coinColIndex);
                JsonObject portfolioObject = new JsonObject();
                portfolioObject.addProperty(QUANTITY_KEY, portfolioCursor.getDouble(quantityColIndex));
                portfolioObject.addProperty(PRICE_KEY, portfolioCursor.getDouble(priceColIndex));
                portfolioObject.addProperty(DATE_OF_KEY, portfolioCursor.getLong(dateColIndex));
                portfolioObject.addProperty(BUY_KEY, portfolioCursor.getInt(buyColIndex));
                // Rows are grouped by coin: for example, two BTC rows and one ETH row give
                // {"BTC":[{...},{...}],"ETH":[{...}]}.
                if (jsonObject.has(coinName)) {
                    jsonObject.getAsJsonArray(coinName).add(portfolioObject);
                } else {
                    JsonArray jsonArray = new JsonArray();
                    jsonArray.add(portfolioObject);
                    jsonObject.add(coinName, jsonArray);
                }
            }
            portfolioCursor.close();
        }

        // Only a non-empty portfolio is written; each call empties the file and writes it again.
        if (jsonObject.size() > 0) {
            File portfolio = getFileToWrite();
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(portfolio))) {
                writer.write(jsonObject.toString());
                return portfolio;
            } catch (IOException e) {
                // A write failure returns null, which the backup thread reports as no data.
                return null;
            }
        }
        return null;
    }

    public static PortfolioDatabaseManager getInstance() {
        // Same double-checked locking as PortfolioBackupHelper: one instance per process, created
        // on first use.
        PortfolioDatabaseManager localInstance = INSTANCE;
        if (localInstance == null) {
          synchronized (PortfolioDatabaseManager.class) {
            localInstance = INSTANCE;
            if (localInstance == null) {
              INSTANCE = localInstance = new PortfolioDatabaseManager();
            }
          }
        }
        return localInstance;
    }
}

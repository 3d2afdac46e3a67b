/*
 * Performs at most one portfolio change (add, edit or delete) through PortfolioDataSource, then
 * returns a cursor over all portfolio operations. The task type and the coin fields come from the
 * arguments bundle. With the default type nothing is written and only the list is read.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;

public class PortfolioOperationLoader extends AbstractLoader<Cursor> {

    private static String TYPE_TASK = "type_task";
    private static String DATA_COIN = "data_coin";
    private static String COIN_ID = "id";
    private static String COIN_KEY = "coinKey";
    private static String COIN_QUANTITY = "quantity";
    private static String COIN_PRICE = "price";
    private static String COIN_DATE = "date";
    private static String COIN_BUY = "buy";

    private static int LOAD_ALL = 1;
    private static int ADD = 2;
    private static int EDIT = 3;
    private static int DELETE = 4;

    private PortfolioDataSource dataSource;

    private int typeTask;
    private ArrayList<String> unionList;
    private int id;
    private String coinKey;
    private double quantity;
    private double price;
    private long date;
    private int buy;

    public PortfolioOperationLoader(Context context, Bundle args) {
        super(context);
        dataSource = BitcoinTickerApplication.getInstance().getPortfolioDataSource();

        // Without a type_task entry the loader only reads; every other type expects a nested
        // data_coin bundle.
        typeTask = args.getInt(TYPE_TASK, LOAD_ALL);

        if(typeTask!=LOAD_ALL){
            // Write tasks need this nested bundle, because the reads below use it directly.
            Bundle dataBundle = args.getBundle(DATA_COIN);
            id = dataBundle.getInt(COIN_ID, 0);
            coinKey = dataBundle.getString(COIN_KEY);
            quantity = dataBundle.getDouble(COIN_QUANTITY, 0.0);
            price = dataBundle.getDouble(COIN_PRICE, 0.0);
            date = dataBundle.getLong(COIN_DATE, 0);
            buy = dataBundle.getInt(COIN_BUY, 0);
        }
    }

    @Override
    public Cursor loadInBackground() {
        // A type other than ADD, EDIT or DELETE writes nothing and falls through to the reload.
        if(typeTask!=LOAD_ALL ){
            if(typeTask == ADD){
                dataSource.createPortfolio(coinKey, quantity, price, date, buy);
                logger.info(this.getClass(), "Add new portfolio");
            }else if(typeTask == EDIT){
                dataSource.updatePortfolio(id, coinKey, quantity, price, date, buy);
                logger.info(this.getClass(), "Edit portfolio");
            }else if(typeTask == DELETE){
                dataSource.deletePortfolio(id, coinKey);
                logger.info(this.getClass(), "Delete portfolio");
            }
        }
        // Reloading after the write gives the caller the updated list in the same load result.
        return loadAllOperation();
    }


    public Cursor loadAllOperation(){
        logger.info(this.getClass(), "loadAllOperation");
        unionList = dataSource.getUnionList();
        // A null or empty union list yields null rather than a cursor, so consumers must handle a
        // null result.
        if (unionList !=null && !unionList.isEmpty()){
            return dataSource.getOperationList(unionList);
        }
        return null;
    }


}

/*
 * Wraps the application's shared coin data manager and local providers in coroutine calls that
 * build picker lists. waitForData starts a data load and turns the manager's local broadcasts into
 * flow events; the load functions do not wait on their own. Each load function runs a cursor query
 * on the IO dispatcher and passes the cursor to extractPickerData, which copies its key and
 * caption columns into parallel arrays. Exchange and currency queries are narrowed by keys chosen
 * earlier, and the portfolio query first collects distinct coin keys, then fetches those coins'
 * rows.
 */
package st.brothas.mtgoxwidget.widget.settings.data

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication
import st.brothas.mtgoxwidget.app.core.data.CoinDataManager
import st.brothas.mtgoxwidget.app.core.data.CoinEvent
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource

class CoinDataRepository(private val app: Application) {

  /**
   * These getters read from the application singleton on every access, so no reference is cached
   * in this repository.
   */
  private val coinDataManager: CoinDataManager
    get() = BitcoinTickerApplication.getInstance().coinDataManager

  private val localProvider: LocalCoinDataProvider
    get() = coinDataManager.localCoinDataProvider

  private val portfolioDataSource: PortfolioDataSource
    get() = BitcoinTickerApplication.getInstance().portfolioDataSource

  /**
   * Listens for coin data broadcasts and starts loading the data.
   * Emits [CoinDataEvent.Available] when data is ready, or [CoinDataEvent.Error] on failure.
   */
  fun waitForData(): Flow<CoinDataEvent> = callbackFlow {
    val receiver =
      object : BroadcastReceiver() {
        // The flow only reads the action; a broadcast with any other action is ignored. The
        // trySend result is discarded, so an event that cannot be buffered is lost.
        override fun onReceive(context: Context, intent: Intent) {
          when (intent.action) {
            CoinEvent.DATA_AVAILABLE.action -> trySend(CoinDataEvent.Available)
            CoinEvent.DATA_LOAD_ERROR.action -> trySend(CoinDataEvent.Error)
          }
        }
      }
    val filter = IntentFilter()
    filter.addAction(CoinEvent.DATA_AVAILABLE.action)
    filter.addAction(CoinEvent.DATA_LOAD_ERROR.action)
    // The receiver is registered before loadData runs so that a broadcast sent while loading is
    // not missed.
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)
    coinDataManager.loadData()

    // The flow stays open and can emit several events until its collector cancels; only then is
    // the receiver unregistered.
    awaitClose {
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }
  }

  suspend fun loadCoins(): CoinPickerData? =
    withContext(Dispatchers.IO) {
      val provider = localProvider.coinProvider
      val cursor: Cursor? = provider.allCoins
      // use closes the cursor even if extraction throws. A null cursor makes the function return
      // null.
      cursor?.use { extractPickerData(provider.keyColumnName, provider.captionColumnName, it) }
    }

  suspend fun loadExchanges(coinKey: String): CoinPickerData? =
    withContext(Dispatchers.IO) {
      val provider = localProvider.exchangeProvider
      val cursor: Cursor? = provider.getExchangesByCoin(coinKey, false, false, "")
      cursor?.use { extractPickerData(provider.keyColumnName, provider.captionColumnName, it) }
    }

  suspend fun loadCurrencies(coinKey: String, exchangeKey: String): CoinPickerData? =
    withContext(Dispatchers.IO) {
      val provider = localProvider.currencyProvider
      val cursor: Cursor? =
        provider.getCurrenciesByCoinAndExchange(coinKey, exchangeKey, "")
      cursor?.use { extractPickerData(provider.keyColumnName, provider.captionColumnName, it) }
    }

  suspend fun loadPortfolioCoins(): CoinPickerData? =
    withContext(Dispatchers.IO) {
      val allCurrencies = portfolioDataSource.unionList
      val cursor = portfolioDataSource.getCoinKeyPortfolio(allCurrencies)
      // A missing or empty portfolio returns null, closing the cursor if one exists.
      if (cursor == null || cursor.count == 0) {
        cursor?.close()
        return@withContext null
      }

      val coinKeys = mutableSetOf<String>()
      // The cursor starts before the first row, so moveToNext visits every row. The set removes
      // repeats: rows BTC, BTC, ETH give {BTC, ETH}.
      while (cursor.moveToNext()) {
        coinKeys.add(cursor.getString(0))
      }
      cursor.close()

      val coinProvider = localProvider.coinProvider
      val coinsCursor = coinProvider.getCoinsByKeys(coinKeys)
      // Column names are given directly here instead of being read from the provider.
      coinsCursor?.use { extractPickerData("coin_key", "coin_caption", it) }
    }

  private fun extractPickerData(
    keyCol: String,
    captionCol: String,
    cursor: Cursor,
  ): CoinPickerData? {
    // An empty cursor returns null rather than empty arrays.
    if (!cursor.moveToFirst()) return null

    val count = cursor.count
    // Both arrays are sized to the row count and filled in cursor order. For example, three rows
    // fill indices 0 to 2, so keys[i] pairs with captions[i].
    val keys = Array(count) { "" }
    val captions = Array(count) { "" }
    var i = 0
    // Column indexes are looked up once by name and reused for every row.
    val keyIndex = cursor.getColumnIndex(keyCol)
    val captionIndex = cursor.getColumnIndex(captionCol)

    while (!cursor.isAfterLast) {
      keys[i] = cursor.getString(keyIndex)
      captions[i] = cursor.getString(captionIndex)
      i++
      cursor.moveToNext()
    }
    return CoinPickerData(keys, captions)
  }
}

/*
 * Runs the chart screen. It reads the chart type from saved state, or else from the launching
 * intent, and passes it to the chart menu fragment. It also uses the type to pick the screen title
 * and the highlighted menu item. The fragments report back through ChartCallbackInterface: a
 * changed selection shows the loading panel and forwards the selection, plus the type, to the
 * chart fragment. Later callbacks toggle the loading and error panels. The type is written back to
 * the bundle so it survives recreation.
 */
package st.brothas.mtgoxwidget.app.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import st.brothas.mtgoxwidget.R
import st.brothas.mtgoxwidget.app.entity.ChartPeriod
import st.brothas.mtgoxwidget.app.ui.fragment.ChartCallbackInterface
import st.brothas.mtgoxwidget.app.ui.fragment.ChartFragment
import st.brothas.mtgoxwidget.app.ui.fragment.ChartMenuFragment

class ChartActivity : MenuActivity(), ChartCallbackInterface {

    /**
     * Numeric chart type. Only 1, 2 and 4 have their own branches in getActiveMenuItemId and
     * updateTitle; any other value, such as 3, falls through to the candle stick entries.
     */
    private var chartType = 0
    private var errorLoadLayout: LinearLayout? = null
    private var loadingLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is checked first so a recreated activity keeps its current type instead of
        // going back to the intent value; without either, the type defaults to 1.
        if (savedInstanceState != null) {
            this.chartType = savedInstanceState.getInt(CHART_TYPE)
        } else {
            this.chartType = this.intent.getIntExtra(CHART_TYPE, 1)
        }
        // The layout must be set before the fragment lookup and findViewById calls below, which
        // search the inflated content.
        this.setContentView(R.layout.charts)
        this.initMenu(savedInstanceState)
        // A hard cast, so this throws if the layout has no ChartMenuFragment under that id.
        val chartMenuFragment = this.supportFragmentManager.findFragmentById(R.id.chart_menu_fragment) as ChartMenuFragment
        chartMenuFragment.setChartType(chartType)
        this.errorLoadLayout = this.findViewById(R.id.error_load_layout)
        this.loadingLayout = this.findViewById(R.id.loading_layout)
        updateTitle()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CHART_TYPE, this.chartType)
    }

    override fun onChartValueChanged(coinKey: String?, exchange: String?, currency: String?, chartPeriod: ChartPeriod?) {
        // The loading panel is shown before the chart request; if the layout has no chart
        // fragment, nothing is forwarded and the panel stays visible.
        this.startLoading()
        logger!!.info(javaClass, "loading chart with type = $chartType")
        if (this.supportFragmentManager.findFragmentById(R.id.chart_fragment) != null) {
            val chartFragment = this.supportFragmentManager.findFragmentById(R.id.chart_fragment) as ChartFragment
            chartFragment.showChart(coinKey, exchange, currency, chartPeriod, chartType)
        }
    }

    /**
     * Hides the loading panel and shows the error panel, so only the error is visible.
     */
    override fun errorLoad() {
        if (this.loadingLayout != null) {
            this.loadingLayout!!.visibility = View.GONE
        }
        if (this.errorLoadLayout != null) {
            this.errorLoadLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * Hides any earlier error before showing the loading panel, so a retry does not show both.
     */
    override fun startLoading() {
        if (this.errorLoadLayout != null) {
            this.errorLoadLayout!!.visibility = View.GONE
        }
        if (this.loadingLayout == null) {
            return
        }
        loadingLayout!!.visibility = View.VISIBLE
    }

    /**
     * Hides both panels; the chart itself stays visible.
     */
    override fun loadSuccess() {
        if (this.loadingLayout != null) {
            this.loadingLayout!!.visibility = View.GONE
        }
        if (this.errorLoadLayout == null) {
            return
        }
        errorLoadLayout!!.visibility = View.GONE
    }

    private fun showLoading() {
        // View visibility must be changed on the main thread, so the call is posted there.
        this.runOnUiThread { this.startLoading() }
    }

    override fun getActiveMenuItemId(): Int {
        return when (this.chartType) {
            1 -> R.id.btn_menu_line_chart
            2 -> R.id.btn_menu_bar_chart
            4 -> R.id.btn_menu_order_depth
            else -> R.id.btn_menu_candle_stick
        }
    }

    private fun updateTitle() {
        val title: Int = when (chartType) {
            1 -> R.string.menu_linechart
            2 -> R.string.menu_volume_chart
            4 -> R.string.menu_order_depth
            else -> R.string.menu_candle_stick_chart
        }
        this.setTitle(title)
    }

    /**
     * Lets fragments read the current type through the callback interface.
     */
    override fun getChartType(): Int {
        return this.chartType
    }

    companion object {
        const val CHART_TYPE = "chart_type"
    }
}

/*
 * Presents a horizontally scrolling strip of chart period buttons and reports the chosen period,
 * with the coin, exchange and currency keys, to the hosting activity. The activity must implement
 * ChartCallbackInterface, which onAttach casts it to. A nested ChartCoinMenuFragment, found in the
 * inflated layout, feeds key changes in through the MenuCoinDataListener methods. The period comes
 * from saved state or AppStore, is shown in orange, and is replaced on each button click. Both a
 * click and new coin data post onChartValueChanged after 10 ms, while two arrows fade with the
 * scroll offset and move the strip by 200 pixels.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import androidx.fragment.app.Fragment;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;

public class ChartMenuFragment extends Fragment implements ChartCoinMenuFragment.MenuCoinDataListener {

	/**
	 * Bundle key for the period's ordinal, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String CHART_PERIOD_KEY = "chart_period";

	private String coinKey;
	private String currencyKey;
	private String exchangeKey;
	/**
	 * onCreate always overwrites this default, from saved state or from AppStore.
	 */
	private ChartPeriod chartPeriod = ChartPeriod.DAY;

	private Button tenMinBtn;
	private Button hourBtn;
	private Button threeHoursBtn;
	private Button twelveHoursBtn;
	private Button dayBtn;
	private Button weekBtn;
	private Button monthBtn;
	private Button threeMonthBtn;
	private Button yearBtn;
	private Button twoYearBtn;
	private Button fiveYearBtn;
	private Button tenYearBtn;

	/**
	 * Unhighlighted text color, captured in findViews before any button is recolored, so that
	 * updateButtonsColor can reset every button to it.
	 */
	private int defColor;

	/**
	 * Only set through setChartType; getChartType translates it rather than returning it as is.
	 */
	private int chartType;
	private ChartCallbackInterface callbackInterface;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The ordinal is mapped back through ChartPeriod, so it must match the order used when
			// onSaveInstanceState stored it.
			chartPeriod = ChartPeriod.getFromOrdinal(savedInstanceState.getInt(CHART_PERIOD_KEY));
		} else {
			chartPeriod = AppStore.getInstance().getChartPeriod(); 
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.chart_menu_fragment, container, false);

		// Must run first, because updateButtonsColor and initListeners use the button fields it
		// fills. It also calls callbackInterface, which onAttach has set before the view is
		// created.
		findViews(view);
		
		initValues();
		
		updateButtonsColor(view, chartPeriod);
		initListeners(view);

		setupPeriodArrows(view);

		// If the layout has no child coin menu, no listener is set and no coin data callbacks
		// reach this fragment.
		ChartCoinMenuFragment fragment = (ChartCoinMenuFragment) getChildFragmentManager().findFragmentById(R.id.chart_coin_menu_fragment);
		if (fragment != null) {
			fragment.setListener(this);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(CHART_PERIOD_KEY, chartPeriod.ordinal());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host activity does not implement
		// ChartCallbackInterface.
		callbackInterface = (ChartCallbackInterface) getActivity();
	}

	private void setupPeriodArrows(View v) {

		// Find our two views
		HorizontalScrollView hScroll = (HorizontalScrollView)v.findViewById(R.id.period_scroll_view);
		View arrowL = v.findViewById(R.id.period_arrow_left);
		View arrowR = v.findViewById(R.id.period_arrow_right);

		// If we haven't found them all, then silently just don't do anything
		if (hScroll == null || arrowL == null || arrowR == null)
			return;

		// Scroll the period options horizontally and turn arrows on and off as necessary
		Runnable doHorizScroll = () -> {
			int scrollX = hScroll.getScrollX();
			// Furthest scroll offset. For example, content 900 px wide in a 600 px viewport gives
			// 300; content narrower than the viewport gives 0.
			int maxScrollVal = Math.max(0, hScroll.getChildAt(0).getWidth() - hScroll.getWidth());

			boolean showLeftArrow = (scrollX > 0);
			// The -1 tolerance hides the right arrow once the strip is within a pixel of the end.
			// With a maximum of 300, the arrow shows only while scrollX is below 299.
			boolean showRightArrow = ((maxScrollVal > 0) && (scrollX < maxScrollVal - 1));

			// Start the arrow animation
			arrowL.animate().alpha(showLeftArrow ? 1.0f : 0.0f).setDuration(200).start();
			arrowR.animate().alpha(showRightArrow ? 1.0f : 0.0f).setDuration(200).start();

			// Disable clickability on invisible buttons
			arrowL.setClickable(showLeftArrow);
			arrowR.setClickable(showRightArrow);
		};

		// Hide the left arrow initially and track scrolling
		arrowL.setAlpha(0f);
		// Refreshes the arrows on every scroll change, whether it comes from the user, an arrow
		// click or scrollTo.
		hScroll.getViewTreeObserver().addOnScrollChangedListener(doHorizScroll::run);
		// Runs on each layout pass, including after rotation, and re-centres the strip on the
		// selected period each time.
		hScroll.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Find the button of the current period option and scroll to it
            Button selBtn = v.findViewById(chartPeriod.getBtnId());
            if (selBtn != null) {
                // Centres the button in the viewport. With left 500, button width 100 and viewport
                // 400, the result is 500 - 150 = 350. It is clamped at 0 for buttons near the
                // start.
                int scrollToX = Math.max(0, selBtn.getLeft() - ((hScroll.getWidth() - selBtn.getWidth()) / 2));
                hScroll.scrollTo(scrollToX, 0);
            }

            // Refresh the arrows (also handles updating when rotated and layout is changed)
            hScroll.post(doHorizScroll);
        });
		// Handle arrow clicks
		arrowL.setOnClickListener(view -> hScroll.smoothScrollBy(-200, 0));
		arrowR.setOnClickListener(view -> hScroll.smoothScrollBy(200, 0));
	}
	
	private void findViews(View v) {
		threeMonthBtn = (Button) v.findViewById(R.id.three_month_btn);
		tenMinBtn = (Button) v.findViewById(R.id.ten_min_btn);
		hourBtn = (Button) v.findViewById(R.id.one_hour_btn);
		threeHoursBtn = (Button) v.findViewById(R.id.three_hours_btn);
		twelveHoursBtn = (Button) v.findViewById(R.id.twelve_hours_btn);
		dayBtn = (Button) v.findViewById(R.id.one_day_btn);
		weekBtn = (Button) v.findViewById(R.id.one_week_btn);
		monthBtn = (Button) v.findViewById(R.id.one_month_btn);
		yearBtn = (Button) v.findViewById(R.id.one_year_btn);
		twoYearBtn = (Button) v.findViewById(R.id.two_year_btn);
		fiveYearBtn = (Button) v.findViewById(R.id.five_year_btn);
		tenYearBtn = (Button) v.findViewById(R.id.ten_year_btn);

		// Save the current font color on one of the base buttons
		defColor = tenMinBtn.getCurrentTextColor();
		
		// Chart type 4 has no period selection
		if(callbackInterface.getChartType() == 4) {
			// Hides the whole period row, although the buttons are still found and wired.
			View layout = v.findViewById(R.id.chart_period_layout);
			layout.setVisibility(View.GONE);
		}
	}
	
	private void initValues() {
		// If no coin key is stored, the exchange and currency keys stay null until coin data
		// arrives.
		coinKey = AppStore.getInstance().getCoinKey();
		if (coinKey != null) {
			exchangeKey = AppStore.getInstance().getExchangeKey(coinKey);
			currencyKey = AppStore.getInstance().getCurrencyKey(coinKey);
		}
	}

	private void initListeners(final View view) {
		tenMinBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.TEN_MIN));
		hourBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.HOUR));
		threeHoursBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.THREE_HOURS));
		twelveHoursBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.TWELVE_HOURS));
		dayBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.DAY));
		weekBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.WEEK));
		monthBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.MONTH));
		threeMonthBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.THREE_MONTH));
		yearBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.YEAR));
		twoYearBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.TWO_YEAR));
		fiveYearBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.FIVE_YEAR));
		tenYearBtn.setOnClickListener(getButtonClickListener(view, ChartPeriod.TEN_YEAR));
	}

	// Reset the font color of every button, then highlight the given one
	private void updateButtonsColor(final View view, ChartPeriod cp) {
		tenMinBtn.setTextColor(defColor);
		hourBtn.setTextColor(defColor);
		dayBtn.setTextColor(defColor);
		threeHoursBtn.setTextColor(defColor);
		twelveHoursBtn.setTextColor(defColor);
		weekBtn.setTextColor(defColor);
		monthBtn.setTextColor(defColor);
		threeMonthBtn.setTextColor(defColor);
		yearBtn.setTextColor(defColor);
		twoYearBtn.setTextColor(defColor);
		fiveYearBtn.setTextColor(defColor);
		tenYearBtn.setTextColor(defColor);
		
		// The highlight looks up the period's button id in the inflated view. If the id isn't in
		// the layout, every button keeps the default color.
		Button btn = (Button) view.findViewById(cp.getBtnId());
		if(btn != null) {
			btn.setTextColor(Color.parseColor("#CB5821"));
		}
	}
	
	
	/**
	 * The chartPeriod parameter shadows the field, which is why onClick assigns through
	 * ChartMenuFragment.this.
	 */
	private View.OnClickListener getButtonClickListener(final View view, final ChartPeriod chartPeriod) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChartMenuFragment.this.chartPeriod = chartPeriod;
				updateButtonsColor(view, chartPeriod);
				notifyCallback();
			}
		};
	}
	
	private void notifyCallback() {
		// The Handler posts to the looper of the calling thread. The runnable reads the fields
		// when it runs, so it sends whatever period and keys are current 10 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
					callbackInterface.onChartValueChanged(coinKey, exchangeKey, currencyKey, chartPeriod);
			}
		}, 10);
	}

	@Override
	public void coinDataStartLoading() {
		// Passes the child menu's loading start straight to the activity.
		callbackInterface.startLoading();
	}

	@Override
	public void coinDataAvailable(String coinKey, String currencyKey, String exchangeKey) {
		// Note the order: the child delivers coin, currency, exchange, while onChartValueChanged
		// receives coin, exchange, currency.
		this.coinKey = coinKey;
		this.currencyKey = currencyKey;
		this.exchangeKey = exchangeKey;
		notifyCallback();
	}

	@Override
	public void coinDataErrorLoad() {
		callbackInterface.errorLoad();
	}

	// Maps the menu chart type to the chart fragment type
	@Override
	public int getChartType() {
		// Translates the menu chart type for the chart: 3 becomes 1, 4 becomes 2, and every other
		// value becomes 0.
		if(chartType == 3) {
			return 1;
		} else if(chartType == 4) {
			return 2;
		} else {
			return 0;
		}
	}
	
	public void setChartType(int type) {
		this.chartType = type;
	}
}

/*
 * Mutable container for one set of ticker figures and chart data. Nothing is computed inside it:
 * whoever fills it sets prices, change values, time series, candle data and chart flags through
 * setters, and readers get them back unchanged. The class does not enforce consistency between
 * related fields, such as change, formattedChange and changePercent, or candleStickAvailable and
 * candleStickData.
 */
package st.brothas.mtgoxwidget.app.entity;

import cn.limc.androidcharts.entity.OHLCEntity;

import java.text.SimpleDateFormat;
import java.util.List;

import org.achartengine.model.TimeSeries;

public class RatesInfo {
   /**
    * Price figures default to 0.0 until their setters run, so a zero may be a real value or one
    * that was never filled in.
    */
   private double high;
   private double low;
   private double sell;
   private double buy;
   private double last;
   private double volume;
   private double firstLastPrice;
   private int secondsUpdate;
   /**
    * achartengine TimeSeries objects held by reference, so later changes the caller makes to them
    * show up here.
    */
   private TimeSeries chartLastEntities;
   private TimeSeries chartMarketEntities;
   /**
    * Stored as a primitive, so getChange always returns a non-null boxed value, 0.0 if never set.
    */
   private double change;
   private String formattedChange;
   private double changePercent;
   private ChartPeriod chartPeriod;
   private SimpleDateFormat dateFormat;
   /**
    * Defaults to 5 rather than 0, so readers get 5 unless setAxisXNum overrides it.
    */
   private int axisXNum = 5;
   private boolean volumeEmpty;
   /**
    * Starts as NaN rather than null or zero, so Double.isNaN tells whether it has been set.
    */
   private Double axisYSingleValue = Double.NaN;
   /**
    * Plain flags, false until set; they are not derived from the series or candle list stored
    * alongside them.
    */
   private boolean dataEnough;
   private boolean candleStickAvailable;
   /**
    * OHLC entities stored by reference; this is null until setCandleStickData is called.
    */
   private List<OHLCEntity> candleStickData;

   public ChartPeriod getChartPeriod() {
      return chartPeriod;
   }

   public void setChartPeriod(ChartPeriod chartPeriod) {
      this.chartPeriod = chartPeriod;
   }

   public double getBuy() {
      return buy;
   }

   public void setBuy(double buy) {
      this.buy = buy;
   }

   public double getSell() {
      return sell;
   }

   public void setSell(double sell) {
      this.sell = sell;
   }

   public double getHigh() {
      return high;
   }

   public void setHigh(double high) {
      this.high = high;
   }

   public double getLow() {
      return low;
   }

   public void setLow(double low) {
      this.low = low;
   }

   public double getVolume() {
      return volume;
   }

   public void setVolume(double volume) {
      this.volume = volume;
   }

   public double getLast() {
      return last;
   }

   public void setLast(double last) {
      this.last = last;
   }

   public int getSecondsUpdate() {
      return secondsUpdate;
   }

   public void setSecondsUpdate(int secondsUpdate) {
      this.secondsUpdate = secondsUpdate;
   }

   public TimeSeries getChartLastEntities() {
      return chartLastEntities;
   }

   public void setChartLastEntities(TimeSeries chartLastEntities) {
      this.chartLastEntities = chartLastEntities;
   }

   public TimeSeries getChartMarketEntities() {
      return chartMarketEntities;
   }

   public void setChartMarketEntities(TimeSeries chartMarketEntities) {
      this.chartMarketEntities = chartMarketEntities;
   }

   public Double getChange() {
      return change;
   }

   public void setChange(Double change) {
      this.change = change;
   }

   public double getChangePercent() {
      return changePercent;
   }

   public void setChangePercent(double changePercent) {
      this.changePercent = changePercent;
   }

   public double getFirstLastPrice() {
      return firstLastPrice;
   }

   public void setFirstLastPrice(double firstLastPrice) {
      this.firstLastPrice = firstLastPrice;
   }

   public SimpleDateFormat getDateFormat() {
      return dateFormat;
   }

   public void setDateFormat(SimpleDateFormat dateFormat) {
      this.dateFormat = dateFormat;
   }

   public int getAxisXNum() {
      return axisXNum;
   }

   public void setAxisXNum(int axisXNum) {
      this.axisXNum = axisXNum;
   }

   public boolean isVolumeEmpty() {
      return volumeEmpty;
   }

   public void setVolumeEmpty(boolean volumeEmpty) {
      this.volumeEmpty = volumeEmpty;
   }

   public Double getAxisYSingleValue() {
      return axisYSingleValue;
   }

   public void setAxisYSingleValue(Double axisYSingleValue) {
      this.axisYSingleValue = axisYSingleValue;
   }

   public boolean isDataEnough() {
      return dataEnough;
   }

   public void setDataEnough(boolean dataEnough) {
      this.dataEnough = dataEnough;
   }

   public boolean isCandleStickAvailable() {
      return candleStickAvailable;
   }

   public void setCandleStickAvailable(boolean candleStickAvailable) {
      this.candleStickAvailable = candleStickAvailable;
   }

   public List<OHLCEntity> getCandleStickData() {
      return candleStickData;
   }

   public void setCandleStickData(List<OHLCEntity> candleStickData) {
      this.candleStickData = candleStickData;
   }

   public String getFormattedChange() {
      return formattedChange;
   }

   public void setFormattedChange(String formattedChange) {
      this.formattedChange = formattedChange;
   }
}

// Own replacement for the Android-Charts candlestick entry, which is not served here: one
// open/high/low/close value with its date.
package cn.limc.androidcharts.entity;

public class OHLCEntity {
    private final double open;
    private final double high;
    private final double low;
    private final double close;
    private final int date;

    public OHLCEntity(double open, double high, double low, double close, int date) {
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.date = date;
    }

    public double getOpen() {
        return open;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public double getClose() {
        return close;
    }

    public int getDate() {
        return date;
    }
}

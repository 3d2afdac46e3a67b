package st.brothas.mtgoxwidget.widget;

import java.util.Date;

/**
 * Ticker values of one coin, exchange and currency, as the ticker parser fills them or as
 * WidgetStore restores them; any value may be null when it was not stored.
 */
public class MtGoxTickerData {
    private Double buy;
    private Double sell;
    private Double high;
    private Double low;
    private Double last;
    private Double change;
    private Double change24;
    private Date timestamp;

    public Double getBuy() {
        return buy;
    }

    public void setBuy(Double buy) {
        this.buy = buy;
    }

    public Double getSell() {
        return sell;
    }

    public void setSell(Double sell) {
        this.sell = sell;
    }

    public Double getHigh() {
        return high;
    }

    public void setHigh(Double high) {
        this.high = high;
    }

    public Double getLow() {
        return low;
    }

    public void setLow(Double low) {
        this.low = low;
    }

    public Double getLast() {
        return last;
    }

    public void setLast(Double last) {
        this.last = last;
    }

    public void setChange(Double change) {
        this.change = change;
    }

    public Double getChange24() {
        return change24;
    }

    public void setChange24(Double change24) {
        this.change24 = change24;
    }

    /**
     * When the values were parsed on the device, or null when unknown.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}

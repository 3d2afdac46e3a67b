/*
 * Carries one trade: a type code, a time, a price and an amount. It is Parcelable so it can be
 * passed through Android Parcels.
 */
package st.brothas.mtgoxwidget.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveTransaction implements Parcelable {

	/**
	 * Set by LiveTransactions: 1 for buy, 2 for sell, 0 otherwise.
	 */
	private int type;
	private long time;
	private double price;
	private double amount;

	public LiveTransaction() {
	}

	public int getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public double getPrice() {
		return price;
	}

	public double getAmount() {
		return amount;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * Must read the fields in the same order and with the same types that writeToParcel writes
	 * them (int, long, double, double). Otherwise the values are shifted and come out wrong.
	 */
	public LiveTransaction(Parcel parcel) {
		type = parcel.readInt();
		time = parcel.readLong();
		price = parcel.readDouble();
		amount = parcel.readDouble();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeLong(time);
		out.writeDouble(price);
		out.writeDouble(amount);
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	/**
	 * Android looks for a static field named CREATOR to rebuild Parcelable objects, so the name
	 * must stay as it is.
	 */
	public static final Parcelable.Creator<LiveTransaction> CREATOR =
			new Parcelable.Creator<LiveTransaction>() {

				@Override
				public LiveTransaction createFromParcel(Parcel in) {
					return new LiveTransaction(in);
				}

				@Override
				public LiveTransaction[] newArray(int size) {
					return new LiveTransaction[size];
				}
			};
}

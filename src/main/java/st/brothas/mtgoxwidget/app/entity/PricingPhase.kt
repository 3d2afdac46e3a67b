/*
 * Holds one pricing phase of a subscription offer as a plain value copied from the billing
 * library's ProductDetails.PricingPhase, so that it can be passed through a Parcel.
 * fromPricingPhase does the copy, writeToParcel writes the six fields in a fixed order, and
 * CREATOR rebuilds them in that same order.
 */
package st.brothas.mtgoxwidget.app.entity

import android.os.Parcel
import android.os.Parcelable

import com.android.billingclient.api.ProductDetails

class PricingPhase(
  val billingCycleCount: Int,
  val recurrenceMode: Int,
  val priceAmountMicros: Long,
  val billingPeriodId: String,
  val formattedPrice: String,
  val priceCurrencyCode: String,
) : Parcelable {
  companion object {
    /**
     * Exposes CREATOR as a static Java field, which is where Android's Parcelable machinery looks
     * for the creator.
     */
    @JvmField
    val CREATOR = object : Parcelable.Creator<PricingPhase> {
      // Reads the fields in exactly the order writeToParcel writes them, and the !! on each string
      // throws NullPointerException if the parcel holds null there.
      override fun createFromParcel(parcel: Parcel) = PricingPhase(
        billingCycleCount = parcel.readInt(),
        recurrenceMode = parcel.readInt(),
        priceAmountMicros = parcel.readLong(),
        billingPeriodId = parcel.readString()!!,
        formattedPrice = parcel.readString()!!,
        priceCurrencyCode = parcel.readString()!!,
      )

      override fun newArray(size: Int): Array<PricingPhase?> {
        return arrayOfNulls<PricingPhase>(size)
      }
    }

    fun fromPricingPhase(src: ProductDetails.PricingPhase): PricingPhase {
      return PricingPhase(
        billingCycleCount = src.billingCycleCount,
        recurrenceMode = src.recurrenceMode,
        priceAmountMicros = src.priceAmountMicros,
        billingPeriodId = src.billingPeriod,
        formattedPrice = src.formattedPrice,
        priceCurrencyCode = src.priceCurrencyCode,
      )
    }
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeInt(billingCycleCount)
    out.writeInt(recurrenceMode)
    out.writeLong(priceAmountMicros)
    out.writeString(billingPeriodId)
    out.writeString(formattedPrice)
    out.writeString(priceCurrencyCode)
  }
}

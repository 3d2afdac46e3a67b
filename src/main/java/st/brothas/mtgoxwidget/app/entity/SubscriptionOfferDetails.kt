/*
 * Keeps one subscription offer in a parcelable form built from the billing library's offer object:
 * its base plan, an optional offer id, the offer token and the pricing phases. The phase list is
 * written as a count followed by each phase's own fields, and the creator reads that count back to
 * know how many phases to rebuild.
 */
package st.brothas.mtgoxwidget.app.entity

import android.os.Parcel
import android.os.Parcelable

import com.android.billingclient.api.ProductDetails

class SubscriptionOfferDetails(
  val basePlanId: String,
  val offerId: String?,
  val offerToken: String,
  val pricingPhases: List<PricingPhase>,
) : Parcelable {
  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SubscriptionOfferDetails> {
      // offerId is the only string read without !! because it may be null. The phases follow the
      // count with no separator, so their layout must match PricingPhase.writeToParcel.
      override fun createFromParcel(parcel: Parcel) = SubscriptionOfferDetails(
        basePlanId = parcel.readString()!!,
        offerId = parcel.readString(),
        offerToken = parcel.readString()!!,
        pricingPhases = List(parcel.readInt()) { PricingPhase.CREATOR.createFromParcel(parcel) },
      )

      override fun newArray(size: Int): Array<SubscriptionOfferDetails?> {
        return arrayOfNulls<SubscriptionOfferDetails>(size)
      }
    }

    fun fromOfferDetails(src: ProductDetails.SubscriptionOfferDetails): SubscriptionOfferDetails {
      return SubscriptionOfferDetails(
        basePlanId = src.basePlanId,
        offerId = src.offerId,
        offerToken = src.offerToken,
        pricingPhases = src.pricingPhases.pricingPhaseList.map {
          PricingPhase.fromPricingPhase(it)
        },
      )
    }
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(basePlanId)
    out.writeString(offerId)
    out.writeString(offerToken)
    out.writeInt(pricingPhases.size)
    pricingPhases.forEach { it.writeToParcel(out, flags) }
  }
}

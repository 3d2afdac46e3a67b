/*
 * Gives a parcelable snapshot of a subscription product built from the billing library's
 * ProductDetails, keeping its text fields and at most one offer. fromProductDetails copies the
 * fields and gets the offer through getOffer. writeToParcel writes the five strings, then a 0 or 1
 * flag, then the offer's fields only when the flag is 1.
 */
package st.brothas.mtgoxwidget.app.entity

import android.os.Parcel
import android.os.Parcelable

import com.android.billingclient.api.ProductDetails

class SubscriptionProductDetails(
  val description: String,
  val name: String,
  val productId: String,
  val productType: String,
  val title: String,
  val offer: SubscriptionOfferDetails?,
) : Parcelable {
  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SubscriptionProductDetails> {
      // The flag after the title decides the rest. A 0 gives a null offer and reads nothing more,
      // while any other value reads a full SubscriptionOfferDetails right after it.
      override fun createFromParcel(parcel: Parcel) = SubscriptionProductDetails(
        description = parcel.readString()!!,
        name = parcel.readString()!!,
        productId = parcel.readString()!!,
        productType = parcel.readString()!!,
        title = parcel.readString()!!,
        offer = if (parcel.readInt() == 0) null else SubscriptionOfferDetails.CREATOR.createFromParcel(parcel)
      )

      override fun newArray(size: Int): Array<SubscriptionProductDetails?> {
        return arrayOfNulls<SubscriptionProductDetails>(size)
      }
    }

    fun fromProductDetails(src: ProductDetails): SubscriptionProductDetails {
      return SubscriptionProductDetails(
        description = src.description,
        name = src.name,
        productId = src.productId,
        productType = src.productType,
        title = src.title,
        offer = src.getOffer(),
      )
    }

    /**
     * Keeps only the first offer in the list. A null or empty list yields null, which
     * writeToParcel then records as flag 0.
     */
    private fun ProductDetails.getOffer(): SubscriptionOfferDetails? {
      val offers = subscriptionOfferDetails
      if (offers.isNullOrEmpty()) return null
      return SubscriptionOfferDetails.fromOfferDetails(offers[0])
    }
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(description)
    out.writeString(name)
    out.writeString(productId)
    out.writeString(productType)
    out.writeString(title)
    if (offer == null) {
      out.writeInt(0)
    } else {
      out.writeInt(1)
      offer.writeToParcel(out, flags)
    }
  }
}

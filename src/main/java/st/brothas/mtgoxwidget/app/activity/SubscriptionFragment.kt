/*
 * Shows a dialog listing subscription plans built from product details passed as a parcelable list
 * argument. onCreateView adds one row per product that has an offer and checks the first row,
 * which fills the description and the selected product. Each row's radio listener unchecks the
 * other rows, so only one plan stays selected. PlanDetails turns an offer's pricing phases into a
 * plan period, a price and an optional trial. The subscribe and cancel buttons report to the host,
 * which onAttach requires to implement SubscriptionListener. The show and dismiss paths skip their
 * work once the fragment state has been saved.
 */
package st.brothas.mtgoxwidget.app.activity

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.UUID
import st.brothas.mtgoxwidget.R
import st.brothas.mtgoxwidget.app.entity.PricingPhase
import st.brothas.mtgoxwidget.app.entity.SubscriptionOfferDetails
import st.brothas.mtgoxwidget.app.entity.SubscriptionProductDetails

class SubscriptionFragment : DialogFragment() {
    /**
     * Filled only from the arguments in onCreate, so the fragment must be built through
     * newInstance before its view is created.
     */
    private lateinit var productDetails: List<SubscriptionProductDetails>
    private var subscriptionListener: SubscriptionListener? = null
    /**
     * Assigned only by a radio button listener; checking the first button in onCreateView sets it
     * before any button click can read it.
     */
    private lateinit var selectedProduct: SubscriptionProductDetails
    /**
     * Cleared on every onCreateView so buttons from an earlier view are not unchecked or indexed.
     */
    private val planRadioButtons: MutableList<RadioButton> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            productDetails = it.getParcelableArrayList(PRODUCT_DETAILS)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The no-title feature has to be requested before the dialog's content is set, so it comes
        // before inflation.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.f_subscribe, container)
        val plansLayout = view.findViewById<LinearLayout>(R.id.plans_layout)
        val planDescriptionView = view.findViewById<TextView>(R.id.plan_description_view)
        planRadioButtons.clear()
        // Products without an offer are skipped. Each plan row is followed by a divider 10 pixels
        // high.
        productDetails.filter { it.offer != null }.forEach {
            val offer = it.offer!!
            plansLayout.addView(getSubsBtn(it, offer, planDescriptionView))
            val divider = View(requireContext())
            divider.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                10
            )
            plansLayout.addView(divider)
        }
        // Checking the first button fires its listener, which sets the description and
        // selectedProduct; at least one product must have an offer.
        planRadioButtons[0].isChecked = true

        val cancelBtn = view.findViewById<Button>(R.id.cancel_btn)
        cancelBtn.setOnClickListener {
            subscriptionListener?.onCancel()
            dismiss()
        }
        val subscribeBtn = view.findViewById<Button>(R.id.subscribe_btn)
        subscribeBtn.setOnClickListener {
            subscriptionListener?.onSubscriptionSelected(selectedProduct)
            dismiss()
        }

        return view
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Committing a fragment transaction after state is saved throws IllegalStateException, so
        // the dialog is simply not shown then.
        if (!manager.isStateSaved) super.show(manager, tag)
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (!this.isStateSaved) super.onDismiss(dialog)
    }

    override fun dismiss() {
        if (!isStateSaved) super.dismiss()
    }

    override fun onResume() {
        super.onResume()
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        // Sets the dialog to 95% of the screen width, e.g. 1080 px wide gives (1080 *
        // 0.95).toInt() = 1026 px, with wrap-content height.
        dialog?.window?.setLayout((width * 0.95).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun getSubsBtn(
        product: SubscriptionProductDetails,
        offerDetails: SubscriptionOfferDetails,
        descriptionView: TextView
    ): View {
        val planDetails = getPlanDetails(offerDetails.pricingPhases)
        val inflater = layoutInflater
        // Inflated with no parent; the row gets its parent when onCreateView adds it to
        // plansLayout.
        val planBtn = inflater.inflate(R.layout.item_subscription_plan, null)
        val context = requireContext()
        planBtn.findViewById<TextView>(R.id.plan_name).text = planDetails.getPlanName(context)
        planBtn.findViewById<TextView>(R.id.plan_price).text = planDetails.getPriceWithPeriod(context)
        // The trial line is shown only for plans whose offer has more than one pricing phase.
        planBtn.findViewById<TextView>(R.id.plan_trial).apply {
            if (planDetails.hasTrial) {
                this.visibility = View.VISIBLE
                this.text = planDetails.getTrialPeriod(context)
            } else {
                this.visibility = View.GONE
            }
        }
        val radioButton = planBtn.findViewById<RadioButton>(R.id.plan_select_btn)
        // The tag identifies the button when unchecking the other plans
        radioButton.tag = UUID.randomUUID()
        // Unchecking the other buttons fires their listeners with false, and each of those also
        // writes its own description and product. The checked button's own assignments run after
        // the loop, so they are the last written and win.
        radioButton.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                planRadioButtons.forEach {
                    println("compoundButton.tag = ${compoundButton.tag} it.tag = ${it.tag}")
                    if (compoundButton.tag != it.tag) {
                        it.isChecked = false
                    }
                }
            }
            // The button's state is set again from the received value.
            compoundButton.isChecked = isChecked
            descriptionView.text = planDetails.getDescriptionText(requireContext())
            selectedProduct = product
        }
        // Registered so later selections can uncheck this button.
        planRadioButtons.add(radioButton)
        return planBtn
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        subscriptionListener?.onCancel()
    }

    /**
     * Requires at least one phase. Example: phases [P1W, P1M] give hasTrial = true, trial code
     * P1W, plan code P1M, and the price of the second phase. One phase [P1Y] gives no trial, plan
     * code P1Y and that phase's price.
     */
    private fun getPlanDetails(phaseList: List<PricingPhase>): PlanDetails {
        // With more than one phase, the first one is the trial
        val hasTrial = phaseList.size > 1
        val trialPeriodCode = if (hasTrial) phaseList[0].billingPeriodId else null
        val planPeriodCode = (if (hasTrial)phaseList[1] else phaseList[0]).billingPeriodId
        val formattedPrice = (if (hasTrial)phaseList[1] else phaseList[0]).formattedPrice
        return PlanDetails(
            planPeriodCode = planPeriodCode,
            formattedPrice = formattedPrice,
            hasTrial = hasTrial,
            trialPeriodCode = trialPeriodCode
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the listener fails here, at attach time, rather than
            // later at a click.
            subscriptionListener = context as SubscriptionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement ConfirmDistributedMaterialListener")
        }
    }

    /**
     * Holds the plan period code, the price and the trial code (null when there is no trial), and
     * builds the displayed texts from string resources.
     */
    private class PlanDetails(
        val planPeriodCode: String,
        val formattedPrice: String,
        val hasTrial: Boolean,
        val trialPeriodCode: String?
    ) {
        /**
         * An unknown code gives an empty name; P1W has a period text but no name entry here.
         */
        fun getPlanName(context: Context): String {
            return when (planPeriodCode) {
                "P1M" -> context.getString(R.string.p1m_name)
                "P3M" -> context.getString(R.string.p3m_name)
                "P6M" -> context.getString(R.string.p6m_name)
                "P1Y" -> context.getString(R.string.p1y_name)
                else -> ""
            }
        }

        fun getPriceWithPeriod(context: Context): String {
            // Fills the price_with_period resource with the formatted price and the period text,
            // which is empty for unknown codes.
            return context.getString(R.string.price_with_period, formattedPrice, getPeriodByCode(context, planPeriodCode))
        }

        private fun getPeriodByCode(context: Context, code: String?) = when (code) {
            "P1M" -> context.getString(R.string.p1m)
            "P3M" -> context.getString(R.string.p3m)
            "P6M" -> context.getString(R.string.p6m)
            "P1Y" -> context.getString(R.string.p1y)
            "P1W" -> context.getString(R.string.p1w)
            else -> ""
        }

        /**
         * With a trial, the resource gets the trial period, the price and the plan period, in that
         * order; without one, it gets only the price and the plan period.
         */
        fun getDescriptionText(context: Context): String {
            val periodText = getPeriodByCode(context, planPeriodCode)
            return if (hasTrial) {
                context.getString(
                    R.string.with_trial_description,
                    getPeriodByCode(context, trialPeriodCode!!),
                    formattedPrice,
                    periodText
                )
            } else {
                context.getString(
                    R.string.without_trial_description,
                    formattedPrice,
                    periodText
                )
            }
        }

        /**
         * Only valid when hasTrial is true, since trialPeriodCode is asserted non-null; the period
         * text is uppercased.
         */
        fun getTrialPeriod(context: Context): String {
            return context.getString(R.string.trial_period, getPeriodByCode(
                context,
                trialPeriodCode!!
            ).uppercase())
        }
    }

    /**
     * Implemented by the host context; onCancel is called both from the cancel button and when the
     * dialog is cancelled.
     */
    interface SubscriptionListener {
        fun onSubscriptionSelected(productDetail: SubscriptionProductDetails)
        fun onCancel()
    }

    companion object {
        const val PRODUCT_DETAILS = "product_details"
        /**
         * The list is copied into an ArrayList because putParcelableArrayList takes an ArrayList.
         */
        @JvmStatic
        fun newInstance(productDetails: List<SubscriptionProductDetails>) =
            SubscriptionFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(PRODUCT_DETAILS, ArrayList(productDetails))
                }
            }
    }
}

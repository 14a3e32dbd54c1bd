/*
 * A promotional dialog driven by an enum config and a no-upsell flag. newInstance stores both as
 * fragment arguments, and lazy properties read them back, so the values still hold after the
 * fragment is recreated. onCreateDialog inflates the binding and fills it from the config. Both
 * buttons pass the standard button constant to the base fragment's onClick and then dismiss the
 * dialog. onStart caps the window width at a dimension resource.
 */
package app.ui2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import app.ui.binding.DialogUpsellBinding
import com.evdetor.mobile.actions.upsells.PromoDialogAction
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import nl.snp.mobile.R

class PromoDialogFragment : NotifyingDialogFragment() {
    private val config: PromoDialogAction.Config by lazy {
        // The config is stored by its ordinal and looked up in values(), so reordering the enum
        // constants changes which config a recreated fragment shows. requireArguments throws if no
        // arguments were set.
        PromoDialogAction.Config.values()[requireArguments().getInt(ARG_CONFIG)]
    }
    private val isNoUpsell: Boolean by lazy {
        requireArguments().getBoolean(ARG_NO_UPSELL)
    }

    private fun DialogUpsellBinding.bindContent() {
        lottieView.setAnimation(config.animation)
        titleText.setText(config.title)
        headerText.setText(config.header)
        subtitleText.setText(config.subtitle)
        // In no-upsell mode the positive button is hidden and the negative button becomes a plain
        // OK.
        if (isNoUpsell) {
            positiveButton.visibility = View.GONE
            negativeButton.setText(R.string.ok)
        } else {
            positiveButton.setText(R.string.learn_more)
            negativeButton.setText(R.string.cancel)
        }

        positiveButton.setOnClickListener {
            // The dialog argument is null because these clicks come from views in the custom
            // layout, not from AlertDialog buttons.
            this@PromoDialogFragment.onClick(null, DialogInterface.BUTTON_POSITIVE)
            this@PromoDialogFragment.dismiss()
        }
        negativeButton.setOnClickListener {
            this@PromoDialogFragment.onClick(null, DialogInterface.BUTTON_NEGATIVE)
            this@PromoDialogFragment.dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        val width = resources.getDimensionPixelSize(R.dimen.promo_dialog_max_width)
        dialog?.window?.also { window ->
            val params: WindowManager.LayoutParams = window.attributes
            // A negative width means MATCH_PARENT or WRAP_CONTENT. With a 600px cap, a width of -1
            // or 800 becomes 600 and the height wraps the content, while a width of 400 stays as
            // it is.
            if (params.width < 0 || params.width > width) {
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .apply {
                // Without an activity, no view is set or bound.
                activity?.layoutInflater?.also { inflater ->
                    val binding = DialogUpsellBinding.inflate(inflater)
                    setView(binding.root)
                    binding.bindContent()
                }
            }
            .create()
    }

    companion object {
        private const val ARG_CONFIG = "config"
        private const val ARG_NO_UPSELL = "noUpsell"

        fun newInstance(config: PromoDialogAction.Config, noUpsell: Boolean): PromoDialogFragment {
            return PromoDialogFragment()
                .apply {
                    arguments = Bundle(1).apply {
                        putInt(ARG_CONFIG, config.ordinal)
                        putBoolean(ARG_NO_UPSELL, noUpsell)
                    }
                }
        }
    }
}

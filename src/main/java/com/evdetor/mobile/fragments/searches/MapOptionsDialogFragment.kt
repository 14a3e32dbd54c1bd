/*
 * Full-screen dialog hosting the map options overlay, wired to the same RouteMapViewModel as the
 * fragment whose tag is passed to newInstance. It dismisses itself once the view model's locating
 * flag turns false, and dismissing it sets that flag to false. Either way, the dialog and the
 * locating state end up in step.
 */
package com.evdetor.mobile.fragments.searches

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import app.maps.prefs.RouteMapViewModel
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.views.MapOptionsView
import nl.snp.mobile.R

class MapOptionsDialogFragment : DialogFragment() {
    /**
     * The owner fragment's (named by the "owner" tag), so this dialog shares its map's
     * RouteMapViewModel; the host activity's when that fragment is gone.
     */
    private val viewModel: RouteMapViewModel by viewModels({ requireArguments().getString("owner")?.let { parentFragmentManager.findFragmentByTag(it) } ?: requireActivity() })

    companion object {
        // The owner tag is kept in the arguments Bundle rather than a field, so it survives
        // fragment recreation and the viewModel lookup can still read it afterwards.
        fun newInstance(ownerTag: String) = MapOptionsDialogFragment().apply {
            arguments = Bundle(1).apply {
                putString("owner", ownerTag)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            // Forces the dialog window to fill the screen in both directions.
            it.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here because setStyle only takes effect before the dialog is created in
        // onCreateDialog.
        setStyle(STYLE_NO_TITLE, R.style.Theme_MatWithGps_FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_map_options, container, false).also { view ->
            val optionsView = view.findViewById<MapOptionsView>(R.id.v_map_options_overlay)
            optionsView.setup(viewModel, view.findViewById(R.id.v_map_options_container))
            // Observed with the view's lifecycle, so the observer goes away with the view; a false
            // value closes the dialog.
            viewModel.locating.observe(viewLifecycleOwner) { locating ->
                if (!locating) {
                    dismiss()
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        viewModel.locating.value = false
    }
}

/*
 * Provides a screen for typing account-deletion feedback, sharing the activity-scoped
 * DeleteAccountViewModel with the other deletion screens. The toolbar's save item copies the typed
 * text into feedbackText and clears submitEnabled, while the back icon only clears submitEnabled.
 * The edit field is filled from feedbackText through an observer.
 */
package app.deleteaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import app.ui.binding.DeleteAccountFeedbackBinding
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.util.observe
import nl.snp.mobile.R

class DeleteAccountFeedbackFragment : BaseFragment() {
    private val viewModel by activityViewModels<DeleteAccountViewModel>()

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no views once its
     * view is destroyed.
     */
    private var binding: DeleteAccountFeedbackBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return DeleteAccountFeedbackBinding.inflate(inflater, container, false)
            .also { binding = it }
            .root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Local non-null copy that the listeners below capture; nothing is wired up if no view was
        // inflated.
        val binding = this.binding ?: return

        val toolbar = binding.toolbar
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
        toolbar.setTitle(R.string.give_feedback_title)
        toolbar.inflateMenu(R.menu.fragment_delete_account_feedback)
        toolbar.menu.findItem(R.id.save).setOnMenuItemClickListener {
            // Null text becomes "" so feedbackText never holds null; StateFlow skips equal values,
            // so saving unchanged text emits nothing.
            viewModel.feedbackText.value = binding.feedbackEdit.text?.toString() ?: ""
            viewModel.submitEnabled.value = false

            true
        }
        toolbar.setNavigationOnClickListener {
            // Back leaves feedbackText untouched, so unsaved edits are not kept in the view model.
            viewModel.submitEnabled.value = false
        }

        // After a save, the new value comes back through here and is set into the same field.
        viewModel.feedbackText.observe(viewLifecycleOwner) { feedbackText ->
            binding.feedbackEdit.setText(feedbackText)
        }
    }
}

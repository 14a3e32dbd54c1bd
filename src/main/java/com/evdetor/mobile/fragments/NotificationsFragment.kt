/*
 * Shows a vertical list of notifications from NotificationViewModel, with an empty-state view. A
 * load starts in onCreate and again on each onRefresh. The view observes viewModel.notifications
 * and, for each Outcome, sets the list adapter, the empty view and a progress indicator keyed
 * "loadingNotifications".
 */
package com.evdetor.mobile.fragments

import app.riders.NotificationAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.FragmentRecyclerWithEmptyBinding
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.toVisibility
import nl.snp.mobile.R
import app.ui.Outcome

class NotificationsFragment : BaseFragment() {

	private val viewModel: NotificationViewModel by viewModels()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Runs in onCreate rather than onCreateView, so recreating the view alone does not start
		// another load.
		viewModel.loadNotifications(actionHost)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {

		val binding = FragmentRecyclerWithEmptyBinding.inflate(inflater, container, false)

		// setup list
		binding.vList.apply {
			layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
		}

		// setup empty
		binding.vEmpty.apply {
			findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_md_moon)
			findViewById<TextView>(R.id.text).setText(R.string.no_activity)
		}

		// Observed with viewLifecycleOwner, so the observer and the binding it captures are
		// released when the view is destroyed.
		viewModel.notifications.observe(viewLifecycleOwner) {
			// Only Outcome.Empty counts as loading. Success, Failure and any other Outcome hide
			// the progress indicator.
			val loading = when (it) {
				is Outcome.Success -> {
					// Each Success sets a new adapter built from the delivered list instead of
					// updating the old one. The empty view shows only when that list is empty.
					binding.vList.adapter = NotificationAdapter(it.value, requireActivity())
					binding.vEmpty.visibility = it.value.isEmpty().toVisibility()
					false
				}
				is Outcome.Failure -> {
					// TODO - show error
					false
				}
				is Outcome.Empty -> true
				else -> false
			}
			// Show and hide use the same key, so every emitted Outcome leaves the indicator in a
			// state that matches it.
			if (loading) {
				showProgress("loadingNotifications")
			} else {
				hideProgress("loadingNotifications")
			}
		}

		return binding.root
	}

	override fun onRefresh() {
		viewModel.loadNotifications(actionHost)
	}
}

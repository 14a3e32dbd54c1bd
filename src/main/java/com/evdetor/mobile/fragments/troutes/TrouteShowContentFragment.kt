/*
 * Shows a troute's detail screen: a horizontal photo strip, a toolbar that fades from transparent
 * to solid as the content scrolls, and a stack of cells filled from the troute. Its state comes
 * from the activity-scoped view model, and each successful combined-state outcome redraws the
 * title, photos and cells. The binding exists only between onViewCreated and onDestroyView, so
 * every render step goes through safe calls and does nothing to the view outside that window.
 * Tapping a photo, or receiving a string event from the view model, opens the full-screen photo
 * activity. The toolbar menu opens a dialog of the view model's actions.
 */
package com.evdetor.mobile.fragments.troutes

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actions.misc.ShowActionsDialogAction
import app.resources2.AppUtils
import app.storage.TrouteData
import app.ui.Outcome
import app.ui.binding.PhotosScrollBinding
import com.evdetor.mobile.activity.FullScreenPhotoActivity
import com.evdetor.mobile.activity.PhotoActivityInfo
import com.evdetor.mobile.activity.StaticPhotos
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.fragments.troutes.trsp.cells.DescriptionCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.DisclosureCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.ElevationCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.TRSPCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.TRSPCell.Companion.updateAll
import com.evdetor.mobile.fragments.troutes.trsp.cells.TRSPMenuCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.TRSPMetricsCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.TitleCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.TrouteCardsCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.UserDisclosureCell
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.util.collectIn
import com.evdetor.mobile.lib.util.observe
import kotlinx.coroutines.Job
import nl.snp.mobile.R
import photos.PhotoGridAdapter

class TrouteShowContentFragment : BaseFragment() {
    private val viewModel: TrouteShowViewModel by activityViewModels()
    private val sectionsProvider: TrouteSectionsProvider = TrouteSectionsProvider()
    /**
     * Lazy, so actionHost and viewModel are first read when the cells are first updated rather
     * than at fragment construction; this list order is the order handed to updateAll. The Content
     * menu cell takes the view model's primary actions, the Social one takes this file's
     * provider's menu actions, and the last card cell receives null recommendations while
     * Experience.active() is true.
     */
    private val cells: List<TRSPCell<*>> by lazy {
        listOf(
            TitleCell(),
            UserDisclosureCell(),
            TRSPMenuCell(TRSPMenuCell.Mode.Content) { viewModel.menuProvider.buildActions(it, actionHost).primaryActions },
            DescriptionCell(),
            ElevationCell(false, actionHost, this, this),
            DisclosureCell(),
            DescriptionCell(false, true),
            TRSPMetricsCell(),
            TRSPMenuCell(TRSPMenuCell.Mode.Social) { sectionsProvider.buildActions(it, actionHost).menuActions },
            TrouteCardsCell(R.string.route_navigated) { listOfNotNull(it.navigatedTroute) },
            TrouteCardsCell(R.string.you_might_also_like) { data -> data.recommendations.takeUnless { Experience.active() } })
    }

    /**
     * Cleared in onDestroyView, so a null value means no view is attached.
     */
    private var binding: PhotosScrollBinding? = null

    /**
     * Collector of the view model's string events for the current photo list; it is replaced on
     * each photo render.
     */
    private var photoLoadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Non-success outcomes are ignored, so the last rendered troute stays on screen.
        viewModel.combinedState.observe(this) { outcome ->
            if (outcome is Outcome.Success) renderTroute(outcome.value)
        }
        viewModel.observeHost(actionHost)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_troute_show_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = PhotosScrollBinding.bind(view)
        this.binding = binding
        binding.apply {
            scrollView.isNestedScrollingEnabled = false
            photosList.isNestedScrollingEnabled = false
            toolbar.run {
                logo = null
                setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
                setNavigationOnClickListener {
                    // trySend does not suspend; if the channel cannot take the event, it is
                    // dropped.
                    viewModel.navEvents.trySend(Unit)
                }
                inflateMenu(R.menu.fragment_troute_show_content)
                // Every menu item opens the actions dialog, and returning true marks the click as
                // handled.
                setOnMenuItemClickListener {
                    showShareDialog()
                    return@setOnMenuItemClickListener true
                }

                // Once the toolbar is measured, fade its background and title in as the content scrolls
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The scroll thresholds below need the toolbar's real height, so setup
                        // waits for a non-zero size and then removes the listener so it runs only
                        // once.
                        if (measuredWidth > 0 && measuredHeight > 0) {
                            viewTreeObserver.removeOnGlobalLayoutListener(this)

                            val animBackground = ObjectAnimator.ofArgb(
                                this@run, "backgroundColor",
                                AppUtils.getColor(R.color.transparent),
                                AppUtils.getColor(R.color.gray_42)
                            )
                            val animForeground = ObjectAnimator.ofArgb(
                                this@run, "titleTextColor",
                                AppUtils.getColor(R.color.transparent),
                                AppUtils.getColor(R.color.white)
                            )
                            // The animators are never started; they are only seeked through
                            // currentPlayTime, and this 1000 ms duration matches the 1_000 factor
                            // below so a fraction of 1 reaches the final colour.
                            animBackground.duration = 1000
                            animForeground.duration = 1000

                            val photoHeight =
                                resources.getDimensionPixelSize(R.dimen.trsp_photo_collection_height)
                            val photoMidpoint = (photoHeight / 2)
                            val toolbarHeight = height
                            // Example: a photo height of 600 and a toolbar height of 150 give a
                            // fade starting at scroll 150 and ending at 450.
                            val toolbarAnimBeginScroll = photoMidpoint - toolbarHeight
                            val toolbarAnimEndScroll = photoHeight - toolbarHeight
                            scrollView.viewTreeObserver.addOnScrollChangedListener(object :
                                ViewTreeObserver.OnScrollChangedListener {
                                override fun onScrollChanged() {
                                    // Without photos the toolbar was already made solid in
                                    // showPhotos, and scrolling leaves it that way.
                                    if (photosList.visibility == View.VISIBLE) {
                                        viewModel.selectedPhotoIndex.setValue(scrollY.coerceAtMost(photosList.height))
                                        // Continuing the example, scrollY 300 gives (300-150)/300
                                        // = 0.5, which maps to play time 500 and the halfway
                                        // colour; the coercion keeps it transparent before 150 and
                                        // solid after 450.
                                        val fraction = (scrollView.scrollY - toolbarAnimBeginScroll) /
                                                (toolbarAnimEndScroll - toolbarAnimBeginScroll).toFloat()
                                        val coercedFraction = fraction.coerceIn(0.0f, 1.0f)
                                        val playTime = (1_000 * coercedFraction).toLong()
                                        animBackground.currentPlayTime = playTime
                                        animForeground.currentPlayTime = playTime
                                    }
                                }
                            })
                        }
                    }
                })
            }

            photosList.run {
                // Horizontal strip; if the divider drawable resolves to null, the decoration keeps
                // its default divider.
                layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
                addItemDecoration(DividerItemDecoration(requireContext(), RecyclerView.HORIZONTAL).apply {
                    AppUtils.getDrawable(R.drawable.divider_vertical_1dp)?.let {
                        setDrawable(it)
                    }
                })
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Runs on every successful outcome, so the cells are refreshed with the newest troute each
     * time.
     */
    private fun renderTroute(troute: TrouteData) {
        binding?.toolbar?.title = troute.troute.name
        showPhotos(troute)
        binding?.cellsLayout?.let { cells.updateAll(troute, layoutInflater, it, viewModel) }
    }

    /**
     * These fixed colours equal the animators' start (false) and end (true) values, so a later
     * scroll animation continues without a jump.
     */
    private fun setToolbarStyle(isSolid: Boolean) {
        binding?.toolbar?.run {
            if (isSolid) {
                setBackgroundResource(R.color.gray_42)
                setTitleTextColor(AppUtils.getColor(R.color.white))
            } else {
                setBackgroundResource(R.color.transparent)
                setTitleTextColor(AppUtils.getColor(R.color.transparent))
            }
        }
    }

    private fun showPhotos(troute: TrouteData) {
        binding?.apply {
            // A null list and an empty list both take the no-photo branch.
            val photos = troute.troute.photos?.takeUnless { it.isEmpty() }
            if (photos != null) {
                // The same date-sorted list backs the adapter and the id lookup below, so the
                // indices from both sources point at the same photo.
                val photoList = ArrayList(photos.sortedBy { it.date })
                // A new troute starts at the first photo with the toolbar transparent, leaving the
                // scroll fade to make it solid.
                viewModel.selectedPhotoIndex.setValue(0)
                setToolbarStyle(false)
                photosList.visibility = View.VISIBLE
                spacerView.visibility = View.GONE
                photosList.adapter = PhotoGridAdapter(requireContext(),
                    tileHeight = resources.getDimensionPixelSize(R.dimen.trsp_photo_collection_height),
                ) { _, index -> openPhotoActivity(photoList, index, troute.troute.highlightedPhotoId) }.apply {
                    this.photos = photoList
                }
                // Cancelling first leaves only one collector, tied to the latest photo list.
                photoLoadJob?.cancel()
                photoLoadJob =
                    viewModel.stringEvents.collectIn(lifecycleScope) {
                        // The event string is matched against photo ids; no match gives -1, which
                        // is raised to 0 so the first photo opens.
                        val index = photoList.indexOfFirst { photo ->
                            photo.id == it
                        }
                        openPhotoActivity(
                            photoList,
                            index.coerceAtLeast(0),
                            troute.troute.highlightedPhotoId
                        )
                    }
            } else {
                // No photos: the strip is hidden, the spacer takes its place, and the toolbar goes
                // straight to solid.
                photosList.visibility = View.GONE
                spacerView.visibility = View.VISIBLE
                setToolbarStyle(true)
            }
        }
    }

    private fun showShareDialog() {
        // When the view model has no actions for this host, no dialog is shown.
        viewModel.actionsFor(actionHost)?.let {
            ShowActionsDialogAction(actionHost, it.menuActions).start()
        }
    }

    private fun openPhotoActivity(
        photos: ArrayList<Photo>,
        index: Int,
        highlightedPhotoId: String?
    ) {
        // isFlagged is true only when isTrouteEditable() returns exactly true, so a null result
        // counts as false.
        FullScreenPhotoActivity.createIntent(
            PhotoActivityInfo(
                source = StaticPhotos(photos),
                position = index,
                isFlagged = viewModel.isTrouteEditable() == true,
                caption = highlightedPhotoId,
                isSelected = true,
            )
        ).also { startActivity(it) }
    }
}

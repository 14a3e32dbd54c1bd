/*
 * Lets the user edit a POI's title, description and type in an alert dialog. Edits are written
 * back into the held POI only when the positive button is pressed. On first creation the POI comes
 * from the fragment arguments, and afterwards from saved state, which is rewritten on every
 * instance-state save. The type picker is a Spinner whose dropdown is a grid of icons: the adapter
 * first measures the dropdown width to learn how many 48dp icons fit in a row, then serves full
 * rows, and tapping an icon records its index and forwards a row click to the dropdown list.
 * onResume shows a warning view while the keyguard is locked or its state cannot be read.
 */
package com.evdetor.mobile.dialog_fragment

import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.POIExtension
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.service.RWLoggingService
import nl.snp.mobile.R
import kotlin.math.ceil

class EditPoiDialogFragment : NotifyingDialogFragment() {
    /**
     * Other code can read the POI after the dialog closes, but only this fragment reassigns it.
     */
    var poi : POI? = null
        private set

    private var typeSpinner : Spinner? = null
    private var titleView : TextView? = null
    private var descriptionView : TextView? = null
    private var rootView : View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the saved POI is used instead of the arguments. With no arguments at
        // all, a new default POI is edited.
        poi = if (savedInstanceState == null) {
            arguments?.getParcelable(POI_KEY) ?: POI()
        } else {
            savedInstanceState.getParcelable(POI_KEY)
        }
    }

    override fun onResume() {
        super.onResume()
        val context = this.context
        val manager = context?.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
        val isKeyguardRestricted = manager?.isKeyguardLocked ?: true
        view?.findViewById<View>(R.id.v_warning)?.visibility = if (isKeyguardRestricted) View.VISIBLE else View.GONE
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putParcelable(POI_KEY, poi)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Light_Dialog_MinWidth)
        builder.setNegativeButton(R.string.cancel, this)
        builder.setPositiveButton(R.string.save, this)

        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // onCreateView is called directly so the dialog body is the same cached rootView. The null
        // container means it is inflated without a parent.
        builder.setView(onCreateView(inflater, null, savedInstanceState))
        return builder.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is built once and reused, so later calls return the views exactly as the
        // user left them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_edit_poi, container, false)

            rootView?.let {
                titleView = it.findViewById<TextView>(R.id.title).also {
                    it.text = poi?.n
                }

                descriptionView = it.findViewById<TextView>(R.id.description).also {
                    it.text = poi?.d
                }

                typeSpinner = it.findViewById<Spinner>(R.id.typeSpinner).also {
                    it.adapter = POITypeAdapter(requireContext(), poi!!.t, it)
                }
            }
        }

        return rootView
    }

    override fun onClick(di: DialogInterface?, i : Int) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            poi?.let {
                // Cancel leaves the POI untouched, and the base class receives the click for
                // either button.
                it.n = titleView?.text.toString()
                it.d = descriptionView?.text.toString()
                it.t = (typeSpinner?.adapter as POITypeAdapter).getSelectedMarkerId()
            }
        }

        super.onClick(di, i)
    }

    /**
     * Spinner adapter that shows the selected type icon when closed and, in the dropdown, rows of
     * type icons taken from poi_ids.
     */
    private class POITypeAdapter(private val context: Context, private val poiType: Int, private val spinner: Spinner): BaseAdapter(), View.OnClickListener {
        private val poiIds = context.resources.getIntArray(R.array.poi_ids)
        /**
         * The POI's type must appear in poi_ids, because first throws when no id matches.
         */
        private var selectedIndex = poiIds.withIndex().first { (_, id) -> id == poiType }.index
        /**
         * -1 means the dropdown width has not been measured yet, and while it is, getCount reports
         * a single placeholder row.
         */
        private var columns = -1
        private var spacing = 0

        private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        fun getSelectedMarkerId(): Int {
            return poiIds[selectedIndex]
        }

        /**
         * For example, 10 icons in 4 columns give ceil(2.5) = 3 rows.
         */
        override fun getCount() = if (columns == -1) 1 else ceil(poiIds.size.toDouble() / columns.toDouble()).toInt()

        override fun getItem(i: Int): Any? {
            return null
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getDropDownView(i: Int, view: View?, viewGroup: ViewGroup): View {
            val dp = 48
            // At a density of 2.0, each icon cell is 96px wide.
            val px = (dp * context.resources.displayMetrics.density).toInt()

            // First pass: measure how many icons fit in a row before building rows
            if (columns == -1) {
                // A width of zero means the dropdown isn't laid out yet, so a placeholder is
                // returned and measuring is retried on the next call. For example, 400px gives 4
                // columns and spacing (400 - 384) / 4 = 4, and notifyDataSetChanged makes the list
                // ask again with the real row count.
                if (viewGroup.measuredWidth != 0) {
                    columns = viewGroup.measuredWidth / px
                    spacing = (viewGroup.measuredWidth - px * columns) / columns
                    notifyDataSetChanged()
                }

                return if (view == null) {
                    LinearLayout(context).also {
                        it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px)
                    }
                } else {
                    view
                }
            }

            val row = if (view != null) {
                view as LinearLayout
            } else {
                LinearLayout(context).also {
                    it.orientation = LinearLayout.HORIZONTAL
                    it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    it.gravity = Gravity.CENTER_VERTICAL

                    it.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                    it.dividerDrawable = it.resources.getDrawable(R.drawable.empty)
                    it.dividerPadding = spacing / 2
                }
            }

            for (j in 0 until columns) {
                // Row i holds icon indices columns*i up to columns*i + columns - 1, so with 4
                // columns row 2 holds 8 to 11.
                val index = columns * i + j

                if (index < poiIds.size) {
                    val oldRoot = row.getChildAt(j)
                    val rowChild = createItemView(index, oldRoot, row)

                    rowChild.setOnClickListener(this)

                    // Only newly inflated icons are added; recycled children are already in the
                    // row and were just rebound.
                    if (oldRoot == null) {
                        ViewCompat.setElevation(rowChild, 2f)

                        row.addView(rowChild, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    }
                } else {
                    // In a partly filled last row, leftover children from a recycled full row are
                    // removed from position j onward.
                    while (row.childCount > j) {
                        row.removeViewAt(j)
                    }
                }
            }

            return row
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            // The closed spinner always shows the selected icon, whatever row position is asked
            // for.
            return createItemView(selectedIndex, view, viewGroup)
        }

        override fun onClick(v: View) {
            val holder = v.tag as SmallImageTag
            selectedIndex = holder.position

            // The tapped icon's row becomes the spinner position. If that row is already selected,
            // no selection change fires, so the data change is what refreshes the closed view.
            val index = holder.position / columns

            if (spinner.selectedItemPosition == index) {
                notifyDataSetChanged()
            }

            // The icon's parent is the row LinearLayout, whose parent is the dropdown ListView.
            // The dropdown's own item-click handling then runs as if the whole row were tapped.
            val listView = v.parent.parent as ListView
            listView.onItemClickListener?.onItemClick(listView, v.parent as View, index, index.toLong())
        }

        private fun createItemView(index: Int, view: View?, viewGroup: ViewGroup): View {
            val itemView: View
            val holder: SmallImageTag

            if (view == null) {
                itemView = inflater.inflate(R.layout.row_small_image, viewGroup, false)
                holder = SmallImageTag(itemView)
                holder.icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
                itemView.tag = holder
            } else {
                itemView = view
                holder = view.tag as SmallImageTag
            }

            holder.position = index
            holder.icon.setImageDrawable(context.resources.getDrawable(POIExtension.getMarkerRes(poiIds[index])))

            return itemView
        }

        /**
         * Stored in the view's tag, it keeps the icon view and the absolute icon index that
         * onClick reads.
         */
        private class SmallImageTag(v: View) {
            val icon = v.findViewById<ImageView>(R.id.icon)
            var position = 0
        }
    }

    companion object {
        private val POI_KEY = "EditPOIDialogFragment.poi"

        fun newInstance(poi : POI) : EditPoiDialogFragment {
            val f = EditPoiDialogFragment()

            val args = Bundle(1)
            args.putParcelable(POI_KEY, poi)

            f.arguments = args
            return f
        }

        /**
         * Returns null if the service instance or any link in the chain to the troute is null.
         */
        fun getCurrentTroute() : TrouteFull? {
            val s = RWLoggingService.getInstance()

            return s?.loggerThread?.statsCalculator?.troute
        }
    }
}

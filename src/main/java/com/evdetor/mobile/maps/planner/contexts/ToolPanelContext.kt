/*
 * Base for contexts that show a titled horizontal list of tools with a Done button; subclasses
 * supply the title, the tools and what a selection does. The panel view is built lazily on the
 * first contextView call, which also creates the ToolAdapter that subclasses reach through
 * adapter. While added, the context listens for shared preference changes. didRemove stops
 * listening, drops the adapter, and empties and hides the shared context container.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources2.AppUtils
import app.riders.ToolAdapter
import app.riders.ToolItem
import app.ui.binding.ContextToolListBinding
import nl.snp.mobile.R

abstract class ToolPanelContext(host: PlannerHost): MapClickContext(host), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        /**
         * Sets up any RecyclerView as a horizontal tool list and returns the adapter it installs.
         * No divider is added if the drawable resolves to null.
         */
        fun create(host: PlannerHost,
                   view: RecyclerView,
                   tools: List<ToolItem>,
                   @LayoutRes layoutRes: Int = R.layout.row_tool,
                   @DrawableRes drawRes: Int = R.drawable.empty_12,
                   onSelected: (ToolItem) -> Unit): ToolAdapter {
            val context = host.context

            view.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

            context.resources.getDrawable(drawRes)?.let {
                val decorator = DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL)
                decorator.setDrawable(it)
                view.addItemDecoration(decorator)
            }

            val adapter = ToolAdapter(tools, layoutRes, onSelected)
            view.adapter = adapter

            return adapter
        }
    }

    /**
     * Null until contextView first builds the layout and again after didRemove, so subclasses must
     * check it before touching tool states.
     */
    protected var adapter: ToolAdapter? = null

    abstract val title: String
    abstract val tools: List<ToolItem>

    /**
     * Subclasses may swap the row layout or divider drawable; both are read only when the layout
     * is first built.
     */
    @LayoutRes protected open val layoutRes = R.layout.row_tool
    @DrawableRes protected open val emptyIconRes = R.drawable.empty_12

    protected open fun refreshToolStates() {}
    protected abstract fun onToolSelected(tool: ToolItem)

    /**
     * Built on the first contextView() call and kept afterwards. It is inflated against the
     * container for layout params but not attached to it, and it sets adapter along the way.
     */
    private val layout by lazy {
        val containerFrame = host.rootView.findViewById<FrameLayout>(R.id.v_context_ui)
        val layoutBinding = ContextToolListBinding.inflate(LayoutInflater.from(host.context), containerFrame, false)

        adapter = create(
                host,
                layoutBinding.toolList,
                tools,
                layoutRes,
                emptyIconRes
        ) { toolItem ->
            onToolSelected(toolItem)
        }

        layoutBinding.title.setText(title)

        layoutBinding.buttonDone.setOnClickListener {
            host.removeContext(this)
        }

        layoutBinding.root
    }

    // Lifecycle
    override fun didAdd() {
        super.didAdd()

        AppUtils.getSharedPrefs(host.context).registerOnSharedPreferenceChangeListener(this)

        // Runs right after registering, which can be before contextView has built the layout and
        // set adapter.
        this.refreshToolStates()
    }

    override fun didRemove() {
        AppUtils.getSharedPrefs(host.context).unregisterOnSharedPreferenceChangeListener(this)

        // From here on subclasses see a null adapter; the lazy layout is not built again, so
        // it is not reassigned.
        adapter = null

        // Remove and hide context UI after dismissing
        val containerView = host.rootView.findViewById(R.id.v_context_ui) as FrameLayout
        // Clears every view in the shared container, not only this context's panel.
        containerView.removeAllViews()
        containerView.visibility = View.GONE

        super.didRemove()
    }

    // View
    override fun contextView(): View {
        return layout
    }

    // SharedPreferences.OnSharedPreferenceChangeListener
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {}
}

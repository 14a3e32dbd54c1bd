/*
 * A search bar that inflates its own layout, sizes itself and stays in step with a
 * SearchesViewModel both ways. Typed text goes out through model.searchQueryInput. Changes to the
 * selected keyword result and to autocompleteResultsState come back in and set the input text,
 * focus, soft keyboard and back/search-icon visibility. setup must run before any text, focus or
 * click event, because those listeners read the lateinit model. dispose cancels the coroutines
 * that setup launched.
 */
package com.evdetor.mobile.fragments.searches

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.ui.binding.ExploreSearchBinding
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult
import com.evdetor.mobile.lib.util.InputMethods
import com.evdetor.mobile.lib.util.toVisibility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import nl.snp.mobile.R
import kotlin.math.min

class ExploreSearchView(context: Context)
    : LinearLayout(context) {

    private val binding = ExploreSearchBinding.inflate(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, this, true)

    private lateinit var model: SearchesViewModel
    /**
     * Holds the jobs started by managedLaunchOnMain so that dispose can cancel them before the
     * owner's lifecycle scope ends.
     */
    private val launchedJobs = mutableListOf<Job>()

    init {
        this.setBackgroundResource(R.drawable.btn_oval)
        this.binding.input.onFocusChangeListener = OnFocusChangeListener { v: View?, hasFocus: Boolean -> this.onFocusChanged(v, hasFocus) }
        this.binding.input.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // nothing
                }

                // The guard stops the selected result's title from being sent back as a new query
                // when setInputTextFromResult calls setText.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // only update the search if the text differs from the selected result's title
                    if (s.toString() != model.selectedKeywordResultFlow.value?.title) {
                        updateInput(s?.toString())
                    }
                }

                override fun afterTextChanged(e: Editable?) {
                    // nothing
                }
            })
        this.binding.input.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
            this.onEditorAction(v, actionId, event)
        }
        this.binding.back.setOnClickListener { v: View ->
            this.onBackClicked(v)
        }
        this.binding.clear.setOnClickListener { v: View ->
            this.onClearClicked(v)
        }
    }

    /**
     * The preferred size is the screen width less 30dp on each side, and 42dp high. AT_MOST caps
     * the preferred size at the parent's limit, UNSPECIFIED takes it as is, and EXACTLY keeps the
     * parent's size. For example, at density 2 on a 1080px screen, w = 1080 - 120 = 960 and h =
     * 84, so AT_MOST 800 gives a width of 800.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val r = context.resources
        val px = resources.displayMetrics.density
        val w = r.displayMetrics.widthPixels - (30 * 2 * px).toInt()
        val h = (42 * px).toInt()

        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val newWidth = when (widthMode) {
            View.MeasureSpec.AT_MOST -> min(w, widthSize)
            View.MeasureSpec.UNSPECIFIED -> w
            else -> widthSize
        };

        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val newHeight = when (heightMode) {
            View.MeasureSpec.AT_MOST -> min(h, heightSize)
            View.MeasureSpec.UNSPECIFIED -> h
            else -> heightSize
        };

        // Both dimensions are passed as EXACTLY so LinearLayout uses the chosen size and does not
        // measure its own.
        super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY)
        )
    }

    /**
     * The model is assigned before the collectors launch because both of them read it.
     * lifecycleOwner's lifecycleScope limits how long they run.
     */
    fun setup(model: SearchesViewModel, lifecycleOwner: LifecycleOwner) {
        this.model = model

        // if the selected keyword is updated, set the input text
        managedLaunchOnMain(lifecycleOwner) {
            model.selectedKeywordResultFlow.collect {
                // Each new selection replaces the input text. onTextChanged then ignores that text
                // because it matches the selection's title.
                this.setInputTextFromResult(it)
            }
        }

        // show/hide input when search isOpen changes
        managedLaunchOnMain(lifecycleOwner) {
            // update view visibility when isSearchOpen is updated
            model.autocompleteResultsState.collect { isSearchOpen ->
                if (isSearchOpen) {
                    // Opening the search focuses the field and shows the keyboard. Closing it
                    // hides the keyboard and resets the text to the selected result, so a
                    // half-typed query is discarded.
                    this.binding.input.requestFocus()
                    InputMethods.getInputMethodManager()?.showSoftInput(this.binding.input, 0)
                } else {
                    this.hideKeyboard()
                    this.setInputTextFromResult(model.selectedKeywordResultFlow.value)
                }

                // The back button shows only while the search is open, and the search icon only
                // while it is closed.
                this.binding.back.visibility = isSearchOpen.toVisibility()
                this.binding.searchIcon.visibility = (!isSearchOpen).toVisibility()
            }
        }
    }

    /**
     * Cancels the collectors and detaches the focus listener. The text watcher and click listeners
     * stay attached.
     */
    fun dispose() {
        this.launchedJobs.forEach { it.cancel() }
        this.launchedJobs.clear()
        this.binding.input.onFocusChangeListener = null
    }

    private fun managedLaunchOnMain(owner: LifecycleOwner, action: suspend () -> Unit) {
        // Runs on the main dispatcher because the collectors change views.
        val job = owner.lifecycleScope.launch(Dispatchers.Main) {
            action()
        }

        this.launchedJobs.add(job)
    }

    /**
     * Suggestions are turned off while the field is unfocused. Gaining focus opens the search
     * through the model, and the open-state collector then requests focus and shows the keyboard.
     */
    private fun onFocusChanged(v: View?, hasFocus: Boolean) {
        // hide keyboard suggestions if no focus
        this.binding.input.inputType = if (hasFocus) {
            InputType.TYPE_CLASS_TEXT
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }

        // open the search if we get focus (but not when we lose focus)
        if (hasFocus) {
            this.model.autocompleteResultsState.value = true
            this.setInputTextFromResult(this.model.selectedKeywordResultFlow.value)
        }
    }

    private fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Close the keyboard when the user presses done
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.hideKeyboard()
            true
        } else {
            false
        }
    }

    private fun onBackClicked(v: View?) {
        this.model.autocompleteResultsState.value = false
    }

    private fun onClearClicked(v: View?) {
        this.model.clearSelectedKeywordResult()
        // Rewrites the input from whatever selection remains after clearing.
        this.setInputTextFromResult(this.model.selectedKeywordResultFlow.value)
    }

    private fun hideKeyboard() {
        // Clearing focus on the field makes onFocusChanged run with hasFocus false, which restores
        // the no-suggestions flag.
        this.clearFocus()
        this.binding.input.clearFocus()
        InputMethods.getInputMethodManager()?.hideSoftInputFromWindow(this.windowToken, 0)
    }

    private fun updateInput(input: String?) {
        // The clear button's visibility follows the field's current text. A null input is sent as
        // an empty query, and trySend does not suspend.
        this.binding.clear.visibility = (this.binding.input.text.isNotEmpty()).toVisibility()
        this.model.searchQueryInput.trySend(input ?: "")
    }

    /**
     * A null result and any result with a special marker both give empty text. For example, a
     * result titled "Paris" with no special marker gives "Paris" and shows the clear button.
     */
    fun setInputTextFromResult(result: KeywordSearchResult?) {
        // don't set the title for special results
        val title = if (result?.special == null) {
            result?.title ?: ""
        } else {
            ""
        }

        this.binding.input.setText(title)
        this.binding.clear.visibility = (this.binding.input.text.isNotEmpty()).toVisibility()
    }
}

/*
 * Backs a tabbed view pager whose pages are registered through addPage. Each page's fragment is
 * built from its class and arguments on first request and cached by index. The page ids passed to
 * addPage are returned as item ids, which FragmentPagerAdapter uses to tag the fragments it keeps.
 */
package com.evdetor.mobile.adapter

import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabPagerAdapter(
    private val context: Context,
    fm: FragmentManager,
    capacity: Int
) : FragmentPagerAdapter(fm) {
    private val pages: ArrayList<PageInfo> = ArrayList(capacity)
    private val pageInfos: SparseArray<PageInfo> = SparseArray(capacity)
    private val fragments: SparseArray<Fragment> = SparseArray(capacity)

    override fun getItem(index: Int): Fragment {
        val page = this.pages[index]
        // Returns the cached fragment if there is one. Otherwise it instantiates the class by name
        // with the page's arguments and stores the result under this index.
        return fragments.get(index) ?: Fragment.instantiate(context, page.fragmentClass.name).apply {
            this.arguments = page.args
        }.also {
            fragments.put(index, it)
        }
    }

    fun addPage(title: String, fragment: Class<*>, id: Int, args: Bundle?) {
        PageInfo(title, fragment, id, args).also {
            pages.add(it)
            pageInfos.put(id, it)
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence = pages[position].title

    override fun getItemId(position: Int): Long = pages[position].id.toLong()

    private class PageInfo(
        val title: String,
        val fragmentClass: Class<*>,
        val id: Int,
        val args: Bundle?
    )
}

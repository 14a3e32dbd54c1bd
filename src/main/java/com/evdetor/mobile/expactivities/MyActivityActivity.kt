/*
 * Hosts a RideLibraryFragment under the activities title in a simple fragment container.
 */
package com.evdetor.mobile.expactivities

import android.os.Bundle
import app.library.empty.RideLibraryFragment
import com.evdetor.mobile.activity.RWAppCompatActivity
import nl.snp.mobile.R

class MyActivityActivity : RWAppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_simple_fragment_host)
    setTitle(R.string.activities)

    // Add the fragment only on first creation; after recreation the fragment manager restores it,
    // and adding again would stack a second copy.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
        .add(R.id.v_fragment_content, RideLibraryFragment())
        .commit()
    }
  }
}

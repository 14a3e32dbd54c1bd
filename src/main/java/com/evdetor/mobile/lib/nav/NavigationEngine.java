/*
 * Receives navigation engine events through an async request handler and applies them to the
 * enclosing engine. DismissOffCourse dismisses the off-course state, and Restart restarts
 * navigation and then resets the route.
 */
package com.evdetor.mobile.lib.nav;

import android.content.SharedPreferences;

import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.lib.jobs.events.RWNavEngineEvent;

public class NavigationEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
  private class NavDataSync extends AsyncRequestHandler<RWNavEngineEvent> {
    public void onRequestOk(RWNavEngineEvent event) {
      switch (event.navEvent) {
        case DismissOffCourse:
          NavigationEngine.this.dismissOffCourse(true);
          break;
        case Restart:
          NavigationEngine.this.restartNavigation(true);
          NavigationEngine.this.resetRoute(false);
      }
    }
  }
}

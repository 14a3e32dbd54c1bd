/*
 * Captures List<RoutePoint> as a type token for looking up a Gson list adapter.
 */
package app.planner.persist

import com.google.gson.reflect.TypeToken
import com.evdetor.mobile.lib.model.planner.RoutePoint

class RoutePointListTypeToken : TypeToken<List<RoutePoint>>()

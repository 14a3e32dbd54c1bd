/*
 * A named collection with its own id and the ids of the troutes in it.
 */
package com.evdetor.mobile.lib.model.troutes

class TrouteCollection(val name: String, val id: String, val trouteIds: List<String>)

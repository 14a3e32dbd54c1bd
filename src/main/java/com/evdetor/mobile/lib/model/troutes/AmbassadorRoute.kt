/*
 * Holds an id and an HTML description, both of which may be null.
 */
package com.evdetor.mobile.lib.model.troutes

class AmbassadorRoute(val id: String?, val htmlDescription: String?)

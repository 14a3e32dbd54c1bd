/*
 * Immutable named boolean flag, compared by name and value as a data class.
 */
package app.gatekeeper

data class GateKeeper(val name: String, val value: Boolean)

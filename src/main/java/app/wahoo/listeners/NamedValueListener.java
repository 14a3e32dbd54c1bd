/*
 * Callbacks for a string name-value pair being set or removed by name.
 */
package app.wahoo.listeners;

public interface NamedValueListener {

	void onNamedValue(String name, String value);

	void onNamedValueRemoved(String name);
}

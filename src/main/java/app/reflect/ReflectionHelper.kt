/*
 * Wraps three reflection steps (loading a class by name, looking up a public method and invoking
 * it) so that each one returns null instead of throwing. Expected reflective failures just give
 * null. Any other throwable is passed to ErrorGuard.shield. Once ErrorGuard reports the helper as
 * shielded, every call returns null before it attempts any reflection.
 */
package app.reflect

import app.crash2.ErrorGuard
import java.lang.reflect.Method

object ReflectionHelper {

    @JvmStatic
    fun loadClass(className: String): Class<*>? {
        if (ErrorGuard.isShielded(ReflectionHelper::class.java)) { return null }
        return try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            null
        } catch (e: Throwable) {
            ErrorGuard.shield(e, ReflectionHelper::class.java)
            null
        }
    }

    @JvmStatic
    fun findMethod(clazz: Class<*>, methodName: String, vararg args: Class<*>): Method? {
        if (ErrorGuard.isShielded(ReflectionHelper::class.java)) { return null }
        return try {
            clazz.getMethod(methodName, *args)
        } catch (e: NoSuchMethodException) {
            null
        } catch (e: Throwable) {
            ErrorGuard.shield(e, ReflectionHelper::class.java)
            null
        }
    }

    @JvmStatic
    fun invokeMethod(clazz: Class<*>, method: Method, obj: Any?, vararg args: Any?): Any? {
        if (ErrorGuard.isShielded(ReflectionHelper::class.java)) { return null }
        return try {
            // The cast throws ClassCastException when obj is not a clazz instance, and that
            // exception shields the helper. An exception thrown inside the invoked method arrives
            // wrapped as InvocationTargetException, so it only gives null.
            method.invoke(obj?.let { clazz.cast(it) }, *args)
        } catch (e: ReflectiveOperationException) {
            null
        } catch (e: Throwable) {
            ErrorGuard.shield(e, ReflectionHelper::class.java)
            null
        }
    }

}

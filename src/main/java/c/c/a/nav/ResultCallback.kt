/*
 * Delivers an asynchronous result as either an error message or a value.
 */
package c.c.a.nav

interface ResultCallback<T> {
    fun onError(message: String)
    fun onSuccess(result: T)
}

/*
 * Exception subclass that carries only a message, with no cause attached.
 */
package app.errors

class TimeoutException(msg: String) : Exception(msg)

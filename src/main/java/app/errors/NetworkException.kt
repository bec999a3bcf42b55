/*
 * Exception subclass that carries only a message, with no cause attached.
 */
package app.errors

class NetworkException(msg: String) : Exception(msg)

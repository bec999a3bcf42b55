/*
 * Exception subclass that carries only a message, with no cause attached.
 */
package app.errors

class ValidationException(msg: String) : Exception(msg)

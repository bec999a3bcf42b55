/*
 * Exception subclass that carries only a message, with no cause attached.
 */
package app.errors

class ParseException2(msg: String) : Exception(msg)

/*
 * Exception subclass whose constructor needs both a message and a parent exception, which becomes
 * its cause.
 */
package app.errors

class WrappedException(msg: String,  parent: Exception) : Exception(msg,parent)

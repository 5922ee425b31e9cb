/*
 * Exception subclass that carries only a message string, no cause.
 */
package cn.ms.pages.replica.feature.reader

class EpubException(message: String) : Exception(message)

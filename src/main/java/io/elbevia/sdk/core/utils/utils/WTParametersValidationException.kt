/*
 * Exception subclass that carries only a message string and no cause.
 */
package io.elbevia.sdk.core.utils.utils

class WTParametersValidationException(message: String) : Exception(message)

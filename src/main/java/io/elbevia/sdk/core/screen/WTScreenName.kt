/*
 * Runtime class annotation giving a screen name; display name defaults empty.
 */
package io.elbevia.sdk.core.screen

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WTScreenName(
    val value: String,
    val displayName: String = ""
)

/*
 * Class annotation with no members, kept at runtime for reflection.
 */
package io.elbevia.sdk.core.screen

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WTNoTrack

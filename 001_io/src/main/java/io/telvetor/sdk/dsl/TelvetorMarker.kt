/*
 * Stops outer DSL receivers being used implicitly inside nested blocks.
 */
package io.telvetor.sdk.dsl

@DslMarker
@Target(AnnotationTarget.CLASS, AnnotationTarget.TYPE, AnnotationTarget.FUNCTION)
annotation class TelvetorMarker

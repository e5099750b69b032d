package io.telvetor.sdk.debugfeedback.recorder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A single recorded event in the session timeline. Sealed + polymorphic JSON, with the concrete
 * type written under the "kind" discriminator.
 */
@Serializable
@JsonClassDiscriminator("kind")
public sealed interface TimelineEvent {
    /** Timestamp of the event in milliseconds. */
    public val tsMs: Long

    /** The screen/Activity the event happened under, if known. */
    public val screen: String?

    @Serializable
    @SerialName("navigation")
    public data class Navigation(
        override val tsMs: Long,
        override val screen: String?,
        val from: String?,
        val to: String?,
    ) : TimelineEvent

    /**
     * Coordinates are Int, so fractional positions must be converted first.
     */
    @Serializable
    @SerialName("tap")
    public data class Tap(
        override val tsMs: Long,
        override val screen: String?,
        val x: Int,
        val y: Int,
        val target: String?,
    ) : TimelineEvent

    /**
     * The "network" name is the value written under "kind", so renaming it leaves JSON that was
     * already written undecodable as this type. Status and durationMs may be null, so an event can
     * be recorded without them.
     */
    @Serializable
    @SerialName("network")
    public data class Network(
        override val tsMs: Long,
        override val screen: String?,
        val method: String,
        val url: String,
        val status: Int?,
        val durationMs: Long?,
        val error: String?,
    ) : TimelineEvent

    /**
     * Event and activity are non-null, unlike screen, so both are needed to build one.
     */
    @Serializable
    @SerialName("lifecycle")
    public data class Lifecycle(
        override val tsMs: Long,
        override val screen: String?,
        val event: String,
        val activity: String,
    ) : TimelineEvent
}

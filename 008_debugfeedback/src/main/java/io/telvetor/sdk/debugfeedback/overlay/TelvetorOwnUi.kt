package io.telvetor.sdk.debugfeedback.overlay

/**
 * Marker interface for SDK-owned UI screens, so features can tell them apart
 * from the host app's UI. The interface adds no methods — it's a pure marker.
 *
 * Stays `internal` to the SDK module — never part of the public API.
 */
internal interface TelvetorOwnUi

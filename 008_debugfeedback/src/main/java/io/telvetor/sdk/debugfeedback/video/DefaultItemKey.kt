package io.telvetor.sdk.debugfeedback.video

// Default key selector: items get no explicit key.
internal object DefaultItemKey : (frame: Any?) -> Any? by { null }

package io.telvetor.sdk.debugfeedback.video

// Default key selector: items get no explicit key.
internal object DefaultItemKey : (Any?) -> Any? by { null }

/*
 * A content-type function that returns null for every item it gets.
 */
package io.telvetor.sdk.debugfeedback.issues

private object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}

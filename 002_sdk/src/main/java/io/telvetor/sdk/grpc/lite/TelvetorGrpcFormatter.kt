package io.telvetor.sdk.grpc.lite

public class TelvetorGrpcFormatter(
    /**
     * By default does not exclude anything — all fields are included in the formatted body.
     */
    private val shouldExcludeField: (fieldName: String) -> Boolean = defaultFieldExcluder,
) {
    /**
     * The predicate is applied once to the whole toString() text, not per field; if it returns
     * true the result is "".
     */
    public fun <T> format(message: T): String {
        return message.toString().takeUnless(shouldExcludeField) ?: ""
    }

    public companion object {
        /**
         * Always false, so format returns toString() unchanged.
         */
        public val defaultFieldExcluder: (String) -> Boolean = { false }
    }
}

package io.telvetor.sdk.debugfeedback.annotation

import io.telvetor.annotation.AnnotationScreenStrings
import io.telvetor.sdk.debugfeedback.internal.Strings

/** Annotation screen strings taken from the shared string catalog. */
fun getDebugFeedbackAnnotationStrings(): AnnotationScreenStrings =
    AnnotationScreenStrings(
        cancel = Strings.cancel,
        arrowComment = Strings.arrowComment,
        addCommentHint = Strings.addCommentHint,
        useMedia = Strings.add,
        next = Strings.skip,
        addText = Strings.addText,
        enterText = Strings.enterText,
    )

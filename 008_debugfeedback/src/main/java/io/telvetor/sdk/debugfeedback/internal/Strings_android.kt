package io.telvetor.sdk.debugfeedback.internal

// Android: check the platform locale via java.util.Locale.
internal fun isRussianLocale(): Boolean =
  java.util.Locale.getDefault().language == "ru"

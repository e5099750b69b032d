package io.telvetor.sdk

import java.io.File

/** A local file the client sends to the desktop. */
class TelvetorFile(val file: File) {
    val name: String get() = file.name
    fun readBytes(): ByteArray = file.readBytes()
}

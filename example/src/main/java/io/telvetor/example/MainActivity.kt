package io.telvetor.example

import android.app.Activity
import android.os.Bundle
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.start

/** The one screen of the example app: it starts the SDK with its defaults. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Telvetor.start(this)
    }
}

// Stand-in for the AppLovin SDK, which no registry serves: the event tracker reads its version.
package com.applovin.sdk

object AppLovinSdk {
    const val VERSION = "13.0.1"
}

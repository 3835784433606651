// Stand-in for the maio SDK v2, which no registry serves: only the members that the bundled ad
// workers call. A load reports loaded, or failed for a blank spot id; showing an ad reports
// opened, then (for a rewarded ad) rewarded, then closed.
package jp.maio.sdk.android.v2

class Version private constructor() {
    override fun toString() = "2.1.6"

    companion object {
        @get:JvmName("instanceValue")
        val instance = Version()

        fun getInstance() = instance
    }
}

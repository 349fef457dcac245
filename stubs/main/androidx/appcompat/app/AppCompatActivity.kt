// Stand-in for AndroidX AppCompat's AppCompatActivity, which no registry reachable here serves.
// MainActivity calls only what android.app.Activity already holds.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()

package store.tastyplay.linearcut

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before setContent, so it happens before LinearCutApp is composed.
        ProUi.install(this)
        setContent {
            LinearCutTheme {
                LinearCutApp()
            }
        }
    }

    override fun onDestroy() {
        // Paired with the install in onCreate, before super.onDestroy runs.
        ProUi.release(this)
        super.onDestroy()
    }
}

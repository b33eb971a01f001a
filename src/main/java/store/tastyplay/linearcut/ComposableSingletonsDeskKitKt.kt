/*
 * Keeps the cancel and save button labels as composable lambdas in a singleton object, so each is
 * built once and every caller shares it.
 */
package store.tastyplay.linearcut

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDeskKitKt {
  internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Сохранить")
  }
}

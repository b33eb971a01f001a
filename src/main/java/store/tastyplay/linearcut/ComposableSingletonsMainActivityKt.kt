/*
 * Holds the app's root content and a set of fixed Russian labels, titles and one notice as
 * composable lambdas, each built once in a singleton object. The root lambda wraps LinearApp, and
 * a second lambda passes that lambda to ProShell, which ties them together through initialization
 * order. Most labels take a RowScope receiver and fit row-style content slots. The two titles take
 * no receiver, and the notice takes a LazyItemScope receiver for use inside a lazy list. Several
 * labels share the same text but remain separate instances.
 */
package store.tastyplay.linearcut

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMainActivityKt {
  /**
   * ProShell below receives this lambda itself as a value, not a fresh call to LinearApp.
   */
  internal val linearApp: @Composable () -> Unit = @Composable {
    LinearApp()
  }

  /**
   * This reads linearApp, so it must stay below it. Object properties initialize in order,
   * and an earlier position would see null.
   */
  internal val linearCutApp: @Composable () -> Unit = @Composable {
    ProShell(linearApp)
  }

  internal val rowEditLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Изменить")
  }

  internal val rowDeleteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить")
  }

  internal val deleteRecordTitle: @Composable () -> Unit = @Composable {
    Text("Удалить запись?")
  }

  internal val projectEditLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Изменить")
  }

  internal val projectDeleteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить")
  }

  internal val deleteCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val restoreTitle: @Composable () -> Unit = @Composable {
    Text("Заменить проекты из копии?")
  }

  internal val restoreConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Заменить")
  }

  internal val restoreCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val openLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Открыть")
  }

  internal val planLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("План")
  }

  internal val addDemoLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Добавить пример DEMO")
  }

  /**
   * The LazyItemScope receiver means this fits only where lazy list item content is expected.
   */
  internal val emptyProjectsNotice: @Composable LazyItemScope.() -> Unit = @Composable {
    DeskNotice("Создайте свой проект или откройте DEMO. Чужие данные и готовые нормы не подставляются.")
  }

  internal val settingsDeleteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить")
  }

  internal val projectSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Настройки проекта")
  }

  internal val restoreCopyLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Восстановить копию")
  }
}

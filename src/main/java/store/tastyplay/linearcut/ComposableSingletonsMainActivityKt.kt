package store.tastyplay.linearcut

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every val is built once when the object loads, so each recomposition gets the same lambda
 * instance.
 */
object ComposableSingletonsMainActivityKt {
  internal val lambda_1431421561: @Composable () -> Unit = @Composable {
    LinearApp()
  }

  /**
   * This reads lambda_1431421561, so it must stay below it. Object properties initialize in order,
   * and an earlier position would see null.
   */
  internal val lambda_1897782633: @Composable () -> Unit = @Composable {
    ProShell(lambda_1431421561)
  }

  /**
   * Изменить, Удалить and Отмена recur as separate instances below, so changing a label means
   * editing each copy.
   */
  internal val lambda_2021218988: @Composable RowScope.() -> Unit = @Composable {
    Text("Изменить")
  }

  internal val lambda_53439403: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить")
  }

  internal val lambda_1157078834: @Composable () -> Unit = @Composable {
    Text("Удалить запись?")
  }

  internal val lambda_1172044993: @Composable RowScope.() -> Unit = @Composable {
    Text("Изменить")
  }

  internal val lambda_567876071: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить")
  }

  internal val lambda_157265705: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val lambda_1711287570: @Composable () -> Unit = @Composable {
    Text("Заменить проекты из копии?")
  }

  internal val lambda_340345557: @Composable RowScope.() -> Unit = @Composable {
    Text("Заменить")
  }

  internal val lambda_75698067: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val lambda_621247736: @Composable RowScope.() -> Unit = @Composable {
    Text("Открыть")
  }

  internal val lambda_1635150849: @Composable RowScope.() -> Unit = @Composable {
    Text("План")
  }

  internal val lambda_1567826918: @Composable RowScope.() -> Unit = @Composable {
    Text("Добавить пример DEMO")
  }

  /**
   * With the LazyItemScope receiver, this notice can only be emitted as lazy list item content.
   */
  internal val lambda_2030653149: @Composable LazyItemScope.() -> Unit = @Composable {
    DeskNotice("Создайте свой проект или откройте DEMO. Чужие данные и готовые нормы не подставляются.")
  }

  internal val lambda_575360394: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить")
  }

  internal val lambda_1057594665: @Composable RowScope.() -> Unit = @Composable {
    Text("Настройки проекта")
  }

  internal val lambda_2070197773: @Composable RowScope.() -> Unit = @Composable {
    Text("Восстановить копию")
  }
}

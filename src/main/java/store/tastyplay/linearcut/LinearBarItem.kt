/*
 * Renders one stock bar of a cutting plan as a card. It shows a header numbered from one, the
 * total and remaining length, a Canvas strip of cuts and saw losses drawn to one shared scale, and
 * one text line per cut. All lengths shown as text go through mm.
 */
package store.tastyplay.linearcut

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.IndexedValue

@Suppress("FunctionName")
@Composable
internal fun LinearBarItem(indexed: IndexedValue<LinearBar>, bar: LinearBar) {
    // Stretches the Canvas leaves uncovered by cut or saw-loss rectangles keep the yellow
    // background.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            "Хлыст ${indexed.index + 1}: ${bar.stock.name} №${bar.stock.instance}",
            fontSize = 18.sp
        )
        Text("${mm(bar.stock.length)} мм · остаток ${mm(bar.remaining)} мм")
        Canvas(Modifier.fillMaxWidth().height(26.dp)) {
            drawRect(Color(0xFFE5C56B))
            // Pixels per length unit. For example, a 1200 px strip over stock length 6000 gives
            // 0.2, so a cut starting at 1500 is drawn at x 300.
            val scale = size.width / bar.stock.length
            bar.cuts.forEach { cut ->
                drawRect(ColorTeal, topLeft = Offset(cut.start * scale, 0f), size = Size(cut.piece.length * scale, size.height))
                // The kerf is drawn just after the cut's end and widened to at least 1 px, so a
                // thin loss stays visible.
                if (cut.sawLoss > 0) drawRect(Color(0xFFB35D4B), topLeft = Offset(cut.end * scale, 0f), size = Size((cut.sawLoss * scale).coerceAtLeast(1f), size.height))
            }
        }
        // The numbers here, not the strip, give the exact start and end positions.
        bar.cuts.forEach { cut ->
            Text(
                "${cut.piece.name} №${cut.piece.instance}: ${mm(cut.piece.length)} мм; ${mm(cut.start)} → ${mm(cut.end)}",
                fontSize = 13.sp
            )
        }
        Text(
            "Схема условная; ориентируйтесь на числа. Пропил отмечен красным.",
            fontSize = 11.sp
        )
    }
}

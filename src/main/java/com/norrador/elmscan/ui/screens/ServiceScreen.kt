/*
 * Shows a pitch screen for service stations: a slider picks cars per month, and from that one
 * number the screen derives monthly savings, extra profit and their sum, shown as cards, followed
 * by fixed lists of benefits and practice examples. ServiceScreen holds the only state, the
 * slider's float, and recomputes every figure from it on each recomposition. The private helpers
 * hold no state and only lay out text inside Panel with spacers. Figures reach ResultCard as plain
 * Ints, and formatNumber turns them into grouped rouble strings.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.theme.AccentGood
import com.norrador.elmscan.ui.theme.AccentWarm
import com.norrador.elmscan.ui.theme.Cyan
import com.norrador.elmscan.ui.theme.mutedLight
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun ServiceScreen() {
    // The slider position is kept as a Float because Slider works in floats; remember keeps it
    // across recompositions, starting at 24 cars.
    var carCount by remember { mutableFloatStateOf(24f) }
    // Rounding gives the whole car count used by every figure below; with the slider held to
    // 1..100, it stays within 1..100.
    val cars = carCount.roundToInt()
    // Each car adds a flat 6600 to savings, so the default 24 cars gives 158400.
    val timeSavings = cars * 6600
    // 12% extra paid work over 22 working days at 3000 per order
    val extraProfit = (cars * 0.12 * 22 * 3000).roundToInt()
    // At 24 cars, 158400 plus 24 × 0.12 × 22 × 3000 = 190080 gives 348480; even at the 100-car
    // ceiling the total of 1452000 fits easily in an Int.
    val total = timeSavings + extraProfit

    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
        item {
            BrandTitle("Для автосервисов", "чем диагностическое ПО реально помогает в работе")
        }
        item {
            // Moving the slider writes carCount, which recomposes the screen and refreshes all
            // three result cards together.
            SliderPanel(
                label = "Автомобилей в месяц",
                value = "$cars",
                selected = carCount,
                note = "Удерживайте кнопку на полосе и трогайте значение слева или справа, чтобы настроить.",
                onValueChange = { carCount = it }
            )
        }
        item {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Both cards take weight 1f, so they split the row's width equally after the 8dp
                // gap.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    ResultCard("Экономия / мес", timeSavings, "за счёт быстрой\nдиагностики", AccentWarm, Modifier.weight(1f))
                    ResultCard("Дополнит. прибыль / мес", extraProfit, "с учётом роста\nдоп. работ на 12%", AccentGood, Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                // The total card spans the full width under the pair, set off by the 8dp spacer
                // above it.
                ResultCard("Итого / мес", total, "экономия и дополнительная\nприбыль", AccentGood, Modifier.fillMaxWidth())
            }
        }
        item { LabelText("Преимущества для станций") }
        // Each title-and-body pair becomes its own lazy item, so the cards appear in list order.
        listOf(
            "Удобно" to "Один экран вместо сканера, мультиметра и распечатки. Работает прямо у автомобиля.",
            "Эффективно" to "Меньше времени на поиск неисправности — больше обслуженных автомобилей за смену.",
            "Прозрачно для клиента" to "Отчёт с графиками и рекомендациями снимает вопросы «почему так дорого?».",
            "Контроль качества" to "История автомобиля и сравнение показаний до и после ремонта."
        ).forEach { (title, body) ->
            item { BenefitCard(title, body) }
        }
        item { LabelText("Примеры из практики внедрения") }
        listOf(
            "Сервис · Москва" to "−38% затрат на запчасти",
            "СТО · Казань" to "2,4× быстрее диагностика",
            "Сеть СТО · СПб" to "+21% согласованных заказов"
        ).forEach { (title, value) ->
            item { ImportantItem(title, value) }
        }
    }
}

@Composable
private fun ResultCard(title: String, value: Int, note: String, color: Color, modifier: Modifier) {
    Panel(modifier) {
        Text(title, color = mutedLight, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Text("${formatNumber(value)} ₽", color = color, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
    }
}

/**
 * Formats with digit grouping under the Russian locale and turns any comma into a space, so 348480
 * shows split in threes, like 348 480.
 */
private fun formatNumber(value: Int) = String.format(Locale("ru"), "%,d", value).replace(',', ' ')

@Composable
private fun BrandTitle(title: String, subtitle: String) {
    Text(title, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
    Text(subtitle, color = mutedLight, fontSize = 12.sp)
    Spacer(Modifier.height(12.dp))
}

/** The cars-per-month slider, from 1 to 100, with its current value beside the label. */
@Composable
private fun SliderPanel(label: String, value: String, selected: Float, note: String, onValueChange: (Float) -> Unit) {
    Panel {
        Row(Modifier.fillMaxWidth()) {
            Text(label, Modifier.weight(1f), fontSize = 13.sp)
            Text(value, color = Cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // valueRange keeps the float within 1..100; the caller rounds it and passes the result
        // back as value.
        Slider(value = selected, onValueChange = onValueChange, valueRange = 1f..100f)
        Text(note, color = mutedLight, fontSize = 10.sp)
    }
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun LabelText(text: String) {
    // The spacers give each section heading 16dp above and 8dp below.
    Spacer(Modifier.height(16.dp))
    Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun BenefitCard(title: String, body: String) {
    Panel {
        Text(title, color = Cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(body, color = mutedLight, fontSize = 11.sp)
    }
    // The trailing Spacer, outside the Panel, sets the 6dp gap below every benefit card.
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun ImportantItem(title: String, value: String) {
    Panel {
        Row(Modifier.fillMaxWidth()) {
            Text(title, Modifier.weight(1f), fontSize = 12.sp)
            Text(value, color = AccentGood, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
    Spacer(Modifier.height(6.dp))
}

/*
 * Builds the "about" section: a title and a panel holding the developer header and a fixed
 * description of the app. AdminNoteCard is the entry point. It reads the Android Context during
 * composition and passes it to the private DeveloperCard, which uses it to start a mail intent
 * when the address button is tapped. DeveloperCard emits a row with the photo, name and mail
 * button, then muted description paragraphs separated by spacers, all placed directly in the
 * panel's content. Every text here is a literal string, not a string resource.
 */
package com.norrador.elmscan.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.R
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.SectionTitle
import com.norrador.elmscan.ui.theme.mutedLight

/** The card with the note from the app's developer that closes the connection screen. */
@Composable
internal fun AdminNoteCard() {
    // The 12 dp gap separates the title from whatever precedes it on the screen. The gap under the
    // title is 8 dp.
    Spacer(Modifier.height(12.dp))
    SectionTitle("О приложении")
    Spacer(Modifier.height(8.dp))
    // LocalContext.current is read here, during composition, because composition locals cannot be
    // read inside the onClick lambda, which runs outside composition.
    Panel { DeveloperCard(LocalContext.current) }
}

/**
 * Has no container of its own, so the vertical arrangement of the header and paragraphs is
 * whatever Panel gives its content.
 */
@Composable
private fun DeveloperCard(context: Context) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Crop fills the 52 dp square before the circular clip, so a non-square photo is cut to a
        // circle rather than stretched or letterboxed.
        Image(
            painter = painterResource(R.drawable.developer_photo),
            contentDescription = "Фотография разработчика",
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )

        Spacer(Modifier.width(12.dp))

        // weight(1f) gives the column all the width left after the 52 dp photo and the 12 dp
        // spacer, so a long name wraps instead of overflowing the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Иванов Пётр Сергеевич",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )

            // ACTION_SENDTO with a mailto: URI limits the handlers to apps that accept mail
            // addresses.
            TextButton(
                content = { Text("developer@mail.example", fontSize = 12.sp) },
                onClick = {
                    // Without a mail app there is nothing to open, and the tap does nothing.
                    runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:developer@mail.example"))) }
                },
            )
        }
    }

    // The 10 dp gap sets the header off slightly more than the 8 dp gaps between paragraphs.
    Spacer(Modifier.height(10.dp))

    // Each of the five paragraphs repeats the same colour, 11 sp size and 16 sp line height.
    // Change all of them together to keep them uniform.
    Text(
        "ELMscan — это простой «переводчик» с языка автомобильной электроники на человеческий. " +
        "Многие водители видят на панели лампу «Check Engine» или замечают, что машина стала " +
        "расходовать больше топлива, но не понимают, что именно произошло. " +
        "Программа подключается к недорогому адаптеру OBD-II " +
        "и помогает разобраться в ситуации без дорогого сканера и без необходимости быть специалистом.",
        color = mutedLight,
        fontSize = 11.sp,
        lineHeight = 16.sp
    )

    Spacer(Modifier.height(8.dp))

    // The figures in this paragraph are typed text, not read from the diagnostic code, so they
    // must be edited here if those counts change.
    Text(
        "Мы собрали в одном месте то, что обычно разбросано по разным сервисам: опрос систем, коды " +
        "неисправностей, 47 параметров в реальном времени, оценку состояния по 8 системам, проверку " +
        "дрейфа датчиков и понятные рекомендации. Вместо сухих чисел вы получаете вердикт: " +
        "всё в порядке, требует внимания или нужна замена.",
        color = mutedLight,
        fontSize = 11.sp,
        lineHeight = 16.sp
    )

    Spacer(Modifier.height(8.dp))

    Text(
        "Главная идея — дать владельцу слова. С результатом ELMscan вы можете спокойно объяснить " +
        "мастеру в сервисе, что именно показал автомобиль, когда возникает проблема " +
        "и что уже проверено. Это помогает не гадать, а сразу обсуждать конкретную причину и вариант ремонта.",
        color = mutedLight,
        fontSize = 11.sp,
        lineHeight = 16.sp
    )

    Spacer(Modifier.height(8.dp))

    Text(
        "Приложение рассчитано на повседневное использование: работает без интернета, " +
        "сохраняет историю диагностик и умеет формировать отчёт. Демо-режим позволяет сначала посмотреть, " +
        "как это выглядит, ещё до покупки адаптера.",
        color = mutedLight,
        fontSize = 11.sp,
        lineHeight = 16.sp
    )

    Spacer(Modifier.height(8.dp))

    // The closing disclaimer has no spacer after it, so any space below comes from Panel or the
    // caller.
    Text(
        "Важно: ELMscan не заменяет профессиональную диагностику и не ремонтирует автомобиль. " +
        "Он даёт понятную картину и направление, где искать причину, а окончательное решение всегда " +
        "остаётся за специалистом или владельцем.",
        color = mutedLight,
        fontSize = 11.sp,
        lineHeight = 16.sp
    )
}

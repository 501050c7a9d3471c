/*
 * Renders the inside of the search button: a search icon and a label chosen from the discovering
 * flag, showing the in-progress text while it is true and the idle text otherwise.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ConnectionScreenOutlinedButtonContent(
    private val discovering: MutableState<Boolean>
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        // With a null contentDescription, screen readers rely on the text label beside the icon.
        Icon(Icons.Filled.Search, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        // Reading discovering.value here recomposes this content whenever the shared flag changes.
        Text(
            if (discovering.value) "Поиск…"
            else "Найти"
        )
    }
}

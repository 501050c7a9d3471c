/*
 * Builds the app's Compose shell: a top bar showing the current connection type, a five-tab bottom
 * bar, a snackbar host and a NavHost that maps each route to a screen. Every screen reads the same
 * UI state collected from the view model, and the screens that act call back into that model.
 * Navigation stays in this composable and reaches the screens only as lambdas. Toasts move one
 * way: the state carries a message, the snackbar shows it, and the model is then asked to clear
 * it.
 */
package com.norrador.elmscan.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.ui.screens.ConnectionScreen
import com.norrador.elmscan.ui.screens.DiagnosticsScreen
import com.norrador.elmscan.ui.screens.HistoryScreen
import com.norrador.elmscan.ui.screens.SensorsScreen
import com.norrador.elmscan.ui.screens.ServiceScreen
import com.norrador.elmscan.ui.screens.VerdictScreen
import com.norrador.elmscan.ui.theme.cyan
import com.norrador.elmscan.ui.theme.deep
import com.norrador.elmscan.ui.theme.mutedLight

/**
 * The model defaults to the view model scoped to the hosting owner, so every screen below shares
 * one instance and one state stream.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElmScanApp(model: ElmViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, so the UI does not process state
    // updates in the background.
    val state by model.state.collectAsStateWithLifecycle()
    val nav = rememberNavController()
    // Reading the back stack as state makes the bottom bar recompose on every navigation. Before
    // the graph is set, current is null and no tab shows as selected.
    val backStack by nav.currentBackStackEntryAsState()
    val current = backStack?.destination
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever the toast changes. consumeToast runs only after showSnackbar
    // returns, because it suspends until the snackbar is dismissed or times out. If a new toast
    // arrives first, the old effect is cancelled and the new one takes over.
    LaunchedEffect(state.toast) {
        state.toast?.let {
            snackbar.showSnackbar(it); model.consumeToast()
        }
    }

    // Each route here must match a composable route in the NavHost below. "connection" is not a
    // tab, so no item is highlighted while that screen is open.
    val tabs = listOf(
        Tab("diagnostics", "Диагностика", Icons.Filled.Home),
        Tab("sensors", "Датчики", Icons.Filled.Sensors),
        Tab("verdict", "Вердикт", Icons.Filled.CheckCircle),
        Tab("history", "История", Icons.Filled.History),
        Tab("service", "Сервис", Icons.Filled.Calculate)
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("ELM Scan", color = Color.White, fontWeight = FontWeight.Bold)
                },
                actions = {
                    Text(
                        text = state.connection.label,
                        fontSize = 10.sp,
                        color = if (state.connection == ConnectionType.NONE) mutedLight else cyan
                    )
                    IconButton(onClick = { nav.navigate("connection") }) {
                        // The text is the button's content description for accessibility services,
                        // not visible text.
                        Icon(
                            Icons.Filled.SignalCellularAlt,
                            "Подключение")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = deep, titleContentColor = Color.White)
            )
        },
        bottomBar = {
            NavigationBar(containerColor = Color(0xFF0C2732), contentColor = mutedLight) {
                // hierarchy also matches destinations nested inside a tab's graph. This graph is
                // flat, so the check amounts to comparing routes.
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = current?.hierarchy?.any { it.route == tab.route } == true,
                        onClick = {
                            // The connection screen is dropped first, or the start tab's saved
                            // state would bring it back.
                            nav.popBackStack("connection", inclusive = true)
                            nav.navigate(tab.route) { popUpTo(nav.graph.startDestinationId) { saveState = true }; launchSingleTop = true; restoreState = true }
                        },
                        icon = { Icon(tab.icon, null) },
                        label = { Text(tab.label, fontSize = 10.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = cyan,
                            selectedTextColor = cyan,
                            indicatorColor = Color(0xFF123042),
                            unselectedIconColor = mutedLight,
                            unselectedTextColor = mutedLight
                        )
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = deep
    ) { padding ->
        NavHost(nav, startDestination = "diagnostics", modifier = Modifier.padding(padding)) {
            // This is the start destination. Its two lambdas push the verdict or connection route
            // on top of it, so Back returns here.
            composable("diagnostics") {
                DiagnosticsScreen(state, model, { nav.navigate("verdict") }, { nav.navigate("connection") })
            }
            // SensorsScreen gets only the state, so it cannot act on the model.
            composable("sensors") { SensorsScreen(state) }
            composable("verdict") { VerdictScreen(model, state) }
            composable("history") { HistoryScreen(state, model) }
            // ServiceScreen gets neither state nor model, so it does not depend on the connection.
            composable("service") { ServiceScreen() }
            // The trailing lambda pops this screen and returns to the screen that opened it,
            // whether that was the top-bar button or diagnostics.
            composable("connection") { ConnectionScreen(state, model) { nav.popBackStack() } }
        }
    }

}

/** A bottom-bar tab: its route in the NavHost, its label and its icon. */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

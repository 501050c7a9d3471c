/*
 * Entry activity that enables edge-to-edge drawing before the base onCreate, then sets the Compose
 * content to ElmScanApp inside ElmScanTheme.
 */
package com.norrador.elmscan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.norrador.elmscan.ui.ElmScanApp
import com.norrador.elmscan.ui.theme.ElmScanTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            ElmScanTheme {
                ElmScanApp()
            }
        }
    }
}

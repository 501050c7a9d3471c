package com.norrador.elmscan.ui.theme

// Lower-case names under which the screens import the colours of Color.kt. They live in a file of
// their own because getters of the same name in one file would clash on the JVM.
val cyan = Cyan
val deep = Deep
val teal = Teal
val amber = Amber
val red = Red
val green = Green
val mutedLight = MutedLight


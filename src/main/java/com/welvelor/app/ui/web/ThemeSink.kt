package com.welvelor.app.ui.web

/**
 * Recibe el cambio claro/oscuro que la página envía por el puente.
 */
fun interface ThemeSink {
    fun setDark(dark: Boolean)
}

package com.welvelor.app.ui.web

/**
 * Selector nativo de cuentas de Google. `open` recibe el `client_id` de la navegación interceptada y
 * su URL; el resultado indica si la navegación quedó atendida.
 */
fun interface GoogleAccountPicker {
    fun open(webClientId: String, fallbackUrl: String): Boolean
}

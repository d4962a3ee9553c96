package com.welvelor.app.device

import android.content.res.Configuration
import android.content.res.Resources

/**
 * Enrutado por ancho mínimo de pantalla: teléfono hasta `sw 599`, tablet desde `sw >= 600`.
 */
object AppSurface {
  const val PHONE_SW_MAX = 599

  fun isPhone(resources: Resources): Boolean =
      resources.configuration.smallestScreenWidthDp <= PHONE_SW_MAX

  fun isTablet(resources: Resources): Boolean = !isPhone(resources)

  fun isPhone(config: Configuration): Boolean =
      config.smallestScreenWidthDp <= PHONE_SW_MAX
}

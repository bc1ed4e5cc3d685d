/*
 * Clears the stored installation preferences when a package from a fixed list of store apps is
 * removed, but not when that package is being replaced by an update.
 */
package com.adivery.sdk.core

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.adivery.sdk.Logger

internal class UninstallReceiver : BroadcastReceiver() {
  @SuppressLint("UnsafeProtectedBroadcastReceiver")
  override fun onReceive(context: Context, intent: Intent) {
    val appName = intent.data!!.encodedSchemeSpecificPart

    val markets = arrayOf(
      "ir.mservices.market",
      "com.android.vending",
      "com.farsitel.bazaar",
      "com.sec.android.app.samsungapps",
      "com.huawei.appmarket",
      "com.amazon.venezia"
    )
    // EXTRA_REPLACING is true when the removal is part of an update. It defaults to false when the
    // extra is absent.
    val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
    for (market in markets) {
      if (market == appName && !replacing) {
        Logger.info("Uninstall receiver: invalidating cache")
        clearCache(context)
      }
    }
  }

  fun clearCache(context: Context) {
    context.getSharedPreferences(
      "AdiveryInstallation",
      Context.MODE_PRIVATE
    ).edit().clear().apply()
  }

}

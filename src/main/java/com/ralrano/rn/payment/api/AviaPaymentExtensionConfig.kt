package com.ralrano.rn.payment.api

// Values the cashier page shows or sends to its server; each reaches the page by name.

fun AviaPaymentManager.setTheme(theme: AviaPaymentTheme) = send("theme", theme.name)

fun AviaPaymentManager.setDeviceId(deviceId: String?) = send("deviceId", deviceId)

fun AviaPaymentManager.setUniqueDeviceId(uniqueDeviceId: String?) = send("uniqueDeviceId", uniqueDeviceId)

fun AviaPaymentManager.setGps(gps: String?) = send("gps", gps)

fun AviaPaymentManager.setHotVersion(hotVersion: String?) = send("hotVersion", hotVersion)

fun AviaPaymentManager.setPluginVersion(pluginVersion: String?) = send("pluginVersion", pluginVersion)

fun AviaPaymentManager.setPluginPlatform(pluginPlatform: String?) = send("pluginPlatform", pluginPlatform)

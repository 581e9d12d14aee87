package org.synonia.proxdash

import android.content.Context

/** Der App-weite Zustand zu einem beliebigen Context. */
fun getApp(ctx: Context): App = ctx.applicationContext as App

// Eigener JVM-Name, sonst gleicht der Getter getApp(Context).
@get:JvmName("appOf")
val Context.app: App get() = getApp(this)

/*
 * Reacts to PackageInstaller status broadcasts and handles only the pending-user-action status. It
 * starts the confirmation intent carried in the broadcast directly. Whether or not that start
 * succeeds, it then posts a notification that opens the same intent.
 */
package org.synonia.proxdash

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import androidx.core.app.NotificationCompat

// Empfängt den Status einer Paketinstallation und öffnet den Systemdialog
// zur Bestätigung, sobald der Nutzer eingreifen muss.
class InstallReceiver : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra falls back to STATUS_FAILURE, so the check below ignores the
        // broadcast.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return
        val bestaetigen = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
        // Starting an activity from a receiver context needs a new task, or the start is rejected.
        bestaetigen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(bestaetigen)
        } catch (_: Exception) { }
        // Als Reserve eine Benachrichtigung mit demselben Ziel bereitstellen,
        // falls das unmittelbare Starten fehlschlägt.
        Updater.ensureChannel(ctx)
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras on later broadcasts.
        val pi = PendingIntent.getActivity(
            ctx,
            1,
            bestaetigen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(ctx, "updates")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("ProxDash-Update bereit")
            .setContentText("Tippen zum Installieren")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            // Fixed id 42 makes each new update notification replace the previous one.
            ctx.getSystemService(NotificationManager::class.java).notify(42, n)
        } catch (_: SecurityException) { }
    }
}

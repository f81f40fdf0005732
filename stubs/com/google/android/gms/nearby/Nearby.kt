// Stand-in for Google Play services' Nearby: one connections client per Android context (one phone).
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
  private val clients = HashMap<Context, ConnectionsClient>()

  fun getConnectionsClient(context: Context) = clients.getOrPut(context) { ConnectionsClient() }
}

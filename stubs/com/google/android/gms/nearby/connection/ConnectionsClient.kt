// Stand-in for Google Play services' Nearby Connections: the clients of a process meet in one in-memory medium.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Only P2P_CLUSTER exists here, and the option builders below drop the strategy. Play services
 * also offers P2P_STAR and P2P_POINT_TO_POINT.
 */
enum class Strategy { P2P_CLUSTER }
class AdvertisingOptions { class Builder { fun setStrategy(strategy: Strategy) = this; fun build() = AdvertisingOptions() } }
class DiscoveryOptions { class Builder { fun setStrategy(strategy: Strategy) = this; fun build() = DiscoveryOptions() } }
class DiscoveredEndpointInfo(val endpointName: String)
class ConnectionInfo(val endpointName: String)
class ConnectionResolution(val status: Status)
object ConnectionsStatusCodes { const val STATUS_OK = 0 }
class PayloadTransferUpdate
class Payload(private val bytes: ByteArray) {
  fun asBytes(): ByteArray? = bytes
  companion object { fun fromBytes(bytes: ByteArray) = Payload(bytes) }
}

abstract class EndpointDiscoveryCallback {
  abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
  abstract fun onEndpointLost(endpointId: String)
}
abstract class ConnectionLifecycleCallback {
  abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
  abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
  abstract fun onDisconnected(endpointId: String)
}
abstract class PayloadCallback {
  abstract fun onPayloadReceived(endpointId: String, payload: Payload)
  abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

class ConnectionsClient {
  private class Link(val lifecycle: ConnectionLifecycleCallback) { var payloads: PayloadCallback? = null; var connected = false }

  private val id = "${medium.size + 1}".also { medium[it] = this }
  private var advert: Triple<String, String, ConnectionLifecycleCallback>? = null // name, service id, callback
  private var search: Pair<String, EndpointDiscoveryCallback>? = null
  private val links = HashMap<String, Link>()

  fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> {
    advert = Triple(name, serviceId, callback)
    medium.values.forEach { it.find(this) }
    return done()
  }

  fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
    search = serviceId to callback
    medium.values.forEach { find(it) }
    return done()
  }

  fun stopAdvertising() {
    medium.values.forEach { it.searching(this)?.let { callback -> post { callback.onEndpointLost(id) } } }
    advert = null
  }

  fun stopDiscovery() { search = null }

  fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
    // An unknown id, or a peer that is not advertising, throws here. Play services fails the
    // returned Task instead.
    val peer = medium.getValue(endpointId)
    val (peerName, _, peerCallback) = peer.advert!!
    links[endpointId] = Link(callback)
    peer.links[id] = Link(peerCallback)
    post { callback.onConnectionInitiated(endpointId, ConnectionInfo(peerName)) }
    post { peerCallback.onConnectionInitiated(id, ConnectionInfo(name)) }
    return done()
  }

  fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> {
    val link = links.getValue(endpointId).apply { payloads = callback }
    val back = medium.getValue(endpointId).links.getValue(id)
    if (back.payloads != null) {
      val ok = ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK))
      link.connected = true
      back.connected = true
      post { link.lifecycle.onConnectionResult(endpointId, ok) }
      post { back.lifecycle.onConnectionResult(id, ok) }
    }
    return done()
  }

  fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
    // A send to an endpoint that is not connected fails with IllegalStateException, where Play
    // services fails with an ApiException.
    val back = medium[endpointId]?.links?.get(id)?.takeIf { it.connected } ?: return Tasks.forException(IllegalStateException("$endpointId is not connected"))
    // Only onPayloadReceived is delivered. Unlike Play services, this stub never calls
    // onPayloadTransferUpdate.
    post { back.payloads!!.onPayloadReceived(id, payload) }
    return done()
  }

  fun stopAllEndpoints() {
    links.forEach { (endpointId, link) ->
      val back = medium.getValue(endpointId).links.remove(id)!!
      if (link.connected) post { back.lifecycle.onDisconnected(id) }
    }
    links.clear()
  }

  // this client's discovery callback, while it searches for the other's service
  private fun searching(other: ConnectionsClient) = search?.takeIf { other !== this && it.first == other.advert?.second }?.second

  private fun find(other: ConnectionsClient) {
    val callback = searching(other) ?: return
    val info = DiscoveredEndpointInfo(other.advert!!.first)
    post { callback.onEndpointFound(other.id, info) }
  }

  private fun post(event: () -> Unit) { Handler(Looper.getMainLooper()).post(event) }
  private fun done() = Tasks.forResult<Void>(null)

  private companion object { val medium = LinkedHashMap<String, ConnectionsClient>() }
}

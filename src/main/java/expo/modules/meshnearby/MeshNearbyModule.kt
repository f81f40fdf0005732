/*
 * Exposes Google Nearby Connections to JavaScript as an Expo module, so each device both
 * advertises and discovers peers under one service id. "start" records the local name and launches
 * both, the discovery callback decides which side requests a connection, and the lifecycle
 * callback accepts every connection and moves endpoints from "pending" to "connected". Payloads
 * cross the bridge as Base64 strings in both directions. All results reach JS as events, and
 * "stop" resets both maps so a later "start" begins fresh.
 */
package expo.modules.meshnearby

import android.content.Context
import android.util.Base64
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class MeshNearbyModule : Module() {

  /**
   * Peers only find each other when both use this same service id; P2P_CLUSTER allows many-to-many
   * connections.
   */
  private val SERVICE_ID = "example.meshlink"
  private val strategy = Strategy.P2P_CLUSTER
  private var localName: String = "node"

  // endpoints conectados: id -> nombre
  private val connected = ConcurrentHashMap<String, String>()
  /**
   * Endpoints with a request or handshake in flight, id to name; it blocks duplicate requests and
   * supplies the name reported by onConnectionResult.
   */
  private val pending = ConcurrentHashMap<String, String>()

  private val context: Context
    get() = appContext.reactContext
      ?: throw IllegalStateException("Sin contexto React")

  /**
   * A client is fetched on every access, so any use throws IllegalStateException once the React
   * context is gone.
   */
  private val client: ConnectionsClient get() = Nearby.getConnectionsClient(context)

  override fun definition() = ModuleDefinition {
    Name("MeshNearby")

    Events(
      "onEndpointFound",
      "onConnected",
      "onDisconnected",
      "onPayloadReceived",
      "onLog" // diagnóstico visible desde JS
    )

    // localName is set first because both advertising and requestConnection send it to peers; the
    // promise resolves as soon as both calls are issued, and their later failures appear only as
    // onLog events.
    AsyncFunction("start") { name: String, promise: Promise ->
      localName = name
      try {
        emitLog("start() nombre='$name' serviceId='$SERVICE_ID'")
        startAdvertising()
        startDiscovery()
        promise.resolve(null)
      } catch (e: Exception) {
        emitLog("EXCEPCIÓN en start: ${e.message}")
        promise.reject("ERR_START", e.message ?: "fallo al iniciar", e)
      }
    }

    // Clearing both maps after stopping lets endpoints found later be requested again.
    AsyncFunction("stop") { promise: Promise ->
      try {
        client.stopAllEndpoints()
        client.stopAdvertising()
        client.stopDiscovery()
        connected.clear()
        pending.clear()
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("ERR_STOP", e.message ?: "fallo al parar", e)
      }
    }

    AsyncFunction("sendPayload") { endpointId: String, data: String, promise: Promise ->
      try {
        // Expects unwrapped Base64; malformed input throws here and is rejected with ERR_SEND,
        // while the success path resolves only when the send task completes.
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        client.sendPayload(endpointId, Payload.fromBytes(bytes))
          .addOnSuccessListener { promise.resolve(null) }
          .addOnFailureListener { e -> promise.reject("ERR_SEND", e.message ?: "fallo al enviar", e) }
      } catch (e: Exception) {
        promise.reject("ERR_SEND", e.message ?: "fallo al enviar", e)
      }
    }

    // Resolves with a snapshot list of connected endpoint ids only, without names.
    AsyncFunction("connectedEndpoints") { promise: Promise ->
      promise.resolve(Collections.list(connected.keys()))
    }

    // Exceptions are swallowed because the context getter may already throw during teardown.
    OnDestroy {
      try {
        client.stopAllEndpoints()
        client.stopAdvertising()
        client.stopDiscovery()
      } catch (_: Exception) {}
    }
  }

  private fun emitLog(msg: String) {
    sendEvent("onLog", mapOf("msg" to msg))
  }

  // ---------- anuncio ----------
  private fun startAdvertising() {
    val options = AdvertisingOptions.Builder().setStrategy(strategy).build()
    client.startAdvertising(localName, SERVICE_ID, connectionLifecycle, options)
      .addOnSuccessListener { emitLog("✓ anunciando (advertising)") }
      .addOnFailureListener { e -> emitLog("✗ fallo advertising: ${e.message}") }
  }

  private fun startDiscovery() {
    val options = DiscoveryOptions.Builder().setStrategy(strategy).build()
    client.startDiscovery(SERVICE_ID, discoveryCallback, options)
      .addOnSuccessListener { emitLog("✓ descubriendo (discovery)") }
      .addOnFailureListener { e -> emitLog("✗ fallo discovery: ${e.message}") }
  }

  // ---------- descubrimiento ----------
  private val discoveryCallback = object : EndpointDiscoveryCallback() {
    // Names are compared lexicographically, so between "alpha" and "beta" only "alpha" requests;
    // with identical names neither side requests. A failed request removes its pending entry so a
    // later discovery can retry.
    override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
      emitLog("nodo encontrado: '${info.endpointName}' ($endpointId)")
      sendEvent("onEndpointFound", mapOf(
        "endpointId" to endpointId,
        "name" to info.endpointName
      ))
      // sólo el nodo con el nombre menor pide la conexión, para no cruzar peticiones
      if (localName < info.endpointName && !connected.containsKey(endpointId) && !pending.containsKey(endpointId)) {
        pending[endpointId] = info.endpointName
        emitLog("→ pido conexión a '${info.endpointName}'")
        client.requestConnection(localName, endpointId, connectionLifecycle)
          .addOnFailureListener { e -> pending.remove(endpointId); emitLog("✗ requestConnection falló: ${e.message}") }
      } else {
        emitLog("· espero a que '${info.endpointName}' me pida conexión")
      }
    }
    // Only the pending entry is dropped; connected entries leave through onDisconnected or stop.
    override fun onEndpointLost(endpointId: String) {
      emitLog("nodo perdido: $endpointId")
      pending.remove(endpointId)
    }
  }

  // ---------- ciclo de vida de la conexión ----------
  private val connectionLifecycle = object : ConnectionLifecycleCallback() {
    // Every initiated connection is accepted without checking its authentication token, on both
    // requesting and receiving sides; the peer's name is stored in pending for onConnectionResult.
    override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
      emitLog("conexión iniciada con '${info.endpointName}' → acepto")
      pending[endpointId] = info.endpointName
      client.acceptConnection(endpointId, payloadCallback)
        .addOnFailureListener { e -> emitLog("✗ acceptConnection falló: ${e.message}") }
    }

    override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
      // "?" is used when no pending entry exists, for example after stop cleared the map.
      val name = pending.remove(endpointId) ?: "?"
      if (resolution.status.statusCode == ConnectionsStatusCodes.STATUS_OK) {
        connected[endpointId] = name
        emitLog("✓ CONECTADO con '$name'")
        sendEvent("onConnected", mapOf("endpointId" to endpointId, "name" to name))
      } else {
        emitLog("✗ conexión rechazada con '$name' (código ${resolution.status.statusCode})")
      }
    }

    // The event carries only the id, because the name is dropped with the map entry.
    override fun onDisconnected(endpointId: String) {
      emitLog("desconectado: $endpointId")
      connected.remove(endpointId)
      sendEvent("onDisconnected", mapOf("endpointId" to endpointId))
    }
  }

  // ---------- paquetes entrantes ----------
  private val payloadCallback = object : PayloadCallback() {
    override fun onPayloadReceived(endpointId: String, payload: Payload) {
      // Only byte payloads return bytes here; file and stream payloads are silently ignored.
      val bytes = payload.asBytes() ?: return
      val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
      sendEvent("onPayloadReceived", mapOf("endpointId" to endpointId, "data" to b64))
    }
    // Transfer progress is ignored; byte payloads are delivered whole through onPayloadReceived.
    override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
  }
}

/*
 * Checks the module's functions and events on two Robolectric phones. They start before each test
 * and stop after it, so every test begins with ana and bob already connected. Assertions read the
 * events each Phone recorded, take one body key from each, and compare the result with what the
 * functions resolve or reject.
 */
package expo.modules.meshnearby

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshNearbyModuleTest {
  private val ana = Phone("ana")
  private val bob = Phone("bob")

  @Before fun connect() { ana.call("start", "ana"); bob.call("start", "bob") }
  /**
   * Gives the value under `key` from each recorded event of that name, in arrival order. A body
   * without that key gives null.
   */
  private fun Phone.heard(event: String, key: String = "endpointId") = heard.filter { it.first == event }.map { it.second[key] }

  @After fun leave() { ana.call("stop"); bob.call("stop") }

  @Test fun start() {
    for ((phone, other) in listOf(ana to "bob", bob to "ana")) {
      assertEquals(listOf(other), phone.heard("onEndpointFound", "name"))
      assertEquals(listOf(other), phone.heard("onConnected", "name"))
    }
    assertTrue("→ pido conexión a 'bob'" in ana.heard("onLog", "msg"))
    assertTrue("· espero a que 'ana' me pida conexión" in bob.heard("onLog", "msg"))
  }

  @Test fun connectedEndpoints() {
    // The ids the module reports as connected must equal those from onConnected events, in the
    // same order.
    assertEquals(ana.heard("onConnected"), ana.call("connectedEndpoints"))
    assertEquals(bob.heard("onConnected"), bob.call("connectedEndpoints"))
  }

  @Test fun sendPayload() {
    bob.call("sendPayload", bob.heard("onConnected")[0], "aG9sYQ==")
    // The sender's id, as seen by ana, must be what onPayloadReceived reports.
    assertEquals(ana.heard("onConnected"), ana.heard("onPayloadReceived"))
    assertEquals(listOf("aG9sYQ=="), ana.heard("onPayloadReceived", "data"))
  }

  @Test fun stop() {
    bob.call("stop")
    assertEquals(ana.heard("onConnected"), ana.heard("onDisconnected"))
    // After one side stops, both phones must report an empty list.
    for (phone in listOf(ana, bob)) assertEquals(listOf<Any>(), phone.call("connectedEndpoints"))
  }

  @Test fun onDestroy() {
    bob.destroy()
    assertEquals(ana.heard("onConnected"), ana.heard("onDisconnected"))
  }

  @Test fun errorsReject() {
    // With a null context, `start` must reject with ERR_START; `call` returns the rejection code.
    assertEquals("ERR_START", Phone("none", null).call("start", "none"))
    // A payload the module refuses and an endpoint id that no client has must both end in
    // ERR_SEND.
    assertEquals("ERR_SEND", bob.call("sendPayload", bob.heard("onConnected")[0], "x"))
    assertEquals("ERR_SEND", bob.call("sendPayload", "nobody", "aG9sYQ=="))
  }
}

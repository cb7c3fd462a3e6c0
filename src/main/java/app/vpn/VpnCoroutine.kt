@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.vpn

import app.rentator.ServiceWorker
import app.vpn2.ResultCallbackContinuation
import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import backend.GoBackendHolder
import com.dravevik.dravevik_flutter.MainActivity
import com.dravevik.dravevik_flutter.WireGuardVpnService
import com.wireguard.android.backend.GoBackend
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Several coroutine bodies share this class; [kind] selects which one runs.
internal class VpnCoroutine : SuspendLambda, Function2<Any?, Any?, Any?> {
    val kind: Int
    val captured: Any?
    var target: Any? = null
    // Resume label; for kind 4 it carries the new endpoint port instead.
    var port: Int = 0
    var extra: Any? = null

    constructor(activity: MainActivity, newPort: Int, methodResult: MethodChannel.Result, completion: Continuation<Any?>?) : super(2, completion) {
        kind = 4
        target = activity
        port = newPort
        captured = methodResult
    }

    constructor(activity: MainActivity, uri: String, methodResult: MethodChannel.Result, completion: Continuation<Any?>?) : super(2, completion) {
        kind = 5
        target = activity
        extra = uri
        captured = methodResult
    }

    /**
     * Every kind starts a fresh copy through create and runs it with unit; kind 4 returns unit even
     * when that run suspends.
     */
    override fun invoke(value: Any?, completion: Any?): Any? = when (kind) {
        4 -> {
            val coroutine = create(value as CoroutineScope, completion as Continuation<*>) as VpnCoroutine
            val unit = Unit
            coroutine.invokeSuspend(Result.success(unit))
            unit
        }
        else -> (create(value as CoroutineScope, completion as Continuation<*>) as VpnCoroutine).invokeSuspend(Result.success(Unit))
    }

    /**
     * The copy takes over the captured fields and stores the call argument in extra; kind 5 keeps
     * extra for the uri, so its argument is dropped.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (kind) {
        4 -> {
            val v = VpnCoroutine(target as MainActivity, port, captured as MethodChannel.Result, completion as Continuation<Any?>)
            v.extra = value
            v
        }
        else -> VpnCoroutine(target as MainActivity, extra as String, captured as MethodChannel.Result, completion as Continuation<Any?>)
    }

    /**
     * port is the resume label: 0 is the first entry and later values mark where a suspension
     * happened. Any unexpected label is reported as a resume before invoke and yields null.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        val unit: Any = Unit
        val suspended = COROUTINE_SUSPENDED
        when (kind) {
            /* Kinds 0 to 3 are a preferences store's, a window tracker's and a channel flow's
               bodies, whose types are out of the build: they stay here as text only.
            0 -> {
                val store = captured as k0_2
                val label = port
                val state: e1_2
                val collector: t2.e_2
                // Label 2 resumes after the collector took the first value, so state and collector
                // are restored from target and extra.
                if (label == 2) {
                    state = target as e_2
                    collector = extra as t2.e_2
                    h3.l_2.v(result)
                } else {
                    val readResult: Any?
                    if (label == 0) {
                        h3.l_2.v(result)
                        collector = extra as t2.e_2
                        // The collector is written back before suspending because a resumed call
                        // only sees fields, not locals.
                        extra = collector
                        port = 1
                        readResult = q2.w_2.n(store.h.b(), q_2(store, null, 2), this)
                        if (readResult === suspended) return suspended
                    } else if (label == 1) {
                        collector = extra as t2.e_2
                        h3.l_2.v(result)
                        readResult = result
                    } else if (label == 3) {
                        h3.l_2.v(result)
                        return unit
                    } else {
                        a3.a_2.l("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // The concrete type decides the outcome: e_2 first hands its b to the
                    // collector, x0 rethrows its b, v0_2 ends with unit and f1_2 is reported as an
                    // error.
                    state = readResult as e1_2
                    if (state is e_2) {
                        val value = state.b
                        extra = collector
                        target = state
                        port = 2
                        if (collector.h(value, this) === suspended) return suspended
                    } else if (state is f1_2) {
                        a3.a_2.l("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        return null
                    } else if (state is x0) {
                        throw state.b
                    } else if (state is v0_2) {
                        return unit
                    }
                }
                // Chain the follow-up flow on the store's state flow and hand it to the collector.
                val cacheFlow = store.m.g as t2.q_2
                val firstStage = b3.c_2(23, q_2(store, null, 0), cacheFlow)
                val secondStage = b3.c_2(25, firstStage, z0.d_2(2, null))
                val thirdStage = b3.c_2(24, secondStage, VpnTaskCoroutine(state, null, 0))
                val mappedFlow = b_2(1, thirdStage)
                val finalFlow = t2.i_2(mappedFlow, s_2(store, null))
                // Fields are cleared before the last suspension so the instance holds no
                // references, and label 3 makes a later resume return unit.
                extra = null
                target = null
                port = 3
                if (collector is t2.t_2) throw collector.f
                val emitted = finalFlow.o(collector, this)
                // Any non-suspended emit result is replaced by unit.
                if ((if (emitted !== suspended) unit else emitted) !== suspended) return unit
                return suspended
            }
            1 -> {
                val store = captured as k0_2
                val label = port
                var outcome: Any? = null
                if (label != 0) {
                    if (label == 1) {
                        h3.l_2.v(result)
                        outcome = result
                    } else {
                        a3.a_2.l("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    h3.l_2.v(result)
                    val scope = extra as q2.u_2
                    val ack = q2.k_2(true)
                    ack.D(null)
                    val currentState = store.m.n()
                    val message = w0_2(target as j2.p_2, ack, currentState, scope.b())
                    val actor: o = store.q
                    val offered = (actor.c as s2.c_2).g(message)
                    // A closed channel rethrows its cause, or a closed-channel error when there is
                    // none.
                    if (offered is s2.h_2) {
                        val cause = offered.a
                        throw cause ?: s2.m_2("Channel was closed normally")
                    }
                    if (offered !is s2.i_2) {
                        // Start the consumer only for the first pending message.
                        if (((actor.d as b_2).g as AtomicInteger).getAndIncrement() == 0) {
                            q2.w_2.g(actor.a as q2.u_2, null, f_2(actor, null, 3), 3)
                        }
                        // The label is set before awaiting ack, so the value ack completes with
                        // comes back through label 1 as the outcome.
                        port = 1
                        val awaited = ack.R(this)
                        outcome = if (awaited === suspended) suspended else awaited
                    } else {
                        a3.a_2.l("Check failed.")
                    }
                }
                return outcome
            }
            2 -> {
                val tracker = target as s0.b_2
                val label = port
                var outcome: Any? = unit
                if (label != 0) {
                    if (label == 1) {
                        h3.l_2.v(result)
                    } else {
                        a3.a_2.l("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    h3.l_2.v(result)
                    val producer = extra as s2.p_2
                    val listener = e1.p_2(1, producer)
                    (tracker.g as t0.a_2).a(captured as Activity, g0.c_2(), listener)
                    val unregister = c0.b_2(1, tracker, listener)
                    port = 1
                    // Label 1 is set before suspending, so a later resume returns unit.
                    if (s2.j_2.b(producer, unregister, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            3 -> {
                val label = port
                var outcome: Any? = unit
                if (label != 0) {
                    if (label == 1) {
                        h3.l_2.v(result)
                    } else {
                        a3.a_2.l("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    h3.l_2.v(result)
                    val scope = extra as q2.u_2
                    val collector = target as t2.e_2
                    val channelFlow = captured as u2.b_2
                    val flowContext = channelFlow.f
                    val capacity = channelFlow.g
                    // A capacity of -3 is handed to the channel as -2; every other capacity passes
                    // through unchanged.
                    val adjustedCapacity = if (capacity == -3) -2 else capacity
                    val overflow = channelFlow.h
                    val block = f_2(channelFlow, null, 5)
                    val channel = s2.j_2.a(adjustedCapacity, overflow, 4)
                    val context = q2.w_2.b(scope.b(), flowContext, true)
                    val defaultDispatcher = q2.c0_2.a
                    // The default dispatcher is added only when the merged context is not already
                    // it and has no c2.e_2.f element.
                    val producerContext =
                        if (context !== defaultDispatcher && context.h(c2.e_2.f) == null) context.f(defaultDispatcher) else context
                    val producer = s2.p_2(producerContext, channel)
                    // The producer is started before collection begins, so the collector reads
                    // from a channel that is already being filled.
                    producer.T(q2.v_2.ATOMIC, producer, block)
                    port = 1
                    val emitted = t2.r.b(collector, producer, true, this)
                    if ((if (emitted !== suspended) unit else emitted) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            */
            4 -> {
                val scope = extra as CoroutineScope
                result.getOrThrow()
                val service: WireGuardVpnService? = (target as MainActivity).vpnService
                val updated: Boolean
                if (service != null) {
                    val newPort = port
                    var applied: Boolean
                    // Without a stored config there is nothing to rebuild, so the update reports
                    // false.
                    if (!service.state.isEmpty()) {
                        // In TCP mode the endpoint has to stay on the local proxy, so a new port
                        // is refused and logged.
                        if (service.state["useTcp"] != "true") {
                            val map = LinkedHashMap(service.state)
                            map["serverPort"] = newPort.toString()
                            // The running tunnel is stopped before the port and config change, and
                            // the new tunnel is built from the updated map.
                            service.stopTunnel()
                            service.port = newPort
                            service.state = map
                            var detachFd = -1
                            try {
                                val builder: VpnService.Builder = service.Builder().setSession("TunnelApp")
                                val host = service.clientIp.substringBefore("/")
                                val prefix = service.clientIp.substringAfter('/', "32").toIntOrNull()
                                val configured = builder.addAddress(host, prefix ?: 32).addRoute("0.0.0.0", 0)
                                    .setMtu(1024).allowBypass()
                                val dns = map["dns"]
                                if (dns != null) {
                                    val parts = dns.split(",")
                                    val trimmed = ArrayList<String>(parts.size)
                                    for (part in parts as Iterable<String>) {
                                        trimmed.add(part.trim())
                                    }
                                    val servers = ArrayList<String>()
                                    for (server in trimmed) {
                                        // Only non-empty entries become DNS servers, so blank
                                        // items in the comma list are ignored.
                                        if (server.length > 0) {
                                            servers.add(server)
                                        }
                                    }
                                    for (server in servers) {
                                        configured.addDnsServer(server)
                                    }
                                }
                                // establish returns null when the app is not prepared for VPN or
                                // its permission was revoked. The update then reports false.
                                val descriptor: ParcelFileDescriptor? = configured.establish()
                                if (descriptor != null) {
                                    service.tunInterface = descriptor
                                    val args = arrayOfNulls<Any>(3)
                                    args[0] = "TunnelApp"
                                    // detachFd hands ownership of the descriptor to the native
                                    // backend, and tunInterface is cleared so the service does not
                                    // close it as well.
                                    detachFd = descriptor.detachFd()
                                    service.tunInterface = null
                                    val wgConfig = service.buildWgConfig(map)
                                    // The backend's native entry point is private, so it is called reflectively.
                                    val turnOn: Method = GoBackend::class.java.getDeclaredMethod(
                                        "wgTurnOn", String::class.java, Int::class.javaPrimitiveType, String::class.java
                                    )
                                    turnOn.isAccessible = true
                                    val goBackend: GoBackend = GoBackendHolder.goBackend
                                    args[1] = detachFd
                                    args[2] = wgConfig
                                    val handle = turnOn.invoke(goBackend, *args) as Int
                                    detachFd = -1
                                    service.tunnelHandle = handle
                                    // A negative handle means the backend failed to start the
                                    // tunnel, so running stays false and no foreground
                                    // notification or poller is started.
                                    val started = handle >= 0
                                    service.tunnelActive = started
                                    if (started) {
                                        service.protectSockets()
                                        service.startForeground(1, service.buildNotification(true))
                                        val thread = Thread(ServiceWorker(service, 0))
                                        thread.name = "TunnelApp-StatsPoller"
                                        thread.start()
                                    }
                                    applied = service.tunnelActive
                                } else {
                                    applied = false
                                }
                            } catch (e: Exception) {
                                // Any failure while rebuilding leaves the old tunnel stopped and
                                // reports false.
                                Log.e("TunnelApp-WireGuard", "Failed to update endpoint port", e)
                                // A descriptor detached above that never reached the backend is closed here.
                                if (detachFd >= 0) runCatching { ParcelFileDescriptor.adoptFd(detachFd).close() }
                                applied = false
                            }
                        } else {
                            Log.w(
                                "TunnelApp-WireGuard",
                                "updateEndpointPort ignored in TCP mode (port=" + newPort +
                                    ") \u2014 WG endpoint must stay on local TCP proxy"
                            )
                            applied = false
                        }
                    } else {
                        applied = false
                    }
                    updated = applied
                } else {
                    updated = false
                }
                // Each branch above sets updated, so the caller gets a single reply that is true
                // only when the tunnel restarted.
                scope.launch(Dispatchers.Main, block = ResultCallbackContinuation(captured as MethodChannel.Result, updated, null) as suspend CoroutineScope.() -> Unit)
                return unit
            }
            else -> {
                val methodResult = captured as MethodChannel.Result
                val activity = target as MainActivity
                val tag = activity.logTag
                val label = port
                val started: Any?
                if (label == 0) {
                    result.getOrThrow()
                    started = try {
                        val intent = Intent(activity, WireGuardVpnService::class.java)
                        if (Build.VERSION.SDK_INT >= 26) {
                            activity.startForegroundService(intent)
                        } else {
                            activity.startService(intent)
                        }
                        // Flag 1 is BIND_AUTO_CREATE, so binding also creates the service if it is
                        // not running yet.
                        activity.bindService(intent, activity.serviceConnection, 1)
                        // The wait blocks this thread: 500 ms, then up to 10 polls of 200 ms each,
                        // so about 2.5 s at most before giving up.
                        Thread.sleep(500L)
                        // Wait for the service connection to deliver the service instance.
                        var service: WireGuardVpnService?
                        var attempts = 0
                        while (true) {
                            service = activity.vpnService
                            if (service != null || attempts >= 10) {
                                break
                            }
                            Thread.sleep(200L)
                            attempts++
                        }
                        // If the connection never delivered the service, the caller gets VPN_ERROR
                        // and vpnRunning stays unchanged.
                        if (service == null) {
                            methodResult.error("VPN_ERROR", "VPN service not available", null)
                            return unit
                        }
                        val uri = extra as String
                        // Label 1 is set before suspending, so the resumed call treats its result
                        // as the started flag.
                        port = 1
                        val task = VpnActionCoroutine(service, uri, null, 4) as suspend CoroutineScope.() -> Any?
                        val outcome = (suspend { withContext(Dispatchers.IO, task) }).startCoroutineUninterceptedOrReturn(this)
                        if (outcome === suspended) return suspended
                        outcome
                    } catch (e: Exception) {
                        Log.e(tag, "VPN connection error", e)
                        methodResult.error("VPN_ERROR", e.message, null)
                        return unit
                    }
                } else {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    started = try {
                        result.getOrThrow()
                    } catch (e: Exception) {
                        Log.e(tag, "VPN connection error", e)
                        methodResult.error("VPN_ERROR", e.message, null)
                        return unit
                    }
                }
                try {
                    if (started as Boolean) {
                        activity.vpnRunning = true
                        methodResult.success(java.lang.Boolean.TRUE)
                        return unit
                    }
                    // When the start fails, the service's lastError is reported if it has one;
                    // otherwise a generic message is used.
                    val error = activity.vpnService?.lastError ?: "Failed to establish VPN tunnel"
                    Log.e(tag, "VPN start failed: $error")
                    methodResult.error("VPN_ERROR", error, null)
                    return unit
                } catch (e: Exception) {
                    Log.e(tag, "VPN connection error", e)
                    methodResult.error("VPN_ERROR", e.message, null)
                    return unit
                }
            }
        }
    }
}

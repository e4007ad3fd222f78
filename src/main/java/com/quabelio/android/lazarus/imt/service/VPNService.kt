/*
 * Keeps a VPN tunnel up or down to match the current profile, through one of two remote OpenVPN
 * services: the com.lazarus.openvpn one or the de.blinkt.openvpn one, picked by the "lazarus"
 * start extra. onStartCommand binds the chosen remote service. The shared connection registers a
 * status callback and starts a 2-second timer into launch, which loops through scheduleCheck every
 * SharedPreferencesManager.getNextControl() seconds. Each check compares the profile's
 * shouldBeConnected with the shared isConnected and isConnecting flags, then fetches and starts a
 * Base64 ovpn config or disconnects. Status callbacks update isConnected, notify registered
 * Callbacks and check again, while an EventCloseVPN tears everything down and sets ignore.
 */
package com.quabelio.android.lazarus.imt.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log

import com.quabelio.android.lazarus.imt.core.API
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.quabelio.android.lazarus.imt.core.device.DeviceAdmin
import com.quabelio.android.lazarus.imt.core.device.DeviceUtils
import com.quabelio.android.lazarus.imt.core.device.ShellUtils
import com.quabelio.android.lazarus.imt.core.tools.Base64
import com.quabelio.android.lazarus.imt.core.tools.Logger
import com.quabelio.android.lazarus.imt.events.EventCheckConnection
import com.quabelio.android.lazarus.imt.events.EventCloseVPN
import com.quabelio.android.lazarus.imt.messages.MessageHandler
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.ui.MainActivity
import com.quabelio.android.lazarus.imt.utils.Datastatic
import com.lazarus.openvpn.api.IOpenVPNAPIService

import de.blinkt.openvpn.api.IOpenVPNStatusCallback

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A started-only service (onBind returns null), so it is driven by start commands, EventBus events
 * and its own timers, with cross-instance state kept in the companion object.
 */
class VPNService : Service() {

    /**
     * Implemented by listeners added through register; each one receives isConnected after every
     * CONNECTED or NOPROCESS status from either remote service.
     */
    interface Callback {
        fun onVPNStatusChange(status: Boolean)
    }

    /**
     * Receives the VPN consent intent returned by prepare after registration was refused; this
     * service hands the intent over and never starts it itself.
     */
    interface PermissionRequestCallback {
        fun onStartIntentForResult(intent: Intent)
    }

    /**
     * Non-null only after registerStatusCallback succeeded on the Lazarus binder; checks test it
     * for null to decide whether to bind again.
     */
    private var vpnServiceLazarus: IOpenVPNAPIService? = null
    private var vpnService: de.blinkt.openvpn.api.IOpenVPNAPIService? = null
    /**
     * Parks a binder whose registerStatusCallback threw SecurityException, so the next bind
     * retries on it directly instead of calling bindService.
     */
    private var tmpServiceLazarus: IOpenVPNAPIService? = null
    private var tmpService: de.blinkt.openvpn.api.IOpenVPNAPIService? = null
    /**
     * The periodic check timer set by launch, and beside it the 2-second delay started after a
     * connection; both are disposed before being replaced, so at most one of each is pending.
     */
    private var disposable: Disposable? = null
    private var startDisposable: Disposable? = null
    /**
     * While true, the connection drops both connect and disconnect callbacks; EventCloseVPN sets
     * it and onStartCommand clears it.
     */
    private var ignore: Boolean = false

    /**
     * One ServiceConnection serves both bind paths; the lazarus field as it stands when the
     * callback arrives decides which stub interface wraps the binder.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            Log.d("$DEBUG_TAG.onServiceConnected", "componentName $componentName")
            if (ignore) {
                return
            }
            if (lazarus) {
                tryConnectionLazarus(IOpenVPNAPIService.Stub.asInterface(iBinder))
            } else {
                tryConnectionAndroid(de.blinkt.openvpn.api.IOpenVPNAPIService.Stub.asInterface(iBinder))
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Log.d("$DEBUG_TAG.onServiceDisconnected", "componentName $componentName")
            if (ignore) {
                return
            }
            // Clearing both references makes the next check see no service and bind again; the
            // main activity is opened as well.
            vpnService = null
            vpnServiceLazarus = null
            openApp()
        }
    }

    /**
     * Called by the remote service with string states; receiving any status clears tmpService,
     * since it shows the registration went through.
     */
    private val statusCallbackAndroid = object : IOpenVPNStatusCallback.Stub() {

        override fun newStatus(uuid: String?, state: String?, message: String?, level: String?) {
            if (tmpService != null) {
                tmpService = null
            }
            // States other than the three below are ignored; a cancelled permission is only
            // logged, and isRequestingPermission stays true until the next onStartCommand.
            when (state) {
                "CONNECTED" -> {
                    Log.d("$DEBUG_TAG.statusCallbackAndroid", "Started service")
                    isConnected = true
                    notifyStatusChanged()
                    configureRouting()
                }
                "NOPROCESS" -> {
                    Log.d("$DEBUG_TAG.statusCallbackAndroid", "NOPROCESS")
                    isConnected = false
                    notifyStatusChanged()
                }
                "USER_VPN_PERMISSION_CANCELLED" -> {
                    Log.e("$DEBUG_TAG.statusCallbackAndroid", "VPN Permissions canceled")
                    Logger.d(TAG, "VPN Permissions canceled")
                }
            }
        }
    }

    /**
     * Mirrors statusCallbackAndroid for the Lazarus stub, clearing tmpServiceLazarus on the first
     * status.
     */
    private val statusCallbackLazarus = object : com.lazarus.openvpn.api.IOpenVPNStatusCallback.Stub() {

        override fun newStatus(uuid: String?, state: String, message: String, level: String) {
            if (tmpServiceLazarus != null) {
                tmpServiceLazarus = null
            }
            when (state) {
                "CONNECTED" -> {
                    Log.d("$DEBUG_TAG.statusCallbackLazarus", "Started service")
                    isConnected = true
                    notifyStatusChanged()
                    configureRouting()
                }
                "NOPROCESS" -> {
                    Log.d("$DEBUG_TAG.statusCallbackLazarus", "NOPROCESS")
                    isConnected = false
                    notifyStatusChanged()
                }
                "USER_VPN_PERMISSION_CANCELLED" -> {
                    Log.e("$DEBUG_TAG.statusCallbackLazarus", "VPN Permissions canceled")
                    Logger.d(TAG, "VPN Permissions canceled")
                }
            }
        }
    }

    /**
     * Defaults to true and is overwritten from the start extras when present; it selects the bind,
     * check and connect variant used everywhere below.
     */
    var lazarus = true
    /**
     * onStartCommand appends "L" or "A", so log lines show which remote service this instance
     * drives.
     */
    private var DEBUG_TAG = INITIAL_DEBUG_TAG
    /**
     * Makes the next check fetch and start a config even while connected or connecting; cleared as
     * soon as that fetch begins.
     */
    private var forceUpdate: Boolean = false

    override fun onCreate() {
        super.onCreate()
        Log.d(DEBUG_TAG, "onCreate")

        // Registered here and unregistered in onDestroy, so EventCheckConnection and EventCloseVPN
        // reach only a live instance.
        EventBus.getDefault().register(this@VPNService)
    }

    override fun onDestroy() {
        Log.d(DEBUG_TAG, "onDestroy")
        EventBus.getDefault().unregister(this@VPNService)
        // Both timers are disposed so no check runs after destruction; unbindService throws when
        // nothing is bound, hence the swallowed exception.
        disposable?.dispose()
        startDisposable?.dispose()
        try {
            unbindService(connection)
        } catch (ignore: Exception) {
        }
        super.onDestroy()
    }

    /**
     * registerStatusCallback comes first, so a SecurityException leaves vpnService null and parks
     * the binder for a permission request. On success both timers are replaced by a 2-second one
     * into launch; with getNextControl returning 60, the first check then runs 62 seconds after
     * connecting.
     */
    private fun tryConnectionAndroid(iOpenVPNAPIService: de.blinkt.openvpn.api.IOpenVPNAPIService) {
        try {
            Log.d(DEBUG_TAG, "tryConnectionAndroid")
            iOpenVPNAPIService.registerStatusCallback(statusCallbackAndroid)
            vpnService = iOpenVPNAPIService
            if (startDisposable != null) {
                startDisposable!!.dispose()
            }
            if (disposable != null) {
                disposable!!.dispose()
            }

            // The empty error handler keeps RxJava from passing a timer error to its global error
            // handler.
            startDisposable = Observable.timer(2, TimeUnit.SECONDS).subscribe(
                { launch() },
                {})
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            tmpService = iOpenVPNAPIService
            requestPermissionsAndroid("tryConnectionAndroid")
        }
    }

    /**
     * Same order and outcome as tryConnectionAndroid, using the Lazarus stub types and extra step
     * logging.
     */
    private fun tryConnectionLazarus(iOpenVPNAPIService: IOpenVPNAPIService) {
        try {
            Log.d(DEBUG_TAG, "tryConnectionLazarus 1")
            iOpenVPNAPIService.registerStatusCallback(statusCallbackLazarus)
            Log.d(DEBUG_TAG, "tryConnectionLazarus 2")
            vpnServiceLazarus = iOpenVPNAPIService
            Log.d(DEBUG_TAG, "tryConnectionLazarus 3")
            if (startDisposable != null) {
                startDisposable!!.dispose()
            }
            Log.d(DEBUG_TAG, "tryConnectionLazarus 4")
            if (disposable != null) {
                disposable!!.dispose()
            }
            Log.d(DEBUG_TAG, "tryConnectionLazarus 5")

            startDisposable = Observable.timer(2, TimeUnit.SECONDS).subscribe(
                { launch() },
                {})
            Log.d(DEBUG_TAG, "tryConnectionLazarus 6")
        } catch (e: RemoteException) {
            Log.d(DEBUG_TAG, "tryConnectionLazarus RemoteException")
            e.printStackTrace()
        } catch (e: SecurityException) {
            Log.d(DEBUG_TAG, "tryConnectionLazarus SecurityException")
            tmpServiceLazarus = iOpenVPNAPIService
            requestPermissionsLazarus("tryConnectionLazarus")
        }
    }

    /**
     * Replaces both timers with one that fires scheduleCheck after getNextControl seconds.
     * scheduleCheck calls launch again at its end, which forms a loop with a single pending timer.
     * Observable.timer emits on RxJava's computation scheduler, so checks run off the main thread.
     */
    private fun launch() {
        if (startDisposable != null) {
            startDisposable?.dispose()
        }
        if (disposable != null) {
            disposable?.dispose()
        }
        disposable = Observable.timer(
            SharedPreferencesManager.getNextControl(),
            TimeUnit.SECONDS
        ).subscribe({ scheduleCheck() }, {})
    }

    /**
     * prepare returns an intent only while consent is still needed; the static
     * isRequestingPermission gate lets just one intent out until onStartCommand resets it, and the
     * gate is set even when no permissionCallback is present.
     */
    private fun requestPermissionsAndroid(origin: String) {
        Log.d(
            "$DEBUG_TAG.requestPermissionsAndroid",
            "requestPermissions from $origin | isRequestingPermission $isRequestingPermission"
        )
        try {
            tmpService?.let { iOpenVPN ->
                val intent = iOpenVPN.prepare(packageName)
                if (intent != null && !isRequestingPermission) {
                    isRequestingPermission = true
                    permissionCallback?.onStartIntentForResult(intent)
                }
            }
        } catch (e: RemoteException) {
            Log.d("$DEBUG_TAG.requestPermissionsAndroid", e.message.toString())
            e.printStackTrace()
        }
    }

    /**
     * Same gate as the Android variant, but SecurityException and any other exception from prepare
     * are also caught and logged.
     */
    private fun requestPermissionsLazarus(origin: String) {
        Log.d(
            "$DEBUG_TAG.requestPermissionsLazarus",
            "requestPermissions from $origin | isRequestingPermission $isRequestingPermission"
        )
        try {
            tmpServiceLazarus?.let { iOpenVPN ->
                val intent = iOpenVPN.prepare(packageName)
                if (intent != null && !isRequestingPermission) {
                    isRequestingPermission = true
                    permissionCallback?.onStartIntentForResult(intent)
                }
            }
        } catch (e: RemoteException) {
            Log.d("$DEBUG_TAG.requestPermissionsLazarus", e.message.toString())
            e.printStackTrace()
        } catch (e: SecurityException) {
            Log.d("$DEBUG_TAG.requestPermissionsLazarus", e.message.toString())
            e.printStackTrace()
        } catch (e: Exception) {
            Log.d("$DEBUG_TAG.requestPermissionsLazarus", e.message.toString())
            e.printStackTrace()
        }
    }

    /**
     * Runs on the status callback's thread. Clearing isConnecting and then checking means a
     * NOPROCESS while the profile still wants a connection leads straight to a new config fetch:
     * isConnected false and isConnecting false select the fetch branch.
     */
    private fun notifyStatusChanged() {
        for (cb in callbacks) {
            cb.onVPNStatusChange(isConnected)
        }
        isConnecting = false

        checkConnection()
    }

    // Removes the split default routes of tun0 on pre-Lollipop devices
    private fun configureRouting() {
        // Called after every CONNECTED status, on either remote service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ShellUtils.sudo(
                "/system/bin/ip route del 0.0.0.0/1 dev tun0",
                "/system/bin/ip route del 128.0.0.0/1 dev tun0"
            )
        }
    }

    /**
     * Returning null means clients cannot bind; they use the companion start functions and
     * EventBus instead.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.d("$DEBUG_TAG.onBind.${Process.myPid()}", "onBind ${if (lazarus) "Lazarus" else "Android"}")
        return null
    }

    // On KitKat, restarts the service one second after its task is removed
    private fun ensureServiceStaysRunning() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            val serviceIntent = Intent(this, VPNService::class.java)
            // Flags 0 and the fixed REQUEST_CODE give the same PendingIntent each time, so a
            // repeated task removal replaces the pending alarm rather than adding one.
            val pendingIntent =
                PendingIntent.getService(applicationContext, REQUEST_CODE, serviceIntent, 0)
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            // Kotlin's indexed assignment maps to AlarmManager.set(type, triggerAt, operation);
            // ELAPSED_REALTIME does not wake a sleeping device.
            alarmManager[AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000] = pendingIntent
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        ensureServiceStaysRunning()
    }

    /**
     * Each start resets the permission gate, reads the extras, swaps the binding, runs one check
     * at once and applies the camera policy. Missing keys keep the previous lazarus and
     * forceUpdate values. After a START_STICKY restart the intent is null, so a fresh instance
     * uses lazarus true.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(DEBUG_TAG, "onStartCommand")
        isRequestingPermission = false

        if (intent != null && intent.extras != null) {
            lazarus = intent.extras!!.getBoolean("lazarus", true)
            forceUpdate = intent.extras!!.getBoolean("forceUpdate", false)
        }

        DEBUG_TAG =
            INITIAL_DEBUG_TAG + if (lazarus) "L" else "A"
        // A start command after a close event binds again, so its connect callbacks count once more.
        ignore = false
        // Unbinding first releases the other service when lazarus changed; only references set by
        // a completed connection lead to an unbind.
        unBindOpenVPNs()
        bindOpenVPN()
        // This synchronous check ends in launch and starts the loop; once the bind completes,
        // tryConnection replaces that timer with its 2-second start.
        scheduleCheck()

        // The camera is set only when the profile is in device-admin mode and the app actually
        // holds device admin; a null isCameraEnabled counts as enabled.
        if (ProfileManager.getInstance().profile != null && ProfileManager.getInstance().profile?.isDeviceAdminMode == true && DeviceAdmin.isDeviceAdmin(
                this
            )
        ) {
            DeviceAdmin.setCameraEnabled(
                this,
                ProfileManager.getInstance().profile?.isCameraEnabled ?: true
            )
        }

        return START_STICKY
    }

    private fun bindOpenVPN() {
        Log.d("$DEBUG_TAG.bindOpenVPN.${Process.myPid()}", "bindOpenVPN ${if (lazarus) "Lazarus" else "Android"}")
        if (lazarus) {
            bindOpenVPNLazarus()
        } else {
            bindOpenVPNAndroid()
        }
    }

    /**
     * Both variants unbind the same connection object; each reference is cleared only when
     * unbindService returns without throwing.
     */
    private fun unBindOpenVPNs() {
        Log.d("$DEBUG_TAG.unBindOpenVPNs.${Process.myPid()}", "unBindOpenVPNs ${if (lazarus) "Lazarus" else "Android"}")

        if (vpnService != null) {
            unBindOpenVPNAndroid()
        }

        if (vpnServiceLazarus != null) {
            unBindOpenVPNLazarus()
        }
    }

    /**
     * A binder parked in tmpService is retried directly. Because checks call bindOpenVPN while
     * vpnService is null, each check retries it and may reach the permission request again, which
     * the gate holds back. Otherwise the explicit package makes the intent resolve only to that
     * app, and BIND_AUTO_CREATE starts the remote service if needed.
     */
    private fun bindOpenVPNAndroid() {
        Log.d(DEBUG_TAG, "bindOpenVPNAndroid")
        if (tmpService != null) {
            tryConnectionAndroid(tmpService!!)
        } else {
            if (DeviceUtils.checkRequirements(this@VPNService, "bindOpenVPN")) {
                val intent =
                    Intent(de.blinkt.openvpn.api.IOpenVPNAPIService::class.java.name)
                        .setPackage("de.blinkt.openvpn")
                bindService(intent, connection, BIND_AUTO_CREATE)
            }
        }
    }

    /**
     * Same as bindOpenVPNAndroid, aimed at the com.lazarus.openvpn package and the Lazarus stub.
     */
    private fun bindOpenVPNLazarus() {
        Log.d(DEBUG_TAG, "bindOpenVPNLazarus")
        if (tmpServiceLazarus != null) {
            tryConnectionLazarus(tmpServiceLazarus!!)
        } else {
            if (DeviceUtils.checkRequirements(this@VPNService, "bindOpenVPN")) {
                val intent =
                    Intent(IOpenVPNAPIService::class.java.name)
                        .setPackage("com.lazarus.openvpn")
                bindService(intent, connection, BIND_AUTO_CREATE)
            }
        }
    }

    private fun unBindOpenVPNAndroid() {
        Log.d(DEBUG_TAG, "unBindOpenVPNAndroid")

        try {
            unbindService(connection)
            vpnService = null
        } catch (e: Exception) {
            Logger.d(TAG, e.message)
        }
    }

    private fun unBindOpenVPNLazarus() {
        Log.d(DEBUG_TAG, "unBindOpenVPNLazarus")

        try {
            unbindService(connection)
            vpnServiceLazarus = null
        } catch (e: Exception) {
            Logger.d(TAG, e.message)
        }
    }

    /**
     * When Datastatic.getAdminEnabled is false nothing runs, launch is not called, and the loop
     * stops until the next connection or start command.
     */
    private fun scheduleCheck() {
        Log.d(DEBUG_TAG + ".scheduleCheck." + Process.myPid(), "scheduleCheck ${if (lazarus) "Lazarus" else "Android"}")
        if (Datastatic.getAdminEnabled(this)) {
            if (lazarus) {
                scheduleCheckLazarus()
            } else {
                scheduleCheckAndroid()
            }
        }
    }

    /**
     * Exceptions are swallowed so launch is always reached and the loop keeps running. The control
     * result goes to MessageHandler only if admin is still enabled when the callback fires;
     * return@control only leaves the lambda.
     */
    private fun scheduleCheckAndroid() {
        try {
            // Check if connection is okay
            checkConnectionAndroid()

            // Check control
            if (ProfileManager.getInstance().profile != null) {
                API.with(this).getControl(ProfileManager.getInstance().profile) control@{ exception, result ->
                    try {
                        result?.let {
                            if (Datastatic.getAdminEnabled(this)) {
                                MessageHandler.getInstance().handleStatus(this, result)
                                return@control
                            }
                        }
                    } catch (ignore: Exception) {
                    }
                }
            }
        } catch (ignore: Exception) {
        }

        launch()
    }

    /**
     * Same flow as scheduleCheckAndroid, except that the getControl callback body has no try/catch
     * of its own.
     */
    private fun scheduleCheckLazarus() {
        try {
            Log.d(DEBUG_TAG + ".scheduleCheckLazarus." + Process.myPid(), "scheduleCheckLazarus")
            // Check if connection is okay
            checkConnectionLazarus()

            // Check control
            if (ProfileManager.getInstance().profile != null) {
                API.with(this).getControl(ProfileManager.getInstance().profile) control@{ exception, result ->
                    Log.d(DEBUG_TAG + ".scheduleCheckLazarus" + Process.myPid() + ".onCom", "Exception: $exception | Result: $result")
                    result?.let {
                        if (Datastatic.getAdminEnabled(this)) {
                            MessageHandler.getInstance().handleStatus(this, result)
                            return@control
                        }
                    }
                }
            }
        } catch (ignore: Exception) {
        }

        launch()
    }

    /**
     * Used by notifyStatusChanged; the timer path calls the variant directly from scheduleCheck.
     */
    private fun checkConnection() {
        Log.d("$DEBUG_TAG.checkConnection.${Process.myPid()}", "checkConnection ${if (lazarus) "Lazarus" else "Android"}")
        if (lazarus) {
            checkConnectionLazarus()
        } else {
            checkConnectionAndroid()
        }
    }

    /**
     * Binding is only requested here and completes asynchronously, so the decision below runs with
     * the current flags either way. Because && binds tighter than ||, the fetch condition reads
     * (!isConnected && !isConnecting) || forceUpdate. Example: connected, not connecting,
     * forceUpdate true leads to a new fetch that restarts the tunnel with a fresh config.
     */
    private fun checkConnectionAndroid() {
        Log.d("$DEBUG_TAG.checkConnectionAndroid", "start")
        if (vpnService == null) {
            bindOpenVPN()
        }

        Log.d("$DEBUG_TAG.checkConnectionAndroid", "vpnService!=null")

        if (ProfileManager.getInstance().profile == null) {
            Log.d("$DEBUG_TAG.checkConnectionAndroid", "shouldBeConnected: false")
        } else {
            Log.d(
                "$DEBUG_TAG.checkConnectionAndroid",
                "shouldBeConnected: ${ProfileManager.getInstance().profile?.shouldBeConnected()}"
            )
        }

        Log.d("$DEBUG_TAG.checkConnectionAndroid", "isConnected: $isConnected")
        Log.d("$DEBUG_TAG.checkConnectionAndroid", "isConnecting: $isConnecting")

        if (ProfileManager.getInstance().profile == null) {
            Log.d("$DEBUG_TAG.checkConnectionAndroid", "branch1")
            // With no profile there is nothing to keep up, so the service stops and onDestroy
            // disposes the timers.
            stopSelf()
        } else if (ProfileManager.getInstance().profile?.shouldBeConnected() == true
            && (!isConnected && !isConnecting || forceUpdate)
        ) {
            forceUpdate = false
            Log.d("$DEBUG_TAG.checkConnectionAndroid", "branch2")
            // Set before the asynchronous fetch so checks arriving from the timer or status
            // callbacks in the meantime do not start a second fetch.
            isConnecting = true

            API.with(this).getVPNConfig(ProfileManager.getInstance().profile) { exception, result ->
                Log.d("$DEBUG_TAG.checkConnectionAndroid.onComp", "Exception: $exception | Result received: ${result != null}")
                // A failed fetch or an undecodable config clears isConnecting, so the next check
                // fetches again; setUpConnection sets it once more for a config it can use.
                isConnecting = false
                try {
                    result?.let { json ->
                        val file = String(Base64.decode(json.get("ovpn").asString))
                        this.setUpConnectionAndroid(file)
                    }
                } catch (ignore: Exception) {
                }
            }
        } else if (ProfileManager.getInstance().profile?.shouldBeConnected() != true && isConnected) {
            // Runs only when the profile no longer wants a connection while isConnected is still
            // true.
            Log.d("$DEBUG_TAG.checkConnectionAndroid", "branch3")
            if (vpnService != null) {
                try {
                    vpnService?.disconnect()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        } else {
            Log.d("$DEBUG_TAG.checkConnectionAndroid", "branch4 | all seems good")
        }
    }

    /**
     * Mirrors checkConnectionAndroid branch for branch, using vpnServiceLazarus and
     * setUpConnectionLazarus.
     */
    private fun checkConnectionLazarus() {
        Log.d(DEBUG_TAG + ".checkConnectionLazarus", "start")
        if (vpnServiceLazarus == null) {
            bindOpenVPN()
        }

        Log.d(DEBUG_TAG + ".checkConnectionLazarus", "vpnService!=null")

        if (ProfileManager.getInstance().profile == null) {
            Log.d(DEBUG_TAG + ".checkConnectionLazarus", "shouldBeConnected: false")
        } else {
            Log.d(
                DEBUG_TAG + ".checkConnectionLazarus",
                "shouldBeConnected: ${ProfileManager.getInstance().profile?.shouldBeConnected()}"
            )
        }

        Log.d(DEBUG_TAG + ".checkConnectionLazarus", "isConnected: $isConnected")
        Log.d(DEBUG_TAG + ".checkConnectionLazarus", "isConnecting: $isConnecting")

        if (ProfileManager.getInstance().profile == null) {
            Log.d(DEBUG_TAG + ".checkConnectionLazarus", "branch1")
            stopSelf()
        } else if (ProfileManager.getInstance().profile?.shouldBeConnected() == true
            && (!isConnected && !isConnecting || forceUpdate)
        ) {
            forceUpdate = false
            Log.d(DEBUG_TAG + ".checkConnectionLazarus", "branch2")
            isConnecting = true

            API.with(this).getVPNConfig(ProfileManager.getInstance().profile) { exception, result ->
                Log.d(DEBUG_TAG + ".checkConnectionLazarus.onComp", "Exception: $exception | Result received: ${result != null}")

                // As on the Android path, a failed fetch, a malformed config or a decode error
                // clears isConnecting, so the next check fetches again.
                isConnecting = false
                try {
                    result?.let { json ->
                        val file = String(Base64.decode(json.get("ovpn").asString))
                        this.setUpConnectionLazarus(file)
                    }
                } catch (ignore: Exception) {
                }
            }
        } else if (ProfileManager.getInstance().profile?.shouldBeConnected() != true && isConnected) {
            Log.d(DEBUG_TAG + ".checkConnectionLazarus", "branch3")
            if (vpnServiceLazarus != null) {
                try {
                    vpnServiceLazarus?.disconnect()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        } else {
            Log.d(DEBUG_TAG + ".checkConnectionLazarus", "branch4 | all seems good")
        }
    }

    /**
     * isConnecting is set again because the fetch callback cleared it. With no service the config
     * is dropped after a rebind request, and isConnecting stays true until notifyStatusChanged
     * clears it. A startVPN failure opens the app.
     */
    private fun setUpConnectionAndroid(file: String) {
        Log.d("$DEBUG_TAG.setUpConnection", "setUpConnection")
        isConnecting = true
        if (vpnService == null) {
            bindOpenVPN()
            return
        }
        try {
            Log.d("$DEBUG_TAG.setUpConnection", "trying to start VPN with given file")
            vpnService?.startVPN(file)
        } catch (e: Exception) {
            e.printStackTrace()
            openApp()
        }
    }

    /**
     * Same steps as setUpConnectionAndroid for the Lazarus binder.
     */
    private fun setUpConnectionLazarus(file: String) {
        Log.d(DEBUG_TAG + ".setUpConnection", "setUpConnection")
        isConnecting = true
        if (vpnServiceLazarus == null) {
            bindOpenVPN()
            return
        }
        try {
            Log.d(DEBUG_TAG + ".setUpConnection", "trying to start VPN with given file")
            vpnServiceLazarus?.startVPN(file)
        } catch (e: Exception) {
            e.printStackTrace()
            openApp()
        }
    }

    private fun openApp() {
        // The "VPNService" argument tells MainActivity.navigate where the navigation came from.
        MainActivity.navigate(applicationContext, "VPNService")
    }

    /**
     * Delivered on the main thread; it only requests a bind, or retries a parked binder, and makes
     * no connection decision itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnyEvent(eventCheckConnection: EventCheckConnection?) {

        Log.d(DEBUG_TAG + ".onAnyEvent", "${eventCheckConnection?.javaClass?.simpleName} origin: ${eventCheckConnection?.origin}")

        bindOpenVPN()
    }

    /**
     * Disconnects whichever remote tunnels are referenced, then unbinds and cancels both timers.
     * It sets ignore, unbinds once more and stops the service, so the teardown goes on whichever
     * step fails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(RemoteException::class)
    fun onAnyEvent(eventCloseVPN: EventCloseVPN?) {

        Log.d(DEBUG_TAG + ".onAnyEvent", eventCloseVPN?.javaClass?.simpleName ?: "null")

        // A RemoteException from disconnect (the remote app died) is logged, and the teardown
        // below still runs.
        if (vpnService != null) {
            try {
                vpnService?.disconnect()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        if (vpnServiceLazarus != null) {
            try {
                vpnServiceLazarus?.disconnect()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        try {
            unBindOpenVPNs()
        } catch (ignore: Exception) {
        }

        if (disposable != null) {
            disposable?.dispose()
        }

        if (startDisposable != null) {
            startDisposable?.dispose()
        }
        // Set only after the unbind and the disposals, so callbacks arriving afterwards are
        // dropped by the connection, until a new start command reaches this instance.
        ignore = true

        try {
            unbindService(this.connection)
        } catch (ignore: Exception) {
        }

        try {
            stopSelf()
        } catch (ignore: Exception) {
        }
    }

    /**
     * State here outlives any instance and is shared with the UI: connection flags, listeners and
     * the permission gate.
     */
    companion object {
        val TAG: String = VPNService::class.java.canonicalName ?: "VPNService"
        const val REQUEST_CODE = 3125
        private const val INITIAL_DEBUG_TAG = "VPNService"

        /**
         * Written only by the two status callbacks; the UI may read it directly as well as through
         * Callback.
         */
        var isConnected: Boolean = false
        private var isConnecting = false
        /**
         * Callbacks are held strongly until unregister is called, so listeners must unregister to
         * avoid leaks. The list is copied on write, so status callbacks on binder threads can walk
         * it while the UI registers or unregisters.
         */
        private val callbacks = CopyOnWriteArrayList<Callback>()

        /**
         * Gates consent intents across instances; cleared by each onStartCommand.
         */
        private var isRequestingPermission = false

        /**
         * A single slot: the last setPermissionCallback wins, and the reference is held until
         * replaced.
         */
        private var permissionCallback: PermissionRequestCallback? = null

        fun setPermissionCallback(permissionCallback: PermissionRequestCallback) {
            this.permissionCallback = permissionCallback
        }

        /**
         * Duplicates are skipped, so a listener gets each status once.
         */
        fun register(callback: Callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback)
            }
        }

        fun unregister(callback: Callback) {
            if (callbacks.contains(callback)) {
                callbacks.remove(callback)
            }
        }

        /**
         * The lazarus extra is false when there is no profile or isLazarus is null. No forceUpdate
         * extra is sent, so a running instance keeps its current forceUpdate value.
         */
        fun start(context: Context, origin: String) {
            Log.d("$INITIAL_DEBUG_TAG.start", "start() from $origin")
            val intent = Intent(context, VPNService::class.java)
            intent.putExtra("lazarus", ProfileManager.getInstance().profile?.isLazarus ?: false)
            context.startService(intent)
        }

        /**
         * force both sets forceUpdate for the next check and first posts EventCloseVPN.
         */
        fun start(context: Context, force: Boolean, origin: String) {
            Log.d("$INITIAL_DEBUG_TAG.start", "start(force = $force) from $origin")
            if (force) {
                // With force, the close event is posted synchronously first, so a running instance
                // tears down before the new start command arrives. If the command reaches that
                // same instance, it clears the ignore flag and binds again.
                EventBus.getDefault()
                    .post(EventCloseVPN())
            }
            val intent = Intent(context, VPNService::class.java)
            intent.putExtra("forceUpdate", force)
            intent.putExtra("lazarus", ProfileManager.getInstance().profile?.isLazarus ?: false)
            context.startService(intent)
        }
    }
}

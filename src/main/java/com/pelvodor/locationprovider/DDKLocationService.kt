package com.pelvodor.locationprovider

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.android.volley.Cache
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.NoCache

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.locationManager
import org.jetbrains.anko.longToast
import org.jetbrains.anko.notificationManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that collects GNSS locations and raw measurements, sends them to the DDK
 * server and broadcasts the resulting locations.
 */
@Suppress("PrivatePropertyName")
class DDKLocationService : Service(),
        OnNmeaMessageListener,
        GpsStatus.Listener,
        LocationListener {

    /**
     * The members here belong to the class, not to an instance, so engineRunning and
     * isAlternateServer are shared by every instance of the service in the process.
     */
    companion object {
        // ================================================================================
        // ==================================--- STATIC ---==================================
        // ================================================================================
        private val tag = DDKLocationService::class.java.simpleName
        /**
         * Coordinates keep at most six decimals and altitude one, e.g. 45.1234567 prints as
         * 45.123457 and 123.46 prints as 123.5.
         */
        private val coordinateFormat = DecimalFormat("###.######")
        private val altitudeFormat = DecimalFormat("####.#")

        /**
         * Indicates whether this application should use the alternate server.
         */
        var isAlternateServer = false

        /**
         * Indicates whether there is a running instance of the location engine.
         */
        private var engineRunning = false

        /**
         * Base URL of the location server, depending on [isAlternateServer]. The system properties
         * ddk.alternate_server and ddk.main_server point it at another server.
         */
        private val baseUrl: String
            get() = if (isAlternateServer) System.getProperty("ddk.alternate_server", "https://alternate-server.example:4600") else System.getProperty("ddk.main_server", "https://main-server.example:4600")
    } // end companion object


    // ================================================================================
    // ================================--- CONFIG VARIABLES ---==========================
    // ================================================================================
    private lateinit var networkQueue: RequestQueue
    /**
     * This cast throws ClassCastException if the application object is not a DDKApp.
     */
    val app: DDKApp get() = application as DDKApp
    private lateinit var fusedLocationAPI: FusedLocationProviderClient
    /**
     * Only the value "fused" selects fusedLocationAPI in startEngine and stopEngine; any other
     * value uses the GPS_PROVIDER path.
     */
    private var baseLocation: String = "gps" /* Use the GPS receiver directly */
    /**
     * A blank name turns off both test provider registration and the push in broadcastLocation.
     */
    private val mockProvider: String = "" /* Name of the mock location provider, blank for none */

    /**
     * Used only on the "fused" path: one update per 1000 ms is requested, and updates may arrive
     * as often as every 500 ms.
     */
    private val locationRequest: LocationRequest = LocationRequest().apply {
        interval = 1000
        fastestInterval = 500
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }
    /**
     * The same instance must be passed to removeLocationUpdates, or the updates keep coming.
     */
    private val locationCallback = LocationUpdateCallback()


    // ================================================================================
    // =================================--- STATE ---==================================
    // ================================================================================
    private lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * The stationary branch in sendLocation runs only while this is non-null.
     */
    private var stationaryLocation:Location? = null
    /**
     * Kept in seconds. A renewal is due once sessionStartTime + sessionLifetime reaches the
     * current epoch second, e.g. a start of 1000 with a lifetime of 1800 is due at 2800.
     */
    private var sessionLifetime: Int = 0
    private var sessionStartTime: Long = 0
    /**
     * packetCount counts successful location posts. retryCount counts registration requests and
     * failed location posts, and is reset on success and in startEngine.
     */
    private var packetCount = 0
    private var retryCount = 0
    /**
     * The latest raw measurement batch. It is attached to the next location post and then cleared,
     * so each batch is sent at most once.
     */
    private var rawData: JSONObject? = null
    /**
     * The string "invalid" means there is no session. registerDevice runs only while the token
     * holds it, and renew and terminate run only when it does not.
     */
    private var sessionToken: String = "invalid"


    // ================================================================================
    // ================================--- LOGGING ---==================================
    // ================================================================================
    private var logFile: File? = null
    private var lastPublishedLocation: Location

    /**
     * Starts with zero coordinates, which the stationary distance check in sendLocation compares
     * against.
     */
    init {
        lastPublishedLocation = Location("gps")
    }


    // ================================================================================
    // ==============================--- FROM SERVICE ---===============================
    // ================================================================================
    override fun onBind(intent: Intent): IBinder {
        Log.d(tag, "in onBind()")
        // Reset on every bind so that onUnbind stops the engine, unless onConfigurationChanged
        // sets the flag in between.
        clientBound = false
        if (!engineRunning) startEngine()

        return binder
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // While this is true, onUnbind leaves the engine running.
        clientBound = true
    }

    override fun onCreate() {
        super.onCreate()

        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP together
        // with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        val startupIntent = intentFor<MainActivity>()
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // With request code 0 and FLAG_UPDATE_CURRENT, each onCreate updates the same
        // PendingIntent instead of adding another.
        val pendingIntent = PendingIntent.getActivity(this, 0, startupIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Upon creation, we need to set up stuff
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the one given to NotificationCompat.Builder below. IMPORTANCE_LOW
            // shows the notification without sound.
            val channel = NotificationChannel("main_channel",
                    "Service Notification",
                    NotificationManager.IMPORTANCE_LOW)

            notificationManager.createNotificationChannel(channel)
        }

        // Make sure the user's information is loaded into the app so that we can track the
        // corresponding subscriptions.
        if (app.billingManager.connectionState == 0) {
            app.billingManager.init()
        }

        // Setup the notification that will be actively displayed while the service is running
        notificationBuilder = NotificationCompat.Builder(this, "main_channel")
                .setSmallIcon(R.drawable.ic_ddk_icon_off)
                .setWhen(0)
                .setLights(0, 0, 0)
                .setOngoing(true)
                .setContentIntent(pendingIntent)

        // Setup the HTTP Networking library
        val cache: Cache = NoCache()
        // With NoCache, every POST goes to the network and no response is reused. Requests are
        // dispatched only after start().
        val network = BasicNetwork(HurlStack())

        // Instantiate the RequestQueue with the cache and network.
        networkQueue = RequestQueue(cache, network)

        // Start the queue
        networkQueue.start()

        fusedLocationAPI = LocationServices.getFusedLocationProviderClient(this)
    } // end onCreate()

    override fun onDestroy() {
        super.onDestroy()
        Log.d(tag, "in onDestroy()")
        // Closes it down in case we're still running
        if (engineRunning) stopEngine()
    } // end onDestroy()

    override fun onGpsStatusChanged(event: Int) {
        Log.d(tag, "GPS Status change (event: $event)")
    } // end onGpsStatusChanged()

    override fun onLocationChanged(location: Location) {
        Log.d(tag, "Base location: $location")

        // Update our status with the server
        registerDevice()
        // Each call is a no-op unless its own condition holds. sendLocation drops the fix while a
        // subscribed device has no session yet.
        renewSession()

        sendLocation(location)
    } // end onLocationChanged()

    /**
     * Used for logging and diagnostics.
     */
    override fun onNmeaMessage(nmea: String, timestamp: Long) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (preferences.getBoolean("log_nmea", false)) {
            // logFile is null unless logging was enabled when startEngine ran, so turning the
            // preference on later writes nothing until the engine restarts.
            logFile?.appendText("$nmea\n")
        }
    } // end onNmeaMessage()

    override fun onProviderDisabled(provider: String) {
        Log.d(tag, "Disabled $provider")
    } // end onProviderDisabled()

    override fun onProviderEnabled(provider: String) {
        Log.d(tag, "Enabled $provider")
    } // end onProviderEnabled()

    override fun onRebind(intent: Intent) {
        Log.d(tag, "in onRebind()")
        clientBound = false
        if (!engineRunning) startEngine()
        super.onRebind(intent)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d(tag, "in onStartCommend()")

        // A false result means the mock provider was refused. START_STICKY then asks the system to
        // recreate the service, while a successful start returns START_NOT_STICKY.
        return when (startEngine()) {
            true -> START_NOT_STICKY
            false -> START_STICKY
        }
    } // end onStartCommand()

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
        Log.d(tag, "Status of ($provider) changed to $status")
    } // end onStatusChanged()

    override fun onUnbind(intent: Intent): Boolean {
        Log.d(tag, "in onUnbind()")

        // Returning true makes the system call onRebind, not onBind, for later clients.
        if (!clientBound && engineRunning) {
            stopEngine()
        }

        return true  // onRebind() will be called on bind
    } // end onUnbind()

    /**
     * Whether any kind of file logging is enabled in the preferences.
     */
    private fun isLoggingEnabled(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // If any one of the four flags is set, startEngine creates a log file.
        return preferences.getBoolean("log_gps", false)
                || preferences.getBoolean("log_ddk", false)
                || preferences.getBoolean("log_nmea", false)
                || preferences.getBoolean("log_pseudorange", false)
    }

    private fun registerDevice() {
        val subscription = app.lastPurchase  // We only register if they have one
        // Registration runs only while there is no session and a purchase exists. retryCount rises
        // once per request sent, whatever the outcome.
        if (sessionToken == "invalid" &&  subscription != null) {
            // Base64.DEFAULT inserts line breaks and ends the text with a newline.
            val id = Base64.encodeToString(subscription.sku.toByteArray(Charset.defaultCharset()), Base64.DEFAULT)
            val token = subscription.purchaseToken
            // These hardware fields exist only from API P. Older devices send "?" and 0, so
            // mobileID ends in ":?:0".
            val hardwareModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) locationManager.gnssHardwareModelName ?: "?" else "?"
            val hardwareYear = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) locationManager.gnssYearOfHardware else 0
            val registrationRequest = JSONObject().apply {
                put("mobileID", "${Build.VERSION.SDK_INT}:${Build.MANUFACTURER}:${Build.PRODUCT}:${Build.MODEL}:$hardwareModel:$hardwareYear")
                put("packageName", packageName)
                put("subscriptionID", id)
                put("token", token)
                // Epoch seconds, not milliseconds.
                put("timestamp", System.currentTimeMillis() / 1000)
            }
            val request = JsonObjectRequest(Request.Method.POST, "$baseUrl/register", registrationRequest,
                    Response.Listener<JSONObject> { response ->
                        sessionToken = response.get("sessionToken") as String
                        // The server gives minutes, e.g. 30 becomes 1800 s. A value that is not an
                        // Int makes the cast throw inside the listener.
                        sessionLifetime = (response.get("sessionLifetime") as Int) * 60 /* session lifetime is in minutes */
                        sessionStartTime = System.currentTimeMillis() / 1000 /* Time in seconds */
                        val opList = response.get("operatingList") as JSONArray
                        // Keeps the highest level offered. "L1+L5" always sets 5, the others only
                        // raise it, and unknown or null constellations are ignored. For example,
                        // [L1, ADR, L2] gives 4.
                        var serviceLevel = 2
                        // Choose the best service level offered
                        for (x in 0 until opList.length()) {
                            val op = opList[x] as JSONObject
                            when (op["constellation"] as String?) {
                                "L1+L5"   -> serviceLevel = 5
                                "ADR"     -> if (serviceLevel < 4) serviceLevel = 4
                                "L2"      -> if (serviceLevel < 3) serviceLevel = 3
                                "Full Sky"   -> if (serviceLevel < 1) serviceLevel = 1
                                "L1"      -> if (serviceLevel < 2) serviceLevel = 2
                            } // end when
                        } // end for
                        app.operatingMode = serviceLevel
                        app.billingManager.fingerprint = response.get("orgID") as String
                        Log.d(tag, "Device registering at serviceLevel $serviceLevel ")
                    },
                    Response.ErrorListener { error ->
                        when (error.networkResponse?.statusCode ?: 0) {
                            401 -> {
                                // Google Play subscription token not valid
                                Log.d(tag, "Invalid subscription.  Changing access mode.")
                                app.lastPurchase = null
                                app.operatingMode = 0
                            }
                            0 -> {
                            }
                            else -> {
                                Log.d(tag, "Unknown error registering device @ serverURL with Network Status Code ${error.networkResponse?.statusCode ?: 0}")
                            }
                        }
                    } /* end Response.ErrorListener */
            ) /* end JsonObjectRequest */
            // Add a tag so that we can cancel it later
            request.tag = "register"
            // Logs a copy with the token removed. The copy comes from toString(), so the queued
            // request still carries the token.
            Log.d("json-reg-req", JSONObject(registrationRequest.toString()).apply { remove("token") }.toString())
            networkQueue.add(request)
            retryCount++
        } // end if statement to Register device
    } // end registerDevice()

    private fun renewSession() {
        val subscription = app.lastPurchase
        // Only renew if we actually have a session token and purchase token
        if (subscription != null && sessionToken != "invalid" && sessionStartTime + sessionLifetime <= System.currentTimeMillis() / 1000) {
            val registrationRequest = JSONObject()
            registrationRequest.put("sessionToken", sessionToken)
            val request = JsonObjectRequest(Request.Method.POST, "$baseUrl/renew", registrationRequest,
                    Response.Listener<JSONObject> { response ->
                        sessionToken = response.get("sessionToken") as String
                        sessionLifetime = (response.get("sessionLifetime") as Int) * 60 /* session lifetime is in minutes */
                        sessionStartTime = System.currentTimeMillis() / 1000 /* Time in seconds */
                    },
                    Response.ErrorListener { error ->
                        Log.d(tag, "${error.networkResponse?.statusCode ?: error.localizedMessage}")
                        // Uses -1 when there is no HTTP response. Only 401 changes any state;
                        // other codes are just logged above.
                        when (error.networkResponse?.statusCode ?: -1) {
                            401 -> {
                                app.lastPurchase = null
                                app.operatingMode = 0
                            }
                            500 -> {
                                Log.d(tag, "Unknown error registering device @ serverURL with Network Status Code ${error.networkResponse?.statusCode ?: 0}")
                            }
                        } // end when()
                    } /* end Response.ErrorListener */
            ) /* end JsonObjectRequest */
            // Add a tag so that we can cancel it later
            request.tag = "renew"
            Log.d("json-renew-req", JSONObject(registrationRequest.toString()).apply { remove("sessionToken") }.toString())
            networkQueue.add(request)
        } // end if statement to renew session
    } // end renewSession()

    private fun terminateSession() {
        val subscription = app.lastPurchase
        // Only terminate if we actually have a session
        if (subscription != null && sessionToken != "invalid") {
            // Cancel all current work, including Registration
            networkQueue.cancelAll("location")

            val registrationRequest = JSONObject()
            registrationRequest.put("sessionToken", sessionToken)
            val request = JsonObjectRequest(Request.Method.POST, "$baseUrl/terminate", registrationRequest,
                    Response.Listener<JSONObject> { _ -> },
                    Response.ErrorListener { error ->
                        when (error.networkResponse?.statusCode ?: 0) {
                            // A 401 is ignored without logging.
                            401 -> {
                            }
                            else -> Log.d(tag, "Unknown error at serverURL with Network Status Code ${error.networkResponse?.statusCode ?: 0}")
                        }
                    } /* end Response.ErrorListener */
            ) /* end JsonObjectRequest */
            // Add a tag so that we can cancel it later
            request.tag = "terminate"
            Log.d("json-term-req", JSONObject(registrationRequest.toString()).apply { remove("sessionToken") }.toString())
            networkQueue.add(request)
            // The session is over: a restarted engine registers a new one
            sessionToken = "invalid"
        } // end if statement to terminate session
    } // end terminateSession()


    // ================================================================================
    // ================================--- ACTIONS ---==================================
    // ================================================================================
    /**
     * Registers the mock location provider, starts listening to the location hardware and puts
     * the service into the foreground.
     */
    @SuppressLint("SimpleDateFormat")
    private fun startEngine(): Boolean {
        Log.d(tag, "in startEngine()")

        // Register this app as the mock location provider if one is configured
        if (mockProvider.isNotBlank()) {
            try {
                // Removing first keeps addTestProvider from failing on an existing provider. The
                // IllegalArgumentException thrown when no such provider exists is ignored.
                try { locationManager?.removeTestProvider(mockProvider) } catch (ex: IllegalArgumentException) { /* Means the provider is already removed */ }
                // The first five capability flags are false, speed and bearing support are true,
                // and the power requirement is 0.
                locationManager?.addTestProvider(mockProvider,
                        false, false, false, false, false,
                        true, true, 0, 5)
                locationManager?.setTestProviderEnabled(mockProvider, true)
            } catch (ex: SecurityException) {
                longToast("Please set this app as a mock-location provider in Developer settings.")
                engineRunning = false
                return false
            }
        }

        // Only listen to the location hardware if we have the permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager?.addNmeaListener(this)
            locationManager?.addGpsStatusListener(this)
            if (baseLocation == "fused") {
                // Callbacks are delivered on the calling thread's looper. Service lifecycle
                // callbacks run on the main thread.
                fusedLocationAPI  // We are getting location data from the hw sensors on the phone itself
                        .requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
            } else {
                // Asks for a fix at most every 1000 ms with a 0 m minimum distance, so every fix
                // is delivered.
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this)
            }
            // Register Raw Data Callback if possible
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                // Use pseudoranges from the receiver or not
                if (sharedPreferences.getBoolean("use_raw_data", true)) {
                    locationManager?.registerGnssMeasurementsCallback(gnssMeasurementsCallback)
                }
            }
        }

        // Reset our status variables
        retryCount = 0

        // Register the device
        registerDevice()

        // Setup the notification attached to this service and add it to the OS
        if (app.lastPurchase == null) {
            notificationBuilder.setContentTitle(getString(R.string.msg_no_subscription))
            notificationBuilder.setContentText(getString(R.string.msg_uncorrected_data))
        } else {
            notificationBuilder.setContentTitle("Disconnected")
            notificationBuilder.setContentText("Trying to connect to server...")
        }
        val id = 238945
        // The same notification id is used by updateNotification and by the cancel in stopEngine;
        // all three must match.
        startForeground(id, notificationBuilder.build())

        // Setup our local file logging if desired
        if (isLoggingEnabled()) {
            try { // Writes out a local log file on the Android device if the user wants it.
                // Names the file by local time, pattern yyMMdd-HHmmss. Two starts within the same
                // second reuse the same name.
                val fileTimestampFormat = SimpleDateFormat("yyMMdd-HHmmss")
                val root = getExternalFilesDir(null)
                val filename = "location-log-${fileTimestampFormat.format(Date())}.csv"
                root.mkdirs()
                logFile = File(root, filename)
            } catch (ex: IOException) {
            }
        } else {
            // Turn off file logging
            logFile = null
        }

        // Mark that we're off and running
        engineRunning = true

        // We're running so return success
        return true
    } // end startEngine()

    private fun stopEngine() {
        Log.d(tag, "in stopEngine()")

        // Make sure we're not going to continue after the terminate
        terminateSession()

        // Remove the "MockLocationProvider" from Android so that no one else tries to use it
        if (mockProvider.isNotBlank()) {
            try {
                locationManager?.setTestProviderEnabled(mockProvider, false)
                locationManager?.removeTestProvider(mockProvider)
            } catch (ex: SecurityException) {
                longToast("Please set this app as a mock-location provider in Developer settings.")
            }
        }

        // Remove the raw data callback, whatever use_raw_data says now
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsCallback)
        }

        // Stop the location updates
        if (baseLocation == "fused") fusedLocationAPI.removeLocationUpdates(locationCallback)
        else locationManager?.removeUpdates(this)
        locationManager?.removeNmeaListener(this)
        locationManager?.removeGpsStatusListener(this)

        // Make sure our status flag is properly set
        engineRunning = false

        // Remove the foreground notification
        stopForeground(true)
        // Uses the same id as startForeground and updateNotification.
        notificationManager.cancel(238945)
    } // end stopEngine


    // ========================================================================================
    // =================================--- FROM Listeners ---=================================
    // ========================================================================================

    /**
     * Handles the callbacks requested with [locationRequest] and forwards the location info up to the server.
     */
    @SuppressLint("MissingPermissions")
    private inner class LocationUpdateCallback : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // A null result is dropped without contacting the server.
            if (locationResult == null) return
            // Update our status with the server
            registerDevice()
            renewSession()

            sendLocation(locationResult.lastLocation)
        }
    }

    /**
     * Sends a location observation to the server, or publishes it directly when there is no
     * subscription or the phone is stationary.
     */
    private fun sendLocation(location: Location) {
        // Wait until a subscribed device has a session
        if (sessionToken == "invalid" && app.lastPurchase != null) return
        val preferences = PreferenceManager.getDefaultSharedPreferences(this@DDKLocationService)
        val logGPS = preferences.getBoolean("log_gps", false)
        val useForLog = preferences.getBoolean("log_ddk", false)
        val usedInLog = StringBuilder()

        // Setup our batch GPS position observation
        val baseLocObservation = JSONObject().apply {
            put("sessionToken", sessionToken)
            put("longitude", location.longitude)
            put("latitude", location.latitude)
            put("altitude", location.altitude)
            put("accuracy", location.accuracy)
            put("fixTime", location.time)
        }
        var satCount = 0
        // Counts the satellites used in the fix. JSONObject.accumulate stores one PRN as a plain
        // value and several as an array, e.g. "usi":3 or "usi":[3,7].
        val gpsStatus: GpsStatus = locationManager.getGpsStatus(null)
        for (sat in gpsStatus.satellites) {
            if (sat.usedInFix()) {
                satCount++
                @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                baseLocObservation.accumulate("usi", sat.prn)
                // Prepare satellites used for logging
                if (logGPS || useForLog) usedInLog.append(sat.prn).append(' ')
            } // end if sat used
        } // end for sat

        // Put in any raw data we have received from the Android GNSS Raw Data callback
        rawData?.let {
            baseLocObservation.put("rawData", it)
            rawData = null
        }

        // Write to the phone's log if desired
        if (logGPS) {
            // Recording Params
            logFile?.appendText(
                "${location.provider},${location.latitude},${location.longitude},${location.altitude},${location.time},${location.accuracy},$usedInLog\n"
            )
        }

        // Without a subscription, publish the uncorrected location
        if (app.lastPurchase == null) {
            broadcastLocation(location)
            updateNotification(false, false, location)
            return
        }

        // Check if the phone is stationary and quit
        if (stationaryLocation != null && location.distanceTo(lastPublishedLocation) < .1) {
            // Unless configured to keep sending, publish the stationary location again
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            if (!sharedPreferences.getBoolean("send_when_stationary", false)) {
                broadcastLocation(stationaryLocation!!)
                updateNotification(true, true, stationaryLocation!!)
                if (useForLog) {
                    logFile?.appendText(
                        "${stationaryLocation!!.provider},${stationaryLocation!!.latitude},${stationaryLocation!!.longitude},${stationaryLocation!!.altitude},${stationaryLocation!!.time},${stationaryLocation!!.accuracy},$usedInLog\n"
                    )
                }
                return
            }
        }

        // A fix needs at least four satellites
        if (satCount < 4) return

        // ============================================================================================
        // === Send the base location info for the appropriate identifier to the server.
        // ============================================================================================
        val request = JsonObjectRequest(Request.Method.POST, "$baseUrl/location", baseLocObservation,
                Response.Listener<JSONObject> { _ ->
                    Log.d(tag, "Location Response Success")
                    // The response body is not read; the broadcast location is the one that was
                    // sent.
                    broadcastLocation(location)
                    retryCount = 0
                    packetCount++
                    updateNotification(true, true, location)
                },
                Response.ErrorListener { error ->
                    Log.d(tag, "Location Response Error: $error")
                    broadcastLocation(location)
                    retryCount++
                    updateNotification(false, true, location)
                    // The elvis operator binds tighter than ==, so this reads (statusCode ?: 0) ==
                    // 401.
                    if (error.networkResponse?.statusCode ?: 0 == 401) {
                        Log.d(tag, "! ! ! Session token invalid.  Registering again. ! ! !")
                        sessionToken = "invalid"
                        registerDevice()  // Get a new session token and then carry on
                    }
                } /* end Response.ErrorListener */
        ) /* end JsonObjectRequest */
        // Add a tag so that we can cancel it later
        request.tag = "location"
        Log.d("json-loc-req", JSONObject(baseLocObservation.toString()).apply { remove("sessionToken") }.toString())
        networkQueue.add(request)
    } // end sendLocation()

    private fun broadcastLocation(location: Location) {
        Log.d(tag, "Published location: ${location}")
        // Push the location to the mock provider, if there is one
        if (!mockProvider.isNullOrBlank()) locationManager!!.setTestProviderLocation(mockProvider, location)
        val intent = Intent("com.pelvodor.locationprovider.broadcast")
        intent.putExtra("com.pelvodor.locationprovider.location", location)
        // Only receivers holding ACCESS_FINE_LOCATION get the broadcast. Its action and extra key
        // are the contract with listeners.
        sendBroadcast(intent, android.Manifest.permission.ACCESS_FINE_LOCATION)
    } // end broadcastLocation()

    /**
     * Updates the foreground notification with the connection status and the latest location.
     */
    private fun updateNotification(active: Boolean, subscribed: Boolean, location: Location?) {
        var message = ""
        // When not subscribed, that text takes priority over the active state.
        if (!subscribed) message = getString(R.string.msg_no_subscription)
        else if (active) message = "Active (RX: $packetCount packets)"
        else message = "Disconnected (retries: $retryCount)"
        notificationBuilder.setContentTitle(message)
        notificationBuilder.setSmallIcon(if (active) R.drawable.ic_ddk_icon else R.drawable.ic_ddk_icon_off)
        location?.let {
            // For example, "45.123457 -73.5 @123.5m ±4.0m". Accuracy is a Float, so it prints
            // unformatted.
            message = "${coordinateFormat.format(it.latitude)} ${coordinateFormat.format(it.longitude)} @${altitudeFormat.format(it.altitude)}m \u00b1${it.accuracy}m"
            notificationBuilder.setContentText(message)
        }
        notificationManager.notify(238945, notificationBuilder.build())
    }


    // ========================================================================================
    // ====================================--- Binder ---======================================
    // ========================================================================================
    private var clientBound: Boolean = false
    /**
     * A plain Binder with no interface. Binding only serves to start the engine.
     */
    private val binder = Binder()


    // ========================================================================================
    // =======================--- Android GNSS Raw Data Callback ---============================
    // ========================================================================================
    /**
     * A callback triggered by the Android OS whenever the GNSS hardware inside the Android device
     * observes some raw pseudoranges. The observations are collected into [rawData] and sent
     * along with the next location.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private inner class GnssMeasurementsCallback : GnssMeasurementsEvent.Callback() {
        /**
         * The satellite time is valid once the receiver has decoded or knows the time of week
         * (GLONASS: time of day); before that it only holds the code phase.
         */
        private fun GnssMeasurement.hasValidSatelliteTime() = state and (GnssMeasurement.STATE_TOW_DECODED or
                GnssMeasurement.STATE_TOW_KNOWN or GnssMeasurement.STATE_GLO_TOD_DECODED or GnssMeasurement.STATE_GLO_TOD_KNOWN) != 0

        override fun onGnssMeasurementsReceived(eventArgs: GnssMeasurementsEvent) {
            val now: Long = System.currentTimeMillis()
            var sec: Double = 0.0 /* using a double so that integer math doesn't mess with satellite time values */
            // The whole object is replaced on each event, so if several events arrive between two
            // fixes, only the latest is sent.
            rawData = JSONObject().apply {
                // Key "1" holds the wall-clock time in ms. Satellite keys always have at least two
                // characters, so they never match it.
                put("1", now)
                for (m in eventArgs.measurements) {
                    when (m.constellationType) {
                        // sec is reset for every measurement. Only GLONASS measurements end with a
                        // non-zero value.
                        GnssStatus.CONSTELLATION_GPS     -> sec = 0.0
                        GnssStatus.CONSTELLATION_GLONASS -> sec = 604800_000.0
                        GnssStatus.CONSTELLATION_QZSS    -> sec = 0.0
                        GnssStatus.CONSTELLATION_GALILEO -> sec = 0.0
                        GnssStatus.CONSTELLATION_BEIDOU  -> sec = 0.0
                        GnssStatus.CONSTELLATION_IRNSS   -> sec = 0.0
                        GnssStatus.CONSTELLATION_UNKNOWN -> sec = 0.0
                        else ->  sec = 0.0
                    }
                    if (!m.hasValidSatelliteTime()) { continue }

                    // GLONASS satellite time is taken in milliseconds
                    if (m.constellationType == GnssStatus.CONSTELLATION_GLONASS) {
                        // Integer division truncates, e.g. 1_234_567_890 ns becomes 1234 ms, then
                        // 1234.0.
                        val ms: Long = m.receivedSvTimeNanos / 1_000_000
                        sec = ms.toDouble()
                        if (m.accumulatedDeltaRangeMeters < 0) {
                            sec += 604_800_000
                        }
                    }
                    // Check if we use Glonass information in our analysis
                    if (!PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("use_glonass", false)) {
                        if (m.constellationType == GnssStatus.CONSTELLATION_GLONASS) continue
                    }

                    // The key joins the constellation type and svid, e.g. GPS (1) with svid 12
                    // gives "112". A repeated key becomes an array.
                    this.accumulate("${m.constellationType}${m.svid}", sec)
                } // end for measurements
                // Logs only the value of the last measurement processed.
                Log.d(tag, "Finished processing raw data for $sec")
            }
        }
    } // end inner class GnssMeasurementsCallback()

    @TargetApi(Build.VERSION_CODES.N)
    private val gnssMeasurementsCallback = GnssMeasurementsCallback()
}

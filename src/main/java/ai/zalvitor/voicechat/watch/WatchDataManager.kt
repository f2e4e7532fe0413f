/*
 * Acts as the single process-wide entry point for watch data. It wires together local storage, the
 * periodic cloud uploader and the WatchDataReceiver service. init must run first: it keeps the
 * application context, initializes WatchDataStorage and starts periodic uploads, and every later
 * call except shutdown checks isInitialized. The service connection callbacks fill receiverService
 * and isServiceBound, which getStatus reads. Cleanup and reset run on a background IO scope, and
 * shutdown undoes init so that init can run again.
 */
package ai.zalvitor.voicechat.watch

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Watch Data Manager - Main interface for watch data collection
 * 
 * Provides a singleton interface for managing watch data collection,
 * storage, and cloud synchronization.
 */
object WatchDataManager {
    private const val TAG = "WatchDataManager"
    
    /**
     * Holds the application context assigned in init, never the caller's own Context; being
     * lateinit, reading it before init throws.
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var context: Context
    /**
     * SupervisorJob keeps one failing storage job from cancelling the scope or its sibling jobs;
     * IO suits the blocking storage calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    private var isInitialized = false
    /**
     * Filled only by onServiceConnected, so it stays null until the asynchronous bind completes.
     */
    private var receiverService: WatchDataReceiver? = null
    private var isServiceBound = false
    
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The safe cast leaves receiverService null if the binder is not a LocalBinder, while
            // isServiceBound is still set to true.
            val binder = service as? WatchDataReceiver.LocalBinder
            receiverService = binder?.getService()
            isServiceBound = true
            Log.d(TAG, "WatchDataReceiver service connected")
        }
        
        override fun onServiceDisconnected(name: ComponentName?) {
            receiverService = null
            isServiceBound = false
            Log.d(TAG, "WatchDataReceiver service disconnected")
        }
    }
    
    /**
     * Initialize the watch data manager
     */
    fun init(context: Context) {
        // A repeated init returns here, so a different context passed later is ignored until
        // shutdown resets the flag.
        if (isInitialized) {
            Log.w(TAG, "WatchDataManager already initialized")
            return
        }
        
        this.context = context.applicationContext
        
        // Initialize storage
        WatchDataStorage.init(this.context)
        
        // Start cloud uploader
        WatchDataCloudUploader.startPeriodicUpload()
        
        isInitialized = true
        Log.d(TAG, "WatchDataManager initialized")
    }
    
    /**
     * Start receiving watch data
     * This will start the foreground service and bind to it
     */
    fun startReceiver() {
        if (!isInitialized) {
            Log.e(TAG, "WatchDataManager not initialized. Call init() first.")
            return
        }
        
        try {
            val intent = Intent(context, WatchDataReceiver::class.java)
            // Starting the service as well as binding keeps it alive independent of the binding;
            // bindService only requests the binder, which arrives later through serviceConnection.
            context.startForegroundService(intent)
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            
            Log.d(TAG, "Started WatchDataReceiver service")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting receiver service", e)
        }
    }
    
    /**
     * Stop receiving watch data
     */
    fun stopReceiver() {
        if (!isInitialized) return
        
        try {
            // Unbinding is guarded because unbinding a connection that is not bound throws; the
            // catch would then skip stopService.
            if (isServiceBound) {
                context.unbindService(serviceConnection)
                isServiceBound = false
            }
            
            val intent = Intent(context, WatchDataReceiver::class.java)
            // The service is stopped after unbinding, because a started service keeps running
            // until it is stopped explicitly.
            context.stopService(intent)
            
            receiverService = null
            Log.d(TAG, "Stopped WatchDataReceiver service")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping receiver service", e)
        }
    }
    
    /**
     * Get current receiver status
     */
    fun getStatus(): WatchDataStatus {
        if (!isInitialized) {
            return WatchDataStatus(
                isServiceRunning = false,
                isConnected = false,
                connectedDeviceId = null,
                lastSyncTime = null,
                pendingRecords = 0,
                storageStats = StorageStats(0, 0, 0, 0, 0, 0),
                lastError = "Not initialized"
            )
        }
        
        val service = receiverService
        // Until the bind callback fires, both values are unset, so the service reports not running
        // even right after startReceiver.
        val isRunning = service != null || isServiceBound
        val isConnected = service?.isConnected() ?: false
        val deviceId = service?.getConnectedDeviceId()
        
        val stats = WatchDataStorage.getStorageStats()
        
        // lastSyncTime is always null here, and pendingRecords is copied from the unsynced count
        // in the same storage snapshot.
        return WatchDataStatus(
            isServiceRunning = isRunning,
            isConnected = isConnected,
            connectedDeviceId = deviceId,
            lastSyncTime = null,
            pendingRecords = stats.unsyncedRecords,
            storageStats = stats,
            lastError = null
        )
    }
    
    /**
     * Force immediate upload to cloud
     */
    fun forceUpload() {
        if (!isInitialized) {
            Log.e(TAG, "WatchDataManager not initialized")
            return
        }
        
        WatchDataCloudUploader.forceUpload()
    }
    
    /**
     * Get storage statistics
     */
    fun getStorageStats(): StorageStats {
        if (!isInitialized) {
            return StorageStats(0, 0, 0, 0, 0, 0)
        }
        
        return WatchDataStorage.getStorageStats()
    }
    
    /**
     * Get all discovered watch devices
     */
    fun getAllDevices(): List<WatchDevice> {
        if (!isInitialized) return emptyList()
        
        return WatchDataStorage.getAllDevices()
    }
    
    /**
     * Clean up synced data
     */
    fun cleanupOldData() {
        if (!isInitialized) return
        
        // The cleanup runs without waiting, so this returns before the cleanup finishes and its
        // errors are not surfaced here.
        scope.launch {
            WatchDataStorage.cleanupSyncedData()
        }
    }
    
    /**
     * Reset all data (use with caution)
     */
    fun resetAllData() {
        if (!isInitialized) return
        
        // Like cleanup, the reset runs in the background, and statistics read right after this
        // call may still show the old data.
        scope.launch {
            WatchDataStorage.resetAllData()
        }
    }
    
    /**
     * Shutdown the manager
     */
    fun shutdown() {
        stopReceiver()
        WatchDataCloudUploader.stopPeriodicUpload()
        // Only the running jobs are cancelled: the scope stays usable for an init after shutdown.
        scope.coroutineContext.cancelChildren()
        // Clearing the flag allows a fresh init, which reassigns the context and restarts storage
        // and uploads.
        isInitialized = false
        Log.d(TAG, "WatchDataManager shut down")
    }
}

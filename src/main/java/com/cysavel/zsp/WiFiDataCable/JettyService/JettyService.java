/*
 * Android service that runs an embedded Jetty server, serving the www assets copied to a hidden
 * folder on external storage plus three servlets for opening, listing and changing files. onCreate
 * prepares the folder, reads the port from preferences and sets up a storage-event receiver.
 * onStartCommand checks storage and the folder, calls start, reports the address or an error
 * through the ResultReceiver carried in the intent, and holds Wi-Fi and wake locks while running.
 * A port change in preferences rebuilds the server through start; onDestroy stops it, releases the
 * locks and deletes the folder.
 */
package com.cysavel.zsp.WiFiDataCable.JettyService;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.cysavel.zsp.WiFiDataCable.MainActivity;
import com.cysavel.zsp.WiFiDataCable.R;
import com.cysavel.zsp.WiFiDataCable.util.StorageUtils;
import com.cysavel.zsp.WiFiDataCable.util.WFMConstants;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class JettyService extends Service {
    private Server server;
    protected int mHttpPort = WFMConstants.DEFAULT_HTTP_PORT;
    private SharedPreferences mSharedPreferences;
    private SDcardListenerReceiver mSdCardStateReceiver;
    private IntentFilter mSdcardActionFilter;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Static so the servlets can reach it through getTempDir without a service reference; null
     * when the folder could not be created.
     */
    private static File mTempDir;

    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {

            if (key.equals("http_port")) {
                // The port is stored as a string; the current port is the default when the key is
                // absent.
                int port = Integer.parseInt(sharedPreferences.getString("http_port", String.valueOf(mHttpPort)));
                if (port != mHttpPort) {
                    mHttpPort = port;
                    // start stops the old server before binding the new port, so only one server
                    // runs.
                    start();
                    // start prints startup exceptions instead of throwing them, so isStarted is
                    // the only sign of failure.
                    if (!server.isStarted()) {
                        Toast.makeText(JettyService.this, R.string.message_service_fail_to_start, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mTempDir= createTempDir();
        if(mTempDir != null) {
            // Assets are copied only when the folder exists; otherwise onStartCommand reports the
            // folder error.
            WFMConstants.copyAssets(this, "www", mTempDir.getAbsolutePath()+"/www");
        }
        mSharedPreferences = getSharedPreferences("com.cysavel.zsp.WiFiDataCable_PREF", MODE_PRIVATE);
        mHttpPort = Integer.parseInt(mSharedPreferences.getString("http_port", String.valueOf(mHttpPort)));
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

        //======================================================================================================
        // 注册SD卡状态监视器
        mSdcardActionFilter = new IntentFilter();
        mSdcardActionFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mSdcardActionFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mSdcardActionFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: Uri, and a filter with no data scheme would not match
        // them.
        mSdcardActionFilter.addDataScheme("file");
        mSdCardStateReceiver = new SDcardListenerReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips every step and starts no server.
        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            Bundle resultData = new Bundle();

            // 判断当前 SDcard 的可用或在位状态
            if(!StorageUtils.isSdCardMounted()) {
                resultData.putString("msg", getString(R.string.msg_sdcard_error));
                stopSelf();
                receiver.send(MainActivity.RESULT_CODE_START_ERROR, resultData);
                return START_NOT_STICKY;
            }
            // listFiles returning null means the folder cannot be read as a directory.
            if(mTempDir == null || !mTempDir.exists() || !mTempDir.isDirectory() || mTempDir.listFiles() == null) {
                resultData.putString("msg", getString(R.string.msg_create_folder_fail));
                stopSelf();
                receiver.send(MainActivity.RESULT_CODE_START_ERROR, resultData);
                return START_NOT_STICKY;
            }
            // start web server
            start();

            if(server != null && server.isStarted()) {
                resultData.putString("ipPort", WFMConstants.getIP_PORT(this));
                receiver.send(MainActivity.RESULT_CODE_STARTED, resultData);

                // wakelock: taken once, at the first start command, and released in onDestroy
                if(mWakeLock == null) {
                    WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "WFMlock");
                    mWifiLock.acquire();
                    PowerManager pm = (PowerManager) getSystemService(
                            Context.POWER_SERVICE);
                    mWakeLock = pm.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                    mWakeLock.acquire();
                }
            }
            else {
                resultData.putString("msg", getString(R.string.message_service_fail_to_start));
                stopSelf();
                receiver.send(MainActivity.RESULT_CODE_START_ERROR, resultData);
            }
        }
        // Reached after a successful start and also after the failed-start branch; only the two
        // early checks return START_NOT_STICKY.
        return START_REDELIVER_INTENT;
    }

    /**
     * Replaces any running server with a new one on mHttpPort, serving the copied www folder and
     * the three servlets.
     */
    public void start() {
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server = new Server(mHttpPort);

        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/");
        // Must match the folder onCreate copies the assets into.
        webapp.setResourceBase(mTempDir.getAbsolutePath()+"/www/");
        server.setHandler(webapp);

        // Each servlet is handed the service as its Context.
        webapp.addServlet(new ServletHolder(new OpenRouterServlet(this)), "/open.do");
        webapp.addServlet(new ServletHolder(new GetFileListServlet(this)), "/getFileList.do");
        webapp.addServlet(new ServletHolder(new FileOperationServlet(this)), "/fileOperation.do");

        try {
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registration happens on every call to start; stop undoes it.
        registerReceiver(mSdCardStateReceiver, mSdcardActionFilter);
        Log.i("WiFiDataCable", "registerReceiver --> mSdCardStateReceiver: "+mSdCardStateReceiver);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void stop() {
        try {
            if(server != null) server.stop();
            // unregisterReceiver throws when the receiver is not registered; the catch only prints
            // it.
            unregisterReceiver(mSdCardStateReceiver);
            Log.i("WiFiDataCable", "unregisterReceiver --> mSdCardStateReceiver: "+mSdCardStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing entry is returned as is, even when it is not a directory; onStartCommand checks
     * that before starting.
     */
    private File createTempDir() {
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        File tempDir = new File(sdcardPath+"/.WiFiDataCable/");
        if(!tempDir.exists()) {
            boolean isOK = tempDir.mkdir();
            if(!isOK) {
                tempDir = null;
            }
        }
        return tempDir;
    }

    private void deleteTempDir() {
        WFMConstants.deleteDirectory(mTempDir);
    }

    public static File getTempDir() {
        return mTempDir;
    }

    @Override
    public void onDestroy() {
        // The server is stopped before its resource folder is deleted below.
        stop();

        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

        if(mWifiLock != null) {
            mWifiLock.release();
        }
        if(mWakeLock != null) {
            mWakeLock.release();
        }

        deleteTempDir();
    }

    /**
     * Only shows a message; the server keeps running, and GetFileListServlet answers 600 while the
     * card is unmounted.
     */
    static final class SDcardListenerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_MEDIA_REMOVED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                Toast.makeText(context, R.string.error_sdcard_removed, Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Shared helpers for a Wi-Fi file server: settings kept in one private SharedPreferences file, the
 * device's Wi-Fi address, request-body parsing, and asset and file housekeeping. Every getter and
 * setter opens the same preference file with the same keys, so a value written by a setter is what
 * the matching getter returns next. getIP_PORT joins the Wi-Fi address with the HTTP port from
 * those preferences into a base URL. getPostParams(HttpRequest) reads its body through
 * getContentString and splits it as form fields, while the servlet overload reads the body itself
 * and parses only JSON. All methods are static and the class holds nothing but constants.
 */
package com.cysavel.zsp.WiFiDataCable.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class WFMConstants {

    public static final String APP_DOWNLOAD_URL = "http://susapi.lenovomm.com/adpserver/DLBIDFS?ds=10072_1898058&rt=POL";
    public static final int PORT_NUMBER_MAX = 5000;
    public static final int PORT_NUMBER_MIN = 1025;

    /**
     * The keys below name entries inside the PREFERENCE_NAME file; port values are stored as
     * strings even though the setters take ints.
     */
    public final static String TAG = "WiFiDataCable";
    public final static String PREFERENCE_NAME = "com.cysavel.zsp.WiFiDataCable_PREF";
    public final static String KEY_PASSWORD = "https_password";
    public final static String KEY_CONN_PASSWD = "conn_password";
    public final static String KEY_HTTP_PORT = "http_port";
    public final static int DEFAULT_HTTP_PORT = 1520;
    public final static String KEY_HTTP_ENABLED = "http_enabled";
    public final static String KEY_HTTPS_ENABLED = "https_enabled";
    public final static String KEY_HTTPS_PORT = "https_port";


    public static String getIP_PORT(Context ctx) {
        WifiManager wim = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);//获取wifi管理服务
        int ipAddress = wim.getConnectionInfo().getIpAddress();//获取32位整型IP地址
        //如果是little-endian需要反转字节顺序
        if(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)){
            // BigInteger writes bytes high-first, so on a little-endian device the int is reversed
            // first: 0x0501A8C0 becomes 0xC0A80105, whose bytes C0 A8 01 05 read as 192.168.1.5.
            ipAddress = Integer.reverseBytes(ipAddress);
        }
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
        String ipAddressString;
        try{
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch(UnknownHostException ex){
            Log.e("WIFIIP", "Unable to get host address.");
            ipAddressString = null;
        }
        if(ipAddressString != null){
            return "http://" + ipAddressString + ":" + getHttpPort(ctx);
        }
        return null;
    }

    /**
     * Returns "" when no password was ever stored; hasPassword treats that empty value as no
     * password.
     */
    public static String getConnPassword(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getString(KEY_CONN_PASSWD, "");
    }

    public static void setConnPassword(Context ctx, String connPWD) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_CONN_PASSWD, connPWD);
        // commit writes synchronously, so a following getConnPassword or hasPassword sees the new
        // value; its boolean result is ignored.
        editor.commit();
    }


    /**
     * Returns the stored port as a string, or "1520" from DEFAULT_HTTP_PORT when none is set;
     * setHttpPort stores the int as its decimal string under the same key.
     */
    public static String getHttpPort(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getString(KEY_HTTP_PORT, String.valueOf(DEFAULT_HTTP_PORT));
    }

    public static void setHttpPort(Context ctx, int port) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_HTTP_PORT, String.valueOf(port));
        editor.commit();
    }

    public static void setHttpsPort(Context ctx, int port) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_HTTPS_PORT, String.valueOf(port));
        editor.commit();
    }

    public static void setHttpEnabled(Context ctx, boolean enable) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_HTTP_ENABLED, enable);
        editor.commit();
    }

    public static void setHttpsEnabled(Context ctx, boolean enable) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_HTTPS_ENABLED, enable);
        editor.commit();
    }

    /**
     * Parses the text after the first '?' into a decoded name-to-value map: "/f?a=1&b=x%20y&c"
     * gives {a=1, b=x y, c=""}. Returns null, not an empty map, for a null or blank uri or one
     * with no '?'. A repeated name keeps its last value, and text after a second '=' in a pair is
     * dropped, so "k=1=2" gives k=1.
     */
    public static Map<String, String> getParametersFromUri(String uri) {
        HashMap<String, String> map = null;
        if (uri == null || uri.trim().length() == 0)
            return map;

        // 获得字符串参数哈希表
        String parastr = null;
        if (uri.indexOf("?") >= 0) {
            parastr = uri.substring(uri.indexOf("?") + 1);
        }

        if (parastr != null) {
            String[] paras;
            map = new HashMap<String, String>();

            try {
                // 分隔字符串参数数组的各个参数
                paras = parastr.split("&");

                // 将参数名与参数值加入哈希表
                for (String p : paras) {
                    String key = URLDecoder.decode(p.split("=")[0], "UTF-8");

                    String value = "";
                    if (p.split("=").length > 1) {
                        value = URLDecoder.decode(p.split("=")[1], "UTF-8");
                    }

                    map.put(key, value);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return map;

    }

    /**
     * Returns an empty string for requests that carry no entity type; the body is decoded as a
     * whole, so a multi-byte UTF-8 character split across a 5120-byte boundary stays whole.
     */
    public static String getContentString(HttpRequest request) {
        String ret = "";
        if (request instanceof BasicHttpEntityEnclosingRequest) {
            BasicHttpEntityEnclosingRequest r = (BasicHttpEntityEnclosingRequest) request;
            HttpEntity entity = r.getEntity();
            try {
                InputStream stream = entity.getContent();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buff = new byte[5120];
                int len = 0;
                while ((len = stream.read(buff)) > 0) {
                    bytes.write(buff, 0, len);
                }
                if (bytes.size() > 0) {
                    // The body is trimmed, so whitespace-only content yields "" and getPostParams
                    // then returns an empty map.
                    ret = bytes.toString("utf-8").trim();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * True only for CONNECTED; states such as CONNECTING or DISCONNECTED count as not connected.
     */
    public static boolean isWiFiConected(Context ctx) {
        ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        return (wifi == NetworkInfo.State.CONNECTED);
    }


    /**
     * Deletes children before the directory itself, since a directory must be empty to be removed;
     * the result reflects only the final delete of path. A null or non-existent path returns true.
     */
    public static boolean deleteDirectory(File path) {
        if (null != path && path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
            return (path.delete());
        }
        return true;
    }

    /**
     * Copies an asset folder tree into dir. An entry whose name contains '.' is copied as a file;
     * any other name is treated as a subfolder and recursed into. For example, copyAssets(ctx, "",
     * "/data/x/") with asset "web/index.html" recurses with ("web", "/data/x/web/") and writes
     * /data/x/web/index.html. At the top level dir must end in '/', since the child path is built
     * by plain concatenation.
     */
    public static void copyAssets(Context ctx, String assetDir, String dir) {
        String[] files;
        try {
            files = ctx.getAssets().list(assetDir);
        } catch (IOException e1) {
            // If the asset folder cannot be listed, nothing is created or copied.
            return;
        }
        File mWorkingPath = new File(dir);
        // if this directory does not exists, make one.
        if (!mWorkingPath.exists()) {
            mWorkingPath.mkdirs();
        }

        for (int i = 0; i < files.length; i++) {
            try {
                String fileName = files[i];
                // we make sure file name not contains '.' to be a folder.
                if (fileName.contains(".")) {
                    File outFile = new File(mWorkingPath, fileName);
                    // An existing target is deleted first, so the copy always replaces it.
                    if (outFile.exists())
                        outFile.delete();

                    InputStream in = null;
                    // An empty assetDir means the asset root, so the name is opened without a
                    // folder prefix.
                    if (assetDir.length() != 0)
                        in = ctx.getAssets().open(assetDir + "/" + fileName);
                    else
                        in = ctx.getAssets().open(fileName);
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(outFile);

                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        // Both streams are closed even when the copy throws; the exception then
                        // reaches the per-file catch below, so the loop goes on with the next
                        // asset.
                        in.close();
                        if (out != null)
                            out.close();
                    }
                } else {
                    if (assetDir.length() == 0)
                        copyAssets(ctx, fileName, dir + fileName + "/");
                    else
                        copyAssets(ctx, assetDir + "/" + fileName, dir + "/"
                                + fileName);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any non-empty stored connection password counts; "" (the unset default) does not.
     */
    public static boolean hasPassword(Context ctx) {
        String passwd = WFMConstants.getConnPassword(ctx);
        return (passwd != null && !passwd.isEmpty());
    }

    /**
     * Splits a form-encoded body into decoded pairs: "user=a%2Bb&flag" gives {user="a+b",
     * flag=""}. Unlike getParametersFromUri, it returns an empty map, never null, when there is no
     * body. A repeated name keeps its last value.
     */
    public static Map<String, String> getPostParams(HttpRequest request) {
        Map<String, String> params = new HashMap<String, String>();
        String content = getContentString(request);
        if (content.length() > 0) {
            String[] splitStrArr = content.split("&");
            try {
                for (String s : splitStrArr) {
                    String[] sarr = s.split("=");
                    String value = "";
                    if (sarr.length > 1) {
                        value = URLDecoder.decode(sarr[1], "utf-8");
                    }
                    params.put(URLDecoder.decode(sarr[0], "utf-8"), value);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /**
     * Reads the whole servlet body and parses it only when the Content-Type contains
     * application/json; any other body, or an empty one, gives an empty map. Gson fills the map
     * with its default types, so JSON numbers come back as Double and nested objects as maps.
     */
    public static Map<String, Object> getPostParams(HttpServletRequest request) {
        String content = "";
        try {
            InputStream stream = request.getInputStream();
            // decoded as a whole, so a multi-byte character split between two reads stays whole
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buff = new byte[5120];
            int len = 0;
            while ((len = stream.read(buff)) > 0) {
                bytes.write(buff, 0, len);
            }
            if (bytes.size() > 0) {
                content = bytes.toString("utf-8").trim();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        if (content.length() > 0) {
            String ct = request.getContentType();
            if(ct != null && ct.contains("application/json")){
                // params.getClass() is HashMap, which tells Gson the target type for the top-level
                // JSON object.
                params = new Gson().fromJson(content, params.getClass());
            }
        }
        return params;
    }
}

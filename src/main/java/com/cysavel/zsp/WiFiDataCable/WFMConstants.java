/*
 * Static helpers shared across the app. Ports, the connection password and the enable flags are
 * kept in one private SharedPreferences file, each under its own key constant. Other helpers build
 * the device's http address from the Wi-Fi IP and the stored port, split a request URI's query
 * into decoded pairs, read an HTTP request body as UTF-8 text, and report SD card and Wi-Fi state.
 * Every setter writes with commit(), so the value is on disk before it returns.
 */
package com.cysavel.zsp.WiFiDataCable;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.format.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class WFMConstants {
	public static final String TAG = "WiFiDataCable";

	/**
	 * Lowest and highest port numbers; nothing in this class applies them.
	 */
	public static final int PORT_NUMBER_MIN = 1025;
	public static final int PORT_NUMBER_MAX = 5000;

	public static final int DEFAULT_HTTP_PORT = 1520;

	public final static String PREFERENCE_NAME = "com.cysavel.zsp.WiFiDataCable_PREF";
	public static final String KEY_HTTP_PORT = "http_port";
	public static final String KEY_HTTPS_PORT = "https_port";
	public static final String KEY_PASSWORD = "https_password";
	public static final String KEY_HTTP_ENABLED = "http_enabled";
	public static final String KEY_HTTPS_ENABLED = "https_enabled";
	public static final String KEY_CONN_PASSWD = "conn_password";

	public static final String APP_DOWNLOAD_URL="http://susapi.lenovomm.com/adpserver/DLBIDFS?ds=10072_1898058&rt=POL";

	/**
	 * Generate http IP + port string
	 */
	public static String getIP_PORT(Context ctx) {
		// getIpAddress returns the address as an int, which Formatter turns into dotted-quad text.
		WifiManager wim = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

		return "http://" + Formatter.formatIpAddress(wim.getConnectionInfo().getIpAddress()) + ":" + getHttpPort(ctx);
	}

	public static String getConnPassword(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Returns "" until a password has been saved.
		return pref.getString(KEY_CONN_PASSWD, "");
	}

	public static void setConnPassword(Context ctx, String connPWD) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(KEY_CONN_PASSWD, connPWD);
		editor.commit();
	}

	public static String getHttpPort(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Ports are stored as strings although the setters take ints, so callers must parse the
		// result to get a number back.
		return pref.getString(KEY_HTTP_PORT, String.valueOf(DEFAULT_HTTP_PORT));
	}

	public static void setHttpPort(Context ctx, int port) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(KEY_HTTP_PORT, String.valueOf(port));
		editor.commit();
	}

	public static void setHttpsPort(Context ctx, int port) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(KEY_HTTPS_PORT, String.valueOf(port));
		editor.commit();
	}

	public static void setHttpEnabled(Context ctx, boolean enable) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(KEY_HTTP_ENABLED, enable);
		editor.commit();
	}

	public static void setHttpsEnabled(Context ctx, boolean enable) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(KEY_HTTPS_ENABLED, enable);
		editor.commit();
	}

	/**
	 * Returns null for a null or blank URI, or for one with no "?". Otherwise every "&"-separated
	 * piece becomes one URL-decoded entry. For "/f?a=1&b", the result is {a="1", b=""}. A later
	 * duplicate key replaces the earlier one.
	 */
	public static Map<String, String> getParametersFromUri(String uri) {
		if ((uri == null) || (uri.trim().length() == 0)) {
			return null;
		}

		String paramStr = null;
		if (uri.indexOf("?") >= 0) {
			paramStr = uri.substring(uri.indexOf("?") + 1);
		}
		if (paramStr == null) {
			return null;
		}

		Map<String, String> parameters = new HashMap<String, String>();
		try {
			String[] ss = paramStr.split("&");
			for (String s : ss) {
				// Only the first two split parts are used, so "k=x=y" gives the value "x".
				String[] kv = s.split("=");
				String key = URLDecoder.decode(kv[0], "UTF-8");
				String value = "";
				if (kv.length > 1) {
					value = URLDecoder.decode(kv[1], "UTF-8");
				}
				parameters.put(key, value);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return parameters;
	}

	public static boolean isSdCardMounted() {
		String state = android.os.Environment.getExternalStorageState();
		return android.os.Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Only entity-enclosing requests carry a body. Any other request type returns "".
	 */
	public static String getContentString(HttpRequest request) {
		String contents = "";

		if (request instanceof BasicHttpEntityEnclosingRequest) {
			BasicHttpEntityEnclosingRequest ebr = (BasicHttpEntityEnclosingRequest) request;
			
			try {
				HttpEntity entity = ebr.getEntity();
				InputStream is = entity.getContent();

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[5 * 1024];
				int bytesCopied = 0;

				while ((bytesCopied = is.read(buf)) > 0) {
					// The whole body is decoded at once, so a multi-byte character split across a 5
					// KB buffer boundary stays whole.
					bytes.write(buf, 0, bytesCopied);
				}

				// An empty body leaves contents as "". Otherwise the text is decoded as UTF-8 and
				// trimmed.
				if (bytes.size() > 0) {
					contents = bytes.toString("utf-8").trim();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return contents;
	}
	
	public static boolean isWiFiConected(Context ctx) {
		ConnectivityManager conMan = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		// Any state other than CONNECTED, including CONNECTING, counts as not connected.
		if (wifi == NetworkInfo.State.CONNECTED) {
            return true;
        } else {
           return false; 
        }
	}
}

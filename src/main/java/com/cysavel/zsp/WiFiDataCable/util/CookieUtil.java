/*
 * Issues and checks the login cookie the servlet relies on. A "remember me" cookie holds Base64 of
 * "expiry:mac"; a session cookie holds Base64 of just "mac". The mac is hex HMAC-SHA256 under
 * webKey, over "password:expiry" or "password:clientIP". readCookieAndValidate finds the cookie by
 * name, splits it on ':' and recomputes the mac from the currently stored password. As a result,
 * changing the password makes every previously issued cookie fail.
 */
package com.cysavel.zsp.WiFiDataCable.util;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieUtil {
	public static final String cookieDomainName = "com.cysavel.zsp.WiFiDataCable";
	private static final String webKey = "<WEB_KEY>";
	/**
	 * In seconds: 14*24*3600 = 1,209,600, which saveCookie multiplies by 1000 to add in
	 * milliseconds.
	 */
	private static final long  cookieMaxAge = 14*24*3600;

	public static void saveCookie(String passwd, HttpServletResponse response)
	{
		// An absolute epoch-millisecond expiry, for example now + 1,209,600,000, is signed
		// together with the password so it cannot be altered without changing the mac.
		long validTime = System.currentTimeMillis() + cookieMaxAge*1000;
		String cookieValueWithMac = getHmac(passwd+":"+validTime);
		String cookieValue = validTime + ":" + cookieValueWithMac;
		String cookieValueBase64 = new String(Base64.encode(cookieValue.getBytes(), Base64.NO_WRAP));
		Cookie cookie = new Cookie(cookieDomainName, cookieValueBase64);
		cookie.setHttpOnly(true);
		// The browser may keep the cookie far longer, but login validity is decided by the signed
		// expiry, and an expired cookie is cleared when read.
		cookie.setMaxAge(730 * 24 * 3600);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
	
	/**
	 * 保存临时cookie(客户端关闭即消失的session)
	 */
	public static void saveTempCookie(String passwd,HttpServletRequest request, HttpServletResponse response)
	{
		String ip = request.getRemoteAddr();
		// Binding the mac to the remote address makes the session cookie fail if the client's IP
		// changes.
		String cookieValueWithMac = getHmac(passwd+":"+ip);
		String cookieValueBase64 = new String(Base64.encode(cookieValueWithMac.getBytes(), Base64.NO_WRAP));
		Cookie cookie = new Cookie(cookieDomainName, cookieValueBase64);
		cookie.setHttpOnly(true);
		// A negative max age keeps the cookie only until the browser closes.
		cookie.setMaxAge(-1);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
	
	public static boolean readCookieAndValidate(HttpServletRequest request,HttpServletResponse response,Context ctx) 
			throws IOException, ServletException, UnsupportedEncodingException{
		boolean valid = false;
		Cookie[] cookies = request.getCookies();
		String cookieValue = null;
		if (cookies != null){
			for (int i=0; i<cookies.length; i++){
				// This literal equals cookieDomainName; the first cookie with that name is used.
				if ("com.cysavel.zsp.WiFiDataCable".equals(cookies[i].getName())){
					cookieValue = cookies[i].getValue();
					break;
				}
			}
		}
		if (cookieValue != null)
		{
			String cookieValueDecoded = new String(Base64.decode(cookieValue, Base64.DEFAULT), "utf-8");
			// A hex mac never contains ':', so one part means a session cookie and two parts a
			// persistent one; any other count stays invalid.
			String[] cookieValues = cookieValueDecoded.split(":");
			if (cookieValues.length == 1)
			{
				/*
				 * 用户使用的是临时会话(关闭网页即cookie失效，每次开启网页都要重新输入密码重新建立session)
				 * */
				valid = validateTempCookie(request,ctx,cookieValues[0]);
			} else if (cookieValues.length == 2)
			{
				/*
				 * 用户选择了记住我，在cookie有效期的2周内均自动登录
				 * */
				valid = validatePersistentCookie(response,ctx,cookieValues);
			} 
		} 
		return valid;
	}
	
	/**
	 * 验证SharePreference计算的摘要是否和客户端传来的cookie相同
	 */
	private static boolean validateTempCookie(HttpServletRequest request,Context ctx,String cookieValue)
	{
		String ip = request.getRemoteAddr();
		String macValueInServer = getHmac(WFMConstants.getConnPassword(ctx) + ":" + ip);
		return macMatches(macValueInServer, cookieValue);
	}
	
	/**
	 * 验证SharePreference计算的摘要是否和客户端传来的cookie相同
	 */
	private static boolean validatePersistentCookie(HttpServletResponse response,Context ctx,String [] cookieValues)
	{
		boolean valid = false;
		// A non-numeric first part makes parseLong throw NumberFormatException, which propagates
		// to the caller.
		long validTimeInCookie = Long.parseLong(cookieValues[0]);
		if (validTimeInCookie < System.currentTimeMillis())
		{
			/*
			 * 如果cookie失效，清除cookie
			 * */
			clearCookie(response);
		} else
		{
			String macValueInCookie = cookieValues[1];
			String macValueInServer = getHmac(WFMConstants.getConnPassword(ctx) + ":" + validTimeInCookie);
			if (macMatches(macValueInServer, macValueInCookie))
			{
				valid = true;
			}
		}
		return valid;
	}
	
	public static void clearCookie(HttpServletResponse response)
	{
		// Max age 0 asks the browser to delete the cookie; the path must match the "/" used when
		// it was set.
		Cookie cookie = new Cookie(cookieDomainName, null);
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
	
	/*
	 * 计算HMAC-SHA256消息认证码
	 * */
	private static String getHmac(String value)
	{
		// Stays null if HMAC setup or encoding fails, and macMatches then returns false.
		String result = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(webKey.getBytes("utf-8"), "HmacSHA256"));
			result = toHex(mac.doFinal(value.getBytes("utf-8")));
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static boolean macMatches(String expected, String actual)
	{
		return expected != null && actual != null
				&& MessageDigest.isEqual(expected.getBytes(), actual.getBytes());
	}
	
	/*
	 * 计算MD5摘要
	 * */
	public static String getMD5(String value)
	{
		String result = null;
		try {
			byte[] valueByte = value.getBytes();
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(valueByte);
			byte[] bytes = md.digest();
			result = toHex(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first; 0xA7 gives "a7", and a
	 * 32-byte HMAC gives 64 characters.
	 */
	private static String toHex(byte[] buffer){
		StringBuffer sb=new StringBuffer(buffer.length*2);
	    for (int i = 0; i < buffer.length; i++) 
	     {
	        sb.append(Character.forDigit((buffer[i]&240)>>4, 16));
		    sb.append(Character.forDigit(buffer[i]&15, 16));
		 }
		    return sb.toString();
		}
}

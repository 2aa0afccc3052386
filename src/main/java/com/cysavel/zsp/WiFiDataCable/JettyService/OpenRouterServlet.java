/*
 * Chooses the page a browser receives. If a connection password is set, a Base64 "pd" parameter is
 * decoded and compared with the stored password. On a match, CookieUtil issues a persistent or
 * session cookie. With no password submitted, an existing cookie is checked instead. Without a
 * stored password, every request goes straight to files.html.
 */
package com.cysavel.zsp.WiFiDataCable.JettyService;

import android.content.Context;
import android.util.Base64;

import com.cysavel.zsp.WiFiDataCable.util.CookieUtil;
import com.cysavel.zsp.WiFiDataCable.util.WFMConstants;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpenRouterServlet extends HttpServlet {

	private static final long serialVersionUID = 3718671102743298489L;
	private Context mContext;
	
	public OpenRouterServlet(Context ctx)
	{
		mContext = ctx;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET is routed into doPost, so a plain link and a form submission go through the same
		// password and cookie checks.
		doPost(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		/*
		 * 检查用户是否设置了连接密码，若否，则  直接  转发  到   files.html
		 * */
		if (WFMConstants.hasPassword(mContext)) {
			/*
			 * 读取 提交   回来   的密码
			 * */
			String passwd = req.getParameter("pd");
			if (passwd != null && !passwd.isEmpty()) {
				/*
				 * 用户填写了密码
				 * */
				String decodePasswd = new String(Base64.decode(passwd, Base64.DEFAULT), "utf-8");
				if (decodePasswd.equals(WFMConstants.getConnPassword(mContext))) {
					/*
					 * 用户填写对了密码,检查是否勾选“记住我”
					 * */
					String rememberMe = req.getParameter("remme");
					// A checked HTML checkbox submits "on" by default, so an absent or any other
					// value falls through to the session cookie.
					if ("on".equals(rememberMe)) {
						/*
						 * 如果用户勾选了“记住我”复选框，则保存cookie信息，并设置到期时间为2周
						 * */
						CookieUtil.saveCookie(decodePasswd, resp);
					} else {
						/*
						 * 如果用户未勾选“记住我”复选框，则仅保存一个会话cookie
						 * */
						CookieUtil.saveTempCookie(decodePasswd, req, resp);
					}
					req.getRequestDispatcher("files.html").forward(req, resp);
				} else {
					/*
					 * 用户填写了错误的密码
					 * */
					req.getRequestDispatcher("error_passwd.html").forward(req, resp);
				}
			} else {
				/*
				 * 用户尚未填写密码
				 * */
				boolean isOK = CookieUtil.readCookieAndValidate(req, resp, mContext);
				// A missing, malformed or expired cookie, or one signed with an older password,
				// yields false and shows the password page.
				if (!isOK) {
					req.getRequestDispatcher("password.html").forward(req, resp);
				} else {
					/*
					 * cookie验证通过，跳过密码页面
					 * */
					req.getRequestDispatcher("files.html").forward(req, resp);
				}
			}
		} else {
			/*
			 * 用户未设置连接密码，
			 * */
			req.getRequestDispatcher("files.html").forward(req, resp);
		}
	}

}

/*
 * Serves file-management requests over HTTP: handle takes the "method" parameter parsed from the
 * request URI and dispatches to one private handler per operation (password check, device
 * parameters, form or raw upload, rename, delete, download, folder creation). When a connection
 * password is stored, any method other than checkpasswd and getDeviceParams gets 401 unless the
 * query's passwd parameter equals it. Handlers take paths from the query string or request body
 * and act on them with java.io.File. They report through the status code or through a text or JSON
 * body built by responseMsg.
 */
package com.cysavel.zsp.WiFiDataCable.httpserver;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.cysavel.zsp.WiFiDataCable.R;
import com.cysavel.zsp.WiFiDataCable.WFMConstants;
import com.cysavel.zsp.WiFiDataCable.ZipUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;

public class FileOperationHandler {

	/**
	 * Used only to read the stored connection password and localized message strings.
	 */
	private Context mContext;

	public FileOperationHandler(Context context) {
		this.mContext = context;
	}

	protected void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws IOException {
		// 独自约定的method参数
		String uri = request.getRequestLine().getUri();
		Map<String, String> getParams = WFMConstants.getParametersFromUri(uri);
		String meth = getParams == null ? null : getParams.get("method");
		// A missing parameter map or missing method returns without setting a status or a body.
		if (meth == null) {
			return;
		}

		// 设了连接密码时，除验证密码和获取设备参数外，每个请求须在passwd参数中带上该密码
		String passwd = WFMConstants.getConnPassword(mContext);
		// An empty stored password turns the check off. The two exempt methods let a client read
		// hasConnPasswd and test a password before it knows one. Example: with "abc" stored,
		// method=del&passwd=abd gets 401.
		if (!passwd.isEmpty() && !meth.equals("checkpasswd")
				&& !meth.equals("getDeviceParams")
				&& !passwd.equals(getParams.get("passwd"))) {
			response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
			return;
		}

		// A method name matching no branch falls through with no status or body set.
		if (meth.equals("checkpasswd")) {
			validatePassword(request, response);
		} else if (meth.equals("getDeviceParams")) {
			doGetDeviceParams(request, response);
		} else if (meth.equals("uploadForm")) {
			doUploadForm(request, response);
		} else if (meth.equals("uploadAjax")) {
			doUploadAjax(getParams, request, response);
		} else if (meth.equals("edit")) {
			doEditRow(request, response);
		} else if (meth.equals("del")) {
			doDelRow(request, response);
		} else if (meth.equals("download")) {
			doDownload(getParams, request, response);
		} else if (meth.equals("createFolder")) {
			createFolder(request, response);
		}
	}

	/**
	 * 创建文件夹
	 */
	private void createFolder(HttpRequest request, HttpResponse response) {
		Log.i("WiFiDataCable", "createFolder() in");
		// The whole body is used as the folder path, and mkdirs also creates any missing parent
		// folders.
		String folderPath = WFMConstants.getContentString(request);
		Log.i("WiFiDataCable", "createFolder() --> folderPath: " + folderPath);

		File newFolder = new File(folderPath);
		// Every outcome, including a path that already exists as a file, returns 200, so the
		// client must compare the body with "OK" to detect success.
		if (!newFolder.exists()) {
			boolean succ = newFolder.mkdirs();
			if (succ) {
				responseMsg(response, "OK", "text/plain; charset=UTF-8");
			} else {
				responseMsg(response,
						mContext.getString(R.string.msg_create_folder_fail),
						"text/plain; charset=UTF-8");
			}
		} else {
			responseMsg(response,
					mContext.getString(R.string.msg_folder_already_exists),
					"text/plain; charset=UTF-8");
		}
	}

	/**
	 * Sets 200 and an entity whose producer encodes data as UTF-8 only when the server writes the
	 * body. Callers therefore pass a content type naming UTF-8 so the declared charset matches the
	 * bytes.
	 */
	private void responseMsg(HttpResponse response, final String data,
			String contentType) {
		EntityTemplate body = new EntityTemplate(new ContentProducer() {
			public void writeTo(final OutputStream outstream) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(outstream,
						"UTF-8");
				writer.write(data);
				writer.flush();
			}
		});
		response.setStatusCode(HttpStatus.SC_OK);
		body.setContentType(contentType);
		response.setEntity(body);
	}

	private void validatePassword(HttpRequest request, HttpResponse response) {
		Log.i("WiFiDataCable", "validatePassword() in");
		String content = WFMConstants.getContentString(request);
		String passwd = WFMConstants.getConnPassword(mContext);

		// An empty body never matches, even when no password is stored. On a mismatch nothing is
		// set, so only an "OK" body signals success.
		if (!content.isEmpty() && content.equals(passwd)) {
			responseMsg(response, "OK", "text/plain; charset=UTF-8");
		}
	}

	private void doGetDeviceParams(HttpRequest request, HttpResponse response) {
		StringBuffer strB = new StringBuffer();
		// Builds by hand a one-element JSON array whose values are all strings, sizes and the
		// boolean included, e.g.
		// [{"rootPath":"…","totalSpace":"…","freeSpace":"…","hasConnPasswd":"false"}].
		strB.append("[{");

		File storageDir = Environment.getExternalStorageDirectory();
		strB.append("\"rootPath\":\"").append(storageDir.getAbsolutePath())
				.append("\",");

		// Both sizes are byte counts of the volume holding external storage.
		long totalspace = storageDir.getTotalSpace();
		strB.append("\"totalSpace\":\"").append(String.valueOf(totalspace))
				.append("\",");

		long availablespace = storageDir.getFreeSpace();
		strB.append("\"freeSpace\":\"").append(String.valueOf(availablespace))
				.append("\",");

		String passwd = WFMConstants.getConnPassword(mContext);
		strB.append("\"hasConnPasswd\":\"")
				.append(passwd.isEmpty() ? "false" : "true").append("\"");

		strB.append("}]");

		responseMsg(response, strB.toString(),
				"application/json; charset=UTF-8");
	}

	/**
	 * Parses the form-encoded request body into a key/value map.
	 */
	private Map<String, String> getDelPostParams(HttpRequest request) {
		// Splits the body on "&" and then "=", URL-decoding each side as UTF-8. A field without
		// "=" maps to "", and a repeated key keeps its last value. A decoding error stops the loop
		// but keeps the fields parsed before it.
		Map<String, String> params = new HashMap<String, String>();

		String content = WFMConstants.getContentString(request);

		if (content.length() <= 0) {
			return params;
		}
		String[] splitStrArr = content.split("&");
		try {
			for (String field : splitStrArr) {
				String[] keyValue = field.split("=");

				String key = URLDecoder.decode(keyValue[0], "utf-8");
				String value = keyValue.length > 1 ? URLDecoder.decode(
						keyValue[1], "utf-8") : "";
				params.put(key, value);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return params;
	}

	private EditParam getEditPostParams(HttpRequest request) {
		String content = WFMConstants.getContentString(request);

		if (content.length() <= 0) {
			return null;
		}
		// The body must be JSON; only its path, oldname and name values are read later by
		// doEditRow.
		return new Gson().fromJson(content, EditParam.class);
	}

	private void doDownload(Map<String, String> getParams, HttpRequest request,
			HttpResponse response) {
		// 200 is set before any check, so a missing file or a failed zip still answers 200 with no
		// body.
		response.setStatusCode(HttpStatus.SC_OK);

		String filename = getParams.get("path");
		Log.i("WiFiDataCable", "doDownload --> filename: " + filename);
		final File file = new File(filename);
		if (!file.exists()) {
			return;
		}

		File compressFile = null;
		if (file.isDirectory()) {
			// A folder is sent as a zip made by ZipUtils.compress; a null result leaves
			// compressFile null, and the next check returns.
			String zipFilePath = ZipUtils.compress(file);
			if (zipFilePath != null) {
				compressFile = new File(zipFilePath);
			}
		}
		File fil = file.isDirectory() ? compressFile : file;
		if (fil == null || !fil.exists() || !fil.isFile()) {
			return;
		}

		String orgDwnName = fil.getName();
		Header userAgent = request.getFirstHeader("user-agent");
		// Internet Explorer receives a percent-encoded name. Other clients get each UTF-8 byte
		// widened to one char from 0 to 255, so "é" (bytes C3 A9) becomes two chars. A header
		// writer that emits one byte per char then sends the raw UTF-8 bytes.
		boolean isInternetExplorer = userAgent != null
				&& userAgent.getValue().indexOf("MSIE") > -1;
		String encDwnName = "";
		try {
			if (isInternetExplorer) {
				encDwnName = Uri.encode(orgDwnName);
			} else {
				byte[] encBytes = orgDwnName.getBytes("utf-8");
				for (byte b : encBytes) {
					encDwnName += (char) (b & 0xff);
				}
			}
		} catch (UnsupportedEncodingException e) {
		}
		String contentDisposition = "attachment; filename=\"" + encDwnName
				+ "\"";
		response.addHeader("Content-disposition", contentDisposition);

		// writeTo runs later, when the server sends the body after doDownload has returned, so it
		// needs this effectively final copy.
		final File finalFil = fil;
		EntityTemplate body = new EntityTemplate(new ContentProducer() {
			public void writeTo(final OutputStream outstream) {
				FileInputStream fin = null;
				try {
					fin = new FileInputStream(finalFil);
					// Copies in 1 KB chunks. Read or write errors are only logged, so a failure
					// cuts the body short after the headers have gone out.
					byte[] buf = new byte[1024];
					int len;
					while ((len = fin.read(buf)) > 0) {
						outstream.write(buf, 0, len);
					}
					outstream.flush();
				} catch (FileNotFoundException ffe) {
					ffe.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					if (fin != null) {
						try {
							fin.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}

					// the temporary zip of a directory is removed after sending
					if (file.isDirectory()) {
						// file.isDirectory() is checked again at send time, so only a generated
						// zip is deleted, never a downloaded regular file.
						if (finalFil != null) {
							finalFil.delete();
						}
					}
				}
			}
		});
		body.setContentType("application/x-download; charset=utf-8");
		response.setEntity(body);

		// Logs every response header for debugging; it has no effect on the response.
		Header[] headers = response.getAllHeaders();
		for (Header h : headers) {
			Log.i("WiFiDataCable", h.getName() + " --> " + h.getValue());
		}
		Log.i("WiFiDataCable", "--------------------------------");
	}

	private void doEditRow(HttpRequest request, HttpResponse response) {
		EditParam postParams = this.getEditPostParams(request);
		if (postParams == null) {
			return;
		}
		String currPath = postParams.path;
		// Appends "/" so that path and name join as a child path, e.g. "/a" + "b.txt" gives
		// "/a/b.txt".
		if (currPath != null && !currPath.endsWith("/")) {
			currPath += "/";
		}
		String absPath = currPath + postParams.oldname;
		File file = new File(absPath);
		// A missing source leaves the status unset. A rename that renameTo reports as failed gets
		// the custom status 420.
		if (file.exists()) {
			boolean isRenamed = file
					.renameTo(new File(currPath + postParams.name));
			if (isRenamed) {
				response.setStatusCode(HttpStatus.SC_OK);
			} else {
				response.setStatusCode(420);
			}
		}
	}

	private void doDelRow(HttpRequest request, HttpResponse response) {
		Map<String, String> postParams = getDelPostParams(request);
		String filenameStr = postParams.get("filenames");
		String[] filenameArr = new String[0];
		if (filenameStr != null) {
			// filenames holds a JSON array of names relative to path, e.g.
			// path=/x&filenames=["a.txt","d"] removes /x/a.txt and the whole tree /x/d. Individual
			// delete failures are ignored, and the status is always 200.
			filenameArr = new Gson().fromJson(filenameStr, filenameArr.getClass());
		}
		String currPath = postParams.get("path");
		if (currPath != null && !currPath.endsWith("/")) {
			currPath += "/";
		}

		for (int i = 0; i < filenameArr.length; i++) {
			String filename = filenameArr[i];
			String absPath = currPath + filename;
			File file = new File(absPath);

			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					deleteDirectory(file);
				}
			}
		}

		response.setStatusCode(HttpStatus.SC_OK);
	}

	/**
	 * Deletes depth first, children before their parent. The return value is only that of the
	 * final delete, which is false if anything inside could not be removed.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	// ajax方式的上传
	private void doUploadAjax(Map<String, String> getParams,
			HttpRequest request, HttpResponse response) {
		// Streams the raw request body into path/filename, creating the folder if needed and
		// truncating any existing file of that name. Requests without an entity get no status.
		if (request instanceof BasicHttpEntityEnclosingRequest) {
			response.setStatusCode(HttpStatus.SC_OK);

			String savePath = getParams.get("path");
			File uploadDirectory = new File(savePath);
			if (!uploadDirectory.exists()) {
				uploadDirectory.mkdirs();
			}

			String filename = getParams.get("filename");
			BasicHttpEntityEnclosingRequest enclosingRequest = (BasicHttpEntityEnclosingRequest) request;
			File uploadFile = new File(uploadDirectory, filename);
			try (InputStream input = enclosingRequest.getEntity().getContent();
					FileOutputStream output = new FileOutputStream(uploadFile)) {
				byte[] buff = new byte[5 * 1024];
				int len;

				while ((len = input.read(buff)) > 0) {
					output.write(buff, 0, len);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			} catch (IOException e) {
				e.printStackTrace();

				String msg = e.getMessage();
				Log.e("WiFiDataCable", "e.message: " + msg);
				// Matches the text of the platform's out-of-space error to answer 507; any other
				// I/O failure gets 420.
				if ((msg != null) && msg.contains("No space")) {
					response.setStatusCode(HttpStatus.SC_INSUFFICIENT_STORAGE);
				} else {
					response.setStatusCode(420);
				}
			}
		}
	}

	/**
	 * HTML表单方式文件上传，multipart/form-data
	 */
	private void doUploadForm(HttpRequest request, HttpResponse response) {
		// The target folder comes from the path query parameter, not from a form field.
		if (request instanceof BasicHttpEntityEnclosingRequest) {
			String uri = request.getRequestLine().getUri();
			Map<String, String> params = WFMConstants
					.getParametersFromUri(uri);
			String savePath = params.get("path");
			File uploadDirectory = new File(savePath);
			if (!uploadDirectory.exists()) {
				uploadDirectory.mkdirs();
			}

			BasicHttpEntityEnclosingRequest enclosingRequest = (BasicHttpEntityEnclosingRequest) request;
			String contentType = request.getFirstHeader("Content-Type")
					.getValue();
			// Takes everything after "boundary=" as the boundary, e.g. "multipart/form-data;
			// boundary=----X" gives "----X".
			String boundary = contentType.substring(contentType
					.indexOf("boundary=") + "boundary=".length());
			try {
				InputStream input = enclosingRequest.getEntity().getContent();
				MultipartStream multipartStream = new MultipartStream(input,
						boundary.getBytes());

				// skipPreamble reports whether a first part exists, and readBoundary, at the end
				// of the loop, whether another part follows.
				boolean nextPart = multipartStream.skipPreamble();
				while (nextPart) {
					String headers = multipartStream.readHeaders();

					// For headers 'Content-Disposition: form-data; name="f";
					// filename="a.txt"\r\nContent-Type: text/plain', the last token is trimmed.
					// The substring then runs from after the opening quote to the last quote,
					// giving a.txt, which Uri.decode then unescapes.
					StringTokenizer tokens = new StringTokenizer(headers, ";",
							false);
					String filename = null;
					while (tokens.hasMoreTokens() && (filename == null)) {
						String token = tokens.nextToken().trim();
						String namePrefix = "filename=";
						if (token.startsWith(namePrefix)) {
							filename = Uri.decode(token.substring(namePrefix
									.length() + 1, token.lastIndexOf("\"")));

							if (filename != null && filename.length() > 0) {
								// 去掉ie里面的目录路径
								int pathSepIdx = filename.lastIndexOf('\\');
								if ((pathSepIdx >= 0)
										&& (pathSepIdx < (filename.length() - 1))) {
									filename = filename
											.substring(pathSepIdx + 1);
								}
							}
						}
					}

					// Parts with no filename token carry no file and must be skipped with
					// discardBodyData so the stream reaches the next boundary.
					if (filename == null) {// 普通表单字段，不是文件
						multipartStream.discardBodyData();
					} else {
						File uploadFile = new File(uploadDirectory, filename);
						// An existing file of the same name is overwritten.
						FileOutputStream output = new FileOutputStream(uploadFile);
						try {
							multipartStream.readBodyData(output);
						} finally {
							output.close();
						}
					}

					nextPart = multipartStream.readBoundary();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Any I/O error stops at the current part; files saved from earlier parts stay on
				// disk.
				response.setStatusCode(420);
				return;
			}

			response.setStatusCode(HttpStatus.SC_OK);
		}
	}
}

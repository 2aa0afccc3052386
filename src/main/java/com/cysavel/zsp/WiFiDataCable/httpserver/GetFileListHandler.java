/*
 * Lists one directory for a paginated grid. Form fields in the POST body give a JSON-quoted path
 * plus page, rows, sidx and sord. handle builds one MyRow per child entry, sorts them when asked
 * to sort by type, and writes only the requested page as XML carrying page, total and records
 * counts and four cells per row. It answers with the custom status 600 when storage is not
 * mounted.
 */
package com.cysavel.zsp.WiFiDataCable.httpserver;

import com.cysavel.zsp.WiFiDataCable.WFMConstants;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;

/**
 * 获取指定路径下的文件列表
 */
public class GetFileListHandler {

	private static final long serialVersionUID = 1L;

	protected void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws IOException {
		if (!WFMConstants.isSdCardMounted()) {
			response.setStatusCode(600);// Custom define
			return;
		}

		Map<String, String> postParams = getPostParams(request);
		// path is decoded as a JSON string, so the form value must be quoted, e.g. "\"/x\"" yields
		// /x.
		String path = new Gson().fromJson(postParams.get("path"), String.class);
		String sortOrder = postParams.get("sord");
		String sortIdx = postParams.get("sidx");

		// An empty path or one that is not an existing directory returns with no status or body.
		if (path == null || path.length() <= 0) {
			return;
		}
		File curFile = new File(path);
		if (!curFile.exists() || !curFile.isDirectory()) {
			return;
		}

		// 当前页 total 总页数 records 查询出的记录数 rows 每页显示记录数
		int page = Integer.parseInt(postParams.get("page"));// 当前页
		int rowlimit = Integer.parseInt(postParams.get("rows"));// 每页显示记录数
		File[] childFiles = curFile.listFiles();
		if (childFiles == null) {
			childFiles = new File[0];
		}
		int totalFileCnt = childFiles.length;
		int totalPagesCnt = 1;
		// totalPagesCnt: 总页数
		if (totalFileCnt > 0 && rowlimit > 0) {
			// Example: 25 entries with rows=10 gives ceil(2.5) = 3 pages. An empty folder or rows
			// of 0 keeps 1 page.
			totalPagesCnt = (int) Math.ceil((float) totalFileCnt / rowlimit);
		}

		// 当页数大于总页数时，赋总页数
		if (page > totalPagesCnt)
			page = totalPagesCnt;

		MyRow[] rowDatas = new MyRow[totalFileCnt];
		for (int fileidx = 0; fileidx < totalFileCnt; fileidx++) {
			MyRow arow = new MyRow();
			File afile = childFiles[fileidx];
			String type = "File";
			if (afile.isDirectory()) {
				type = "Dir";
			}
			// Ids use the listing index from before sorting, so they stay unique but do not follow
			// the sorted order.
			arow.m_rowid = type + "_" + fileidx;
			arow.m_type = type;
			arow.m_name = afile.getName();
			arow.m_length = afile.length();
			arow.m_lastModifiedDate = new Date(afile.lastModified());
			rowDatas[fileidx] = arow;
		}
		// Sorts only when sidx is "type"; otherwise rows keep the order returned by listFiles.
		sortRows(rowDatas, sortIdx, sortOrder);

		final String data = constructXmlData(page, totalPagesCnt, rowlimit,
				totalFileCnt, rowDatas);

		EntityTemplate body = new EntityTemplate(new ContentProducer() {
			public void writeTo(final OutputStream outstream) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(outstream,
						"UTF-8");
				writer.write(data);
				writer.flush();
			}
		});
		response.setStatusCode(HttpStatus.SC_OK);
		body.setContentType("text/xml; charset=UTF-8");
		response.setEntity(body);
	}

	private Map<String, String> getPostParams(HttpRequest request) {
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

	private void sortRows(MyRow[] rows, String sortIdx, String sortOrder) {
		if (sortIdx.equals("type")) {// 类型
			if (sortOrder.equals("asc")) {// 正序(升序)
				Arrays.sort(rows);
			} else {// 逆序(降序)
				Arrays.sort(rows, Collections.reverseOrder());
			}
		}
	}

	private String constructXmlData(int page, int totalPagesCnt, int rowLimit,
			int totalFileCnt, MyRow[] rowDatas) {
		StringBuffer dataBuf = new StringBuffer();

		dataBuf.append("<?xml version='1.0' encoding='utf-8'?>");
		dataBuf.append("<rows>");
		dataBuf.append("<page>" + page + "</page>");
		dataBuf.append("<total>" + totalPagesCnt + "</total>");
		dataBuf.append("<records>" + totalFileCnt + "</records>");

		// Example: page 3 with rows=10 and 25 entries gives startIdx 20 and endIdx min(30, 25) =
		// 25, so 5 rows.
		int startIdx = rowLimit * (page - 1), endIdx = startIdx + rowLimit;
		endIdx = Math.min(endIdx, totalFileCnt);

		for (int idx = startIdx; idx < endIdx; idx++) {
			MyRow aRow = rowDatas[idx];

			dataBuf.append("<row id='" + aRow.m_rowid + "'>");
			dataBuf.append("<cell><![CDATA[" + aRow.m_type + "]]></cell>");
			dataBuf.append("<cell><![CDATA[" + aRow.m_name + "]]></cell>");
			dataBuf.append("<cell><![CDATA[" + aRow.m_length + "]]></cell>");
			// The date is written in Date.toString format, not as a number.
			dataBuf.append("<cell><![CDATA[" + aRow.m_lastModifiedDate
					+ "]]></cell>");
			dataBuf.append("</row>");
		}

		dataBuf.append("</rows>");

		return dataBuf.toString();
	}

	/**
	 * Orders by type string, then by name. "Dir" sorts before "File", so folders come first in
	 * ascending order, and reverseOrder puts files first with names descending. Names compare
	 * case-sensitively, so uppercase sorts before lowercase.
	 */
	static class MyRow implements Comparable<MyRow> {
		String m_rowid;
		String m_type;
		String m_name;
		long m_length;
		Date m_lastModifiedDate;

		@Override
		public int compareTo(MyRow o) {
			// Dir排在File之前
			int result = this.m_type.compareTo(o.m_type);
			if (result == 0) {// 类型相同，比较名字
				result = this.m_name.compareTo(o.m_name);
			}
			return result;
		}
	}
}

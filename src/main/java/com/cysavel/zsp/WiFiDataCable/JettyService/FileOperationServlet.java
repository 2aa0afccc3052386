/*
 * Handles file-manager requests from a web client on the embedded HTTP server, choosing a handler
 * by the "method" request parameter to check, upload, create, rename, copy, move, delete or stream
 * files on the device. doGet forwards to doPost, which first applies the optional connection
 * password through a cookie check and then runs one handler. Handlers read their arguments either
 * from raw request parameters or from the map returned by WFMConstants.getPostParams. They answer
 * with short text bodies, raw file bytes, JPEG thumbnails, zip streams or only a status code.
 * Upload, rename, copy and move broadcast a media-scan intent for their result through the Context
 * held since construction.
 */
package com.cysavel.zsp.WiFiDataCable.JettyService;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cysavel.zsp.WiFiDataCable.R;
import com.cysavel.zsp.WiFiDataCable.util.CommonUtil;
import com.cysavel.zsp.WiFiDataCable.util.CookieUtil;
import com.cysavel.zsp.WiFiDataCable.util.WFMConstants;
import com.cysavel.zsp.WiFiDataCable.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@WebServlet("/fileOperation.do")
public class FileOperationServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Supplied by the constructor and used for the password check, the localized default folder
	 * name and media-scan broadcasts.
	 */
	private Context mContext;
	
	/**
	 * The class has no no-argument constructor, so it must be created with an Android Context.
	 */
	public FileOperationServlet(Context ctx){
		mContext = ctx;
	}
	
	/**
	 * GET requests go through the same password check and dispatch as POST.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.doPost(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A missing or unknown method value matches no branch below, so the response is left empty
		// with its default status.
		String method = request.getParameter("method");
		Log.i("zsp", "FileOperationServlet --> method: " + method);
		// 设了连接密码时，未通过 cookie 验证的请求跳转到 password.html，不做任何文件操作
		if (WFMConstants.hasPassword(mContext) && !CookieUtil.readCookieAndValidate(request, response, mContext)) {
			response.sendRedirect("password.html");
			return;
		}
		if ("checkExisting".equals(method)){
			this.doCheckExisting(request, response);
		}else if ("upload".equals(method)){
			this.doUploadify(request, response);
		}else if ("del".equals(method)){
			this.doDel(request, response);
		}else if ("rename".equals(method)){
			this.doRename(request, response);
		}else if ("copy".equals(method)){
			this.doCopy(request, response);
		}else if ("move".equals(method)){
			this.doMove(request, response);
		}else if ("download".equals(method)){
			this.doDownload(request, response);
		}else if ("getImage".equals(method)){
			this.doGetImage(request, response);
		}else if ("getImageThumbnail".equals(method)){
			this.doGetImageThumbnail(request, response);
		}else if ("createFolder".equals(method)){
			this.createFolder(request, response);
		}else if ("isFileExists".equals(method)){
			this.doCheckFileExists(request, response);
		}
	}
	
	/**
	 * Writes "1" when path/filename exists and "0" otherwise, taking raw query parameters. For
	 * example, path "/sdcard/Music" with filename "a.mp3" checks "/sdcard/Music/a.mp3".
	 */
	private void doCheckExisting(HttpServletRequest request, HttpServletResponse response){
		String path = request.getParameter("path");
		String filename = request.getParameter("filename");
		Log.i("zsp", "FileOperationServlet --> doCheckExisting: filename: " + filename);
		File f = new File(path, filename);
		
		ServletOutputStream out = null;
		
		try {
			out = response.getOutputStream();
			if (f.exists()){
				out.write("1".getBytes());
			}else{
				out.write("0".getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 *  实现多文件上传
	 * 	@param request
	 */
	@SuppressWarnings("unchecked")
	private void doUploadify(HttpServletRequest request, HttpServletResponse response) {
		// Non-multipart requests are ignored, and the response is left untouched.
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			String savePath = request.getParameter("path");
			String name = request.getParameter("name");
			Log.i("zsp", "FileOperationServlet --> doUploadify(request param) path: " + savePath + " name: " + name);
			try {
				// Both values arrive URL-encoded in the query string; URLDecoder turns
				// "My%20Files" or "My+Files" into "My Files". The name is only logged; saved files
				// take their names from the parts themselves.
				savePath = URLDecoder.decode(savePath, "UTF-8");
				name = URLDecoder.decode(name, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			//创建一个DiskFileItemFactory工厂
			DiskFileItemFactory factory = new DiskFileItemFactory();
			//创建一个文件上传解析器
			ServletFileUpload upload = new ServletFileUpload(factory);
			// Makes non-ASCII filenames in the part headers decode as UTF-8.
			upload.setHeaderEncoding("UTF-8");
			try {
				//使用ServletFileUpload解析器解析上传数据，解析结果返回的是一个List<FileItem>集合，每一个FileItem对应一个Form表单的输入项
        		List<FileItem> fileItems = upload.parseRequest(request);
        		Iterator<FileItem> iterator = fileItems.iterator();
        		while (iterator.hasNext()) {
        			FileItem fi = iterator.next();
        			//判断FileItem是普通字段还是文件
        			if (!fi.isFormField()) { //为文件域
        				// Each file part is saved under savePath with the part's own filename, and
        				// plain form fields are skipped.
        				File saveFile = new File(savePath, fi.getName());
        				Log.i("zsp", "FileOperationServlet --> doUploadify(FileItem) " + "FileItem.getName : " + fi.getName());
        				fi.write(saveFile);  //将文件保存到指定的路径
        				this.startMediaScanner(saveFile);
				    }
        		}
			} catch (Exception e) {
				// Any failure while parsing or writing leaves the loop, so parts after the failing
				// one are not saved, and the client gets status 500.
				e.printStackTrace();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	/**
	 * Creates a folder inside "path" with the localized default name, adding the first free number
	 * suffix. For example, with default "New folder" and existing "New folder" and "New folder1",
	 * it creates "New folder2". The chosen name is returned as UTF-8 text. The status is 400 when
	 * path is not an existing directory and 500 when mkdir fails.
	 */
	private void createFolder(HttpServletRequest request, HttpServletResponse response){
		String pathStr = (String) WFMConstants.getPostParams(request).get("path");
		File dir = new File(pathStr);
		if (dir.exists() && dir.isDirectory()){
			final String defaultFolderName = mContext.getString(R.string.default_folder_name);
			// Only names starting with the default name can collide, so the listing is narrowed to
			// them; the loop below still needs an exact match to skip a name.
			String[] conflictFilenames = dir.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(defaultFolderName);
				}
			});
			
			String folderName = defaultFolderName;
			// dir.list returns null on an I/O error; the plain default name is then tried, and if
			// it already exists mkdir fails and the status becomes 500.
			if (conflictFilenames != null){
				List<String> conflictList = Arrays.asList(conflictFilenames);
				int i = 1;
				while(conflictList.contains(folderName)){
					folderName = defaultFolderName + (i++);
				}
			}
			File newFolder = new File(dir, folderName);
			boolean isOK = newFolder.mkdir();
			if (!isOK){
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			response.setContentType("text/plain; charset=UTF-8");
			ServletOutputStream out = null;
			try {
				out = response.getOutputStream();
				out.write(folderName.getBytes("utf-8"));	
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else{
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	private void doGetImage(HttpServletRequest request, HttpServletResponse response){
		String filename = request.getParameter("filename");
		String currPath = request.getParameter("path");
		// Plain concatenation, so the path parameter must already end with a separator.
		String imageAbsPath = currPath + filename;
		// The MIME subtype comes from the extension, so "photo.png" gives "image/png". A name
		// without a dot has lastIndexOf -1, and the whole name becomes the subtype.
		response.setContentType("image/" + filename.substring(filename.lastIndexOf(".") + 1));
		try {
			ServletOutputStream out = response.getOutputStream();
			// A missing file throws FileNotFoundException, which the catch below logs, leaving the
			// body empty.
			FileInputStream in = new FileInputStream(imageAbsPath);
			try {
				byte[] buf = new byte[1024];
				int len = -1;
				while((len=in.read(buf))>0){
					out.write(buf, 0, len);
				}
				out.close();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void doGetImageThumbnail(HttpServletRequest request, HttpServletResponse response){
		// A full path in "abspath" takes precedence; otherwise path and filename are joined the
		// same way as in doGetImage.
		String imageAbsPath = request.getParameter("abspath");
		if (TextUtils.isEmpty(imageAbsPath)){
			String filename = request.getParameter("filename");
			String currPath = request.getParameter("path");
			imageAbsPath = currPath + filename;
		}
		// the thumbnail is always written as JPEG, whatever the image's own type
		response.setContentType("image/jpeg");
		ServletOutputStream out = null;
		try {
			final int limitSize = 80;
			
			BitmapFactory.Options options = new BitmapFactory.Options();  
	        // The first decode only fills outWidth and outHeight without allocating pixels, and
	        // calculateInSampleSize needs those. The second decode then loads the subsampled
	        // bitmap.
	        options.inJustDecodeBounds = true;  
	        BitmapFactory.decodeFile(imageAbsPath, options);  
	        options.inSampleSize = calculateInSampleSize(options, limitSize, limitSize);
	        options.inJustDecodeBounds = false;  

	        Bitmap thumbnailBitmap = BitmapFactory.decodeFile(imageAbsPath, options);  
	        // When the file is missing or not a decodable image, decodeFile returns null, and no
	        // body is written even though the content type was already set.
	        if (thumbnailBitmap != null){
	        	out = response.getOutputStream();
	        	thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Doubles the factor while both scaled sides stay above the requested size, so it stops at the
	 * first power of two where at least one side reaches the target. Trace for 1000x600 with
	 * target 80: 1 gives 1000 and 600, 2 gives 500 and 300, 4 gives 250 and 150, and 8 gives 125
	 * and 75, so 8 is returned. When bounds decoding failed, outWidth and outHeight are -1, and
	 * the result is 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,  
            int reqWidth, int reqHeight) {  
		// 源图片的高度和宽度  
        final int height = options.outHeight;  
        final int width = options.outWidth;  
        int inSampleSize = 1;  
        if (height > reqHeight || width > reqWidth) {    
        	// 计算出实际宽高和目标宽高的比率  
            while (height / inSampleSize > reqHeight && width / inSampleSize > reqWidth ){  
                inSampleSize *= 2;  
            }  
        }  
        return inSampleSize;  
    }  
	
	/**
	 * Regular files are streamed as they are, directories are zipped on the fly, and a path that
	 * does not exist gets an empty response.
	 */
	private void doDownload(HttpServletRequest request, HttpServletResponse response){
		String path = request.getParameter("path");
		File file = new File(path);
		if( file.exists() ){
			if(file.isFile()){
				downloadFile(file, request, response);
			}else{
				downloadDirectory(file, request, response);
			}
		}
	}
	
	private void downloadFile(File file, HttpServletRequest request, HttpServletResponse response){
		if (file != null && file.exists() && file.isFile()){
			response.setContentType("application/x-download; charset=utf-8");
			try {
				String orgDwnName = file.getName();
				String userAgent = request.getHeader("user-agent");
				// Internet Explorer is detected only by the "MSIE" substring in the user agent.
				boolean isInternetExplorer = (userAgent != null && userAgent.indexOf("MSIE") > -1 );
				String downFilename = "";
				try {
					if (isInternetExplorer){
						// For Internet Explorer the name is percent-encoded. For other browsers
						// each UTF-8 byte becomes one char in 0..255, so a header writer that
						// emits one byte per char sends the original UTF-8 bytes; for example, "é"
						// becomes the two chars U+00C3 and U+00A9.
						downFilename = Uri.encode(orgDwnName);
					}else{
						byte[] fileNameBytes = orgDwnName.getBytes("utf-8");
						for(byte b: fileNameBytes){
							// Masking with 0xFF turns the signed byte into 0..255 before the cast;
							// without it, byte 0xC3 would become char U+FFC3.
							downFilename += (char)(b & 0xFF);
						}
					}
				} catch (UnsupportedEncodingException e) {}
				response.addHeader("Content-disposition",  "attachment; filename=\"" + downFilename + "\"");

				FileInputStream in = new FileInputStream(file);
				try {
					ServletOutputStream out = response.getOutputStream();
					byte[] buf = new byte[1024];
					int len = -1;
					while( (len=in.read(buf))>0 ){
						out.write(buf, 0, len);
					}
					out.close();
				} finally {
					// The input stream is closed even when reading or writing throws, and the
					// catch blocks below only log the error.
					in.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void downloadDirectory(File file, HttpServletRequest request, HttpServletResponse response){
		if (file != null && file.exists() && file.isDirectory()){
			response.setContentType("application/x-download; charset=utf-8");
			// The download is offered under the directory's name plus ".zip", and ZipUtils writes
			// the archive directly into the response stream.
			String orgDwnName = file.getName() + ".zip";
			String userAgent = request.getHeader("user-agent");
			boolean isInternetExplorer = (userAgent != null && userAgent.indexOf("MSIE") > -1 );
			String downFilename = "";
			try {
				if (isInternetExplorer){
					downFilename = Uri.encode(orgDwnName);
				}else{
					byte[] fileNameBytes = orgDwnName.getBytes("utf-8");
					for(byte b: fileNameBytes){
						downFilename += (char)(b & 0xFF);
					}
				}
			} catch (UnsupportedEncodingException e) {}
			response.addHeader("Content-disposition",  "attachment; filename=\"" + downFilename + "\"");
			try {
				ZipUtils.compressDirStream(file, response.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void doDel(HttpServletRequest request, HttpServletResponse response){
		// Accepts two request shapes: "abspaths" as a list of full paths, or "path" plus
		// "filenames". An empty abspaths list falls back to the second shape.
		Map<String, Object> postParams = WFMConstants.getPostParams(request);
		@SuppressWarnings("unchecked")
		ArrayList<String> absPaths = (ArrayList<String>) postParams.get("abspaths");
		if (absPaths != null && absPaths.size() > 0){
			for (String path : absPaths){
				delFile(path);
			}
		}else{
			String currPath = (String) postParams.get("path");
			@SuppressWarnings("unchecked")
			ArrayList<String> fileNames = (ArrayList<String>) postParams.get("filenames");
			
			// A separator is appended when missing, so "/sdcard/a" with "b.txt" gives
			// "/sdcard/a/b.txt".
			if (!currPath.endsWith(String.valueOf(File.separatorChar))){
				currPath += File.separatorChar;
			}
			for (String filename : fileNames){
				String absPath = currPath + filename;
				delFile(absPath);
			}
		}
	}
	
	/**
	 * Paths that do not exist are skipped, and directories are removed through
	 * CommonUtil.deleteDirectory. Delete results are not reported to the client.
	 */
	private void delFile(String absPath){
		File file = new File(absPath);
		if (file.exists()){
			if (file.isFile()){
				file.delete();
			}else if (file.isDirectory()){
				CommonUtil.deleteDirectory(file);
			}
		}
	}
	
	/**
	 * Both names are resolved inside "path". The rename is attempted only when the old entry
	 * exists, and only a successful rename triggers a media scan followed by a 500 ms pause before
	 * returning.
	 */
	private void doRename(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> postParams = WFMConstants.getPostParams(request);
		String currPath = (String) postParams.get("path");
		
		if (!currPath.endsWith(String.valueOf(File.separatorChar))){
			currPath += File.separatorChar;
		}
		
		String oldName = (String) postParams.get("oldName");
		String newName = (String) postParams.get("newName");
		
		File oldFile = new File(currPath + oldName);
		File newFile = new File(currPath + newName);
		if (oldFile.exists()){
			boolean isOK = oldFile.renameTo(newFile);
			if (isOK){
				this.startMediaScanner(newFile);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same test as doCheckExisting but reads its arguments from the post map and answers "true" or
	 * "false".
	 */
	private void doCheckFileExists(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> postParams = WFMConstants.getPostParams(request);
		String currPath = (String) postParams.get("path");
		String filename = (String) postParams.get("filename");
		File file = new File(currPath, filename);
		try {
			ServletOutputStream out = response.getOutputStream();
			if (file.exists()){
				out.write("true".getBytes("UTF-8"));
			}else{
				out.write("false".getBytes("UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI so the media scanner indexes that
	 * path.
	 */
	private void startMediaScanner(File filepath){
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(filepath));
        mContext.sendBroadcast(intent); 
	}
	
	/**
	 * Copies either srcPath plus "filenames" or a list of "absFilePaths" into destPath, keeping
	 * each file's name. Each destination is scanned after its copy call.
	 */
	private void doCopy(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> postParams = WFMConstants.getPostParams(request);
		String destPath = (String) postParams.get("destPath");
		if (!destPath.endsWith(String.valueOf(File.separatorChar))){
			destPath += File.separatorChar;
		}
		String srcPath = (String) postParams.get("srcPath");
		
		if(!TextUtils.isEmpty(srcPath)){
			if (!srcPath.endsWith(String.valueOf(File.separatorChar))){
				srcPath += File.separatorChar;
			}

			@SuppressWarnings("unchecked")
			ArrayList<String> fileNames = (ArrayList<String>) postParams.get("filenames");
			for (String filename : fileNames){
				String absSrcFilePath = srcPath + filename;
				String absDestFilePath = destPath + filename;
				CommonUtil.copyFile(absSrcFilePath, absDestFilePath);
				this.startMediaScanner(new File(absDestFilePath));
			}
		}else{
			@SuppressWarnings("unchecked")
			ArrayList<String> fileAbsPaths = (ArrayList<String>) postParams.get("absFilePaths");
			for (String fileSrcPath : fileAbsPaths){
				// Takes the text after the last separator, so "/sdcard/DCIM/a.jpg" gives "a.jpg".
				String filename = fileSrcPath.substring(fileSrcPath.lastIndexOf(File.separatorChar) + 1);
				String absDestFilePath = destPath + filename;
				CommonUtil.copyFile(fileSrcPath, absDestFilePath);
				this.startMediaScanner(new File(absDestFilePath));
			}
		}
	}
	
	/**
	 * Takes the same two request shapes as doCopy, but renames instead of copying. Entries whose
	 * source and destination paths are equal, or whose source does not exist, are skipped.
	 */
	private void doMove(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> postParams = WFMConstants.getPostParams(request);
		String destPath = (String) postParams.get("destPath");
		if (!destPath.endsWith(String.valueOf(File.separatorChar))){
			destPath += File.separatorChar;
		}
		String srcPath = (String) postParams.get("srcPath");
		
		if (!TextUtils.isEmpty(srcPath)){
			if (!srcPath.endsWith(String.valueOf(File.separatorChar))){
				srcPath += File.separatorChar;
			}

			@SuppressWarnings("unchecked")
			ArrayList<String> fileNames = (ArrayList<String>) postParams.get("filenames");
			for (String filename : fileNames){
				File srcFile = new File(srcPath + filename);
				File destFile = new File(destPath + filename);
				if (!srcFile.equals(destFile)){
					if (srcFile.exists()){
						// 先移到目标文件夹下的临时名，移动成功后才删除已有的同名文件，移动失败(如跨存储卡)时它不会丢失
						File movingFile = new File(destPath + "." + filename + ".moving");
						boolean isOK = srcFile.renameTo(movingFile);
						if (isOK && destFile.exists()){
							if (destFile.isFile()){
								destFile.delete();
							}else if (destFile.isDirectory()){
								CommonUtil.deleteDirectory(destFile);
							}
						}
						// The final rename runs only if the first one succeeded. If this rename
						// fails, the content stays under the temporary name, and no scan is sent.
						isOK = isOK && movingFile.renameTo(destFile);
						if (isOK){
							this.startMediaScanner(destFile);
						}
					}
				}
			}
		}else{
			@SuppressWarnings("unchecked")
			ArrayList<String> fileAbsPaths = (ArrayList<String>) postParams.get("absFilePaths");
			for (String fileSrcPath : fileAbsPaths){
				File srcFile = new File(fileSrcPath);
				// The name is cut after the last separator the same way as in doCopy, and the
				// steps below repeat the temporary-name move from the first branch.
				String filename = fileSrcPath.substring(fileSrcPath.lastIndexOf(File.separatorChar) + 1);
				File destFile = new File(destPath + filename);
				if (!srcFile.equals(destFile)){
					if (srcFile.exists()){
						// 先移到目标文件夹下的临时名，移动成功后才删除已有的同名文件，移动失败(如跨存储卡)时它不会丢失
						File movingFile = new File(destPath + "." + filename + ".moving");
						boolean isOK = srcFile.renameTo(movingFile);
						if (isOK && destFile.exists()){
							if (destFile.isFile()){
								destFile.delete();
							}else if (destFile.isDirectory()){
								CommonUtil.deleteDirectory(destFile);
							}
						}
						isOK = isOK && movingFile.renameTo(destFile);
						if (isOK){
							this.startMediaScanner(destFile);
						}
					}
				}
			}
		}
	}
}

/*
 * Serves the file browser's list requests over HTTP: after an optional cookie check and a storage
 * check, a request either lists one folder, lists every file of a media category found through
 * MediaStore, or searches under a folder. Each branch turns File objects into MyFileItem rows,
 * orders them with sortRows, which sets the one sort key all MyFileItem objects share, and writes
 * a single JSON object built by constructJSONData. Folder listings also carry the battery level,
 * storage sizes and the storage list gathered in a DeviceParams. Category and search results carry
 * each file's absolute path instead.
 */
package com.cysavel.zsp.WiFiDataCable.JettyService;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cysavel.zsp.WiFiDataCable.util.BatteryMonitor;
import com.cysavel.zsp.WiFiDataCable.util.CommonUtil;
import com.cysavel.zsp.WiFiDataCable.util.CookieUtil;
import com.cysavel.zsp.WiFiDataCable.util.PinyinComparator;
import com.cysavel.zsp.WiFiDataCable.util.StorageUtils;
import com.cysavel.zsp.WiFiDataCable.util.WFMConstants;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JettyService builds this servlet with its own Context and maps it to the same path, so mContext
 * is set before init runs.
 */
@WebServlet("/getFileList.do")
public class GetFileListServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private BatteryMonitor   mBattMonitor;
    private Context mContext;

    public GetFileListServlet(Context ctx) {
        super();
        mContext = ctx;
    }

    /**
     * @see javax.servlet.ServletConfig
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // doGetDeviceParams reads the battery level from this monitor, so folder listings depend
        // on init having run first.
        mBattMonitor = BatteryMonitor.getInstance(mContext);
    }

    /**
     * @see HttpServlet#destroy()
     */
    public void destroy() {
        // Releases the monitor that init obtained.
        mBattMonitor.destory();
        super.destroy();
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET requests take exactly the POST path.
        doPost(request, response);
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean isOK = true;
        // The cookie is checked only when a password is set; with no password every request counts
        // as validated.
        if(WFMConstants.hasPassword(mContext)) {
            isOK = CookieUtil.readCookieAndValidate(request, response, mContext);
        }
        // 判断当前 SDcard 的可用 或在位状态
        // return error code :=600
        if(!StorageUtils.isSdCardMounted()) {
            // The storage check comes before the validation result is used, so an unmounted card
            // yields status 600 with no body even for a client that failed validation.
            response.setStatus(600); // create a user-defined response status 600,or what you want.
        }
        else {
            if(isOK) {    //已经通过验证
                String meth = request.getParameter("method");
                // Only method=search goes to doSearch; any other or missing value lists files.
                if("search".equals(meth)) {
                    doSearch(request, response);
                }
                else {
                    doGetFiles(request, response);
                }
            }
            else { //未通过验证，跳转到 password.html 页面
                // The browser is sent to the login page instead of receiving JSON.
                response.sendRedirect("password.html");
            }
        }
    }

    private void doGetFiles(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> postParams = WFMConstants.getPostParams(request);
        String sortName = (String) postParams.get("sortname");
        String sortOrder = (String) postParams.get("sortorder");
        String type = (String) postParams.get("type");

        JSONObject retData;
        // A non-empty type selects a category listing and the path parameter is ignored; otherwise
        // path names the folder to list.
        if(!TextUtils.isEmpty(type)) {
            // Get file info by given type(category)
            retData = getFileListDataByType(type, sortName, sortOrder);
        }
        else {
            // Get file info by given folder path
            String pathStr = (String) postParams.get("path");
            retData = getFileListDataByPath(pathStr, sortName, sortOrder);
        }
        // A null result (no storage device, a path that is not an existing folder, or a category
        // with no files) leaves the response without a body.
        if(retData != null) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");

            PrintWriter out = null;
            try {
                out = response.getWriter();
                out.println(retData);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(out!=null)
                    out.close();
            }
        }
    }

    /**
     * Lists one folder and attaches device information; returns null when no storage is found or
     * the path is not an existing directory.
     */
    private JSONObject getFileListDataByPath(String path, String sortName, String sortOrder) {
        DeviceParams dparams = doGetDeviceParams();
        if(dparams.mStorages == null || dparams.mStorages.size() == 0) {
            // Error: cannot find external storage devices
            return null;
        }
        // A missing or empty path means the root of the first storage in the list.
        if(path == null || path.length() == 0) {
            // Use the root folder of the first available storage device
            path = dparams.mStorages.get(0).path;
            dparams.mCurrentStorageIdx = 0;
        }
        else {
            // Check which storage device the path belongs to
            dparams.setCurrentStorage(path);
        }
        // setCurrentStorage leaves the index at -1 when no storage root prefixes the path, for
        // example /data/x against a single storage root /storage/emulated/0; the listing then
        // falls back to that first root, which also keeps the index lookup in constructJSONData in
        // range.
        if(dparams.mCurrentStorageIdx < 0) {
            // The path lies under no storage device: use the root folder of the first one
            path = dparams.mStorages.get(0).path;
            dparams.mCurrentStorageIdx = 0;
        }

        JSONObject object = null;
        File curFile = new File(path);

        if (curFile.exists() && curFile.isDirectory()) {
            // Rows of one folder need no absolute path; listFiles gives null for an unreadable
            // folder, which constructFileItems treats as empty.
            MyFileItem[] datas = constructFileItems(curFile.listFiles(), false);
            sortRows(datas, sortName, sortOrder);
            object = constructJSONData(path, dparams, datas);
        }
        return object;
    }

    /**
     * Collects files of one category from the external MediaStore tables; an unknown type matches
     * no branch, leaves the list empty and so returns null.
     */
    private JSONObject getFileListDataByType(String type, String sortName, String sortOrder) {
        ArrayList<File> resultFiles = new ArrayList<File>();
        ContentResolver contentResolver = mContext.getContentResolver();
        String sort = null;
        // Anything other than asc, including null, is treated as desc, so the ORDER BY clause
        // below only ever gets one of these two words.
        sortOrder = "asc".equals(sortOrder) ? "asc" : "desc";

        // sort stays null when sortName is neither size nor date, leaving the order to the
        // provider; sortRows re-sorts afterwards, and because Arrays.sort on objects is stable,
        // rows that compare equal keep the query's order.
        if(type.equals("pic")) {
            if(sortName.equals("size")) {
                sort = MediaStore.Images.Media.SIZE + " " + sortOrder;
            }
            else if(sortName.equals("date")) {
                sort = MediaStore.Images.Media.DATE_MODIFIED + " " + sortOrder;
            }
            Uri extImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = contentResolver.query(extImageUri, null, null, null, sort);

            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                File f = new File(path);
                // Rows whose stored path no longer names an existing file are left out.
                if (f.exists()) {
                    resultFiles.add(f);
                }
            }
            cursor.close();
        }
        else if(type.equals("video")) {
            String[] columns = new String[] { MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.DATA };
            // The Files table holds every kind of file; the selection keeps the listed video MIME
            // types plus rows with no MIME type, and isVideoFile below then checks the extension,
            // so a row with no MIME type that is not a video is still dropped.
            String selection = buildVideoSelection();
            if(sortName.equals("size")) {
                sort = MediaStore.Images.Media.SIZE + " " + sortOrder;
            }
            else if(sortName.equals("date")) {
                sort = MediaStore.Images.Media.DATE_MODIFIED + " " + sortOrder;
            }
            Uri uri = MediaStore.Files.getContentUri("external");

            Cursor cursor = contentResolver.query(uri, columns, selection, null, sort);
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                File f = new File(path);
                if (f.exists() && isVideoFile(path)) {
                    resultFiles.add(f);
                }
            }
            cursor.close();
        }
        else if(type.equals("music")) {
            if(sortName.equals("size")) {
                sort = MediaStore.Audio.Media.SIZE + " " + sortOrder;
            }
            else if(sortName.equals("date")) {
                sort = MediaStore.Audio.Media.DATE_MODIFIED + " " + sortOrder;
            }
            Uri extAudioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = contentResolver.query(extAudioUri, null, null, null, sort);

            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                File f = new File(path);
                if (f.exists()) {
                    resultFiles.add(f);
                }
            }
            cursor.close();
        } else if(type.equals("document")) {
            String[] columns = new String[] { MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.DATA };
            // Same pattern as the video branch: a MIME selection that also admits rows with no
            // MIME type, narrowed afterwards by isDocFile.
            String selection = buildDocSelection();
            if(sortName.equals("size")) {
                sort = MediaStore.Images.Media.SIZE + " " + sortOrder;
            }
            else if(sortName.equals("date")) {
                sort = MediaStore.Images.Media.DATE_MODIFIED + " " + sortOrder;
            }
            Uri uri = MediaStore.Files.getContentUri("external");

            Cursor cursor = contentResolver.query(uri, columns, selection, null, sort);
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                File f = new File(path);
                if (f.exists() && isDocFile(path)) {
                    resultFiles.add(f);
                }
            }
            cursor.close();
        }

        JSONObject object = null;
        // With no matching files the method returns null and no JSON is written.
        if (resultFiles.size() > 0) {
            // Category results come from many folders, so each row carries its absolute path.
            MyFileItem[] datas = constructFileItems(resultFiles.toArray(new File[resultFiles.size()]), true);
            sortRows(datas, sortName, sortOrder);
            object = constructJSONData(null, null, datas);
        }
        return object;
    }
    /**
     * Takes the text from the last dot to the end, lower-cased: /DCIM/clip.MP4 gives .mp4 and
     * matches. A path with no dot or ending in a dot is not a video.
     */
    private boolean isVideoFile(String filepath) {
        boolean isVideo = false;
        int idx = filepath.lastIndexOf(".");
        if(idx >=0 && idx != filepath.length() -1) {
            String ext = filepath.substring(idx).toLowerCase();
            String[] videoExts = new String[]{".mp4",".avi",".mkv",".asf",".wmv",".rm",".rmvb",".mov",".3gp",".m4v", ".flv",".f4v"};
            isVideo = Arrays.asList(videoExts).contains(ext);
        }
        return isVideo;
    }
    /**
     * Same extension test as isVideoFile with office and text extensions: report.PDF gives .pdf
     * and matches.
     */
    private boolean isDocFile(String filepath) {
        boolean isDoc = false;
        int idx = filepath.lastIndexOf(".");
        if(idx >=0 && idx != filepath.length() -1) {
            String ext = filepath.substring(idx).toLowerCase();
            String[] docExts = new String[]{".txt",".pdf"
                    ,".ppt",".pptx",".pptm",".ppsx",".potx",".potm",".ppam"
                    ,".doc",".docx",".docm",".dotx",".dotm"
                    ,".xls",".xlsx",".xlsm",".xltx",".xltm",".xlsb",".xlam"
            };
            isDoc = Arrays.asList(docExts).contains(ext);
        }
        return isDoc;
    }
    /**
     * Builds a WHERE clause of OR-joined equality tests on the MIME column. With two types a and b
     * it reads (mime_type=='a') OR (mime_type=='b') OR (mime_type IS NULL ), in HashSet iteration
     * order, which does not matter for OR.
     */
    private String buildVideoSelection() {
        HashSet<String> sVideoMimeTypesSet = new HashSet<String>() {
            {
                add("video/x-flv");//flv格式
                add("video/mp4");
                add("video/3gpp");
                add("video/quicktime");
                add("video/avi");
                add("video/x-msvideo");//avi格式
                add("video/msvideo");//avi格式
                add("video/x-ms-wmv");
                add("video/x-dv");
                add("video/dl");//dl格式
                add("video/x-dl");//dl格式
                add("video/fli");//fli格式
                add("video/x-fli");//fli格式
                add("application/vnd.rn-realmedia");
                add("application/vnd.rn-realmedia-vbr");
            }
        };
        //从结果集中 筛选出指定的视频类型
        StringBuilder selection = new StringBuilder();
        Iterator<String> iter = sVideoMimeTypesSet.iterator();
        while (iter.hasNext()) {
            selection.append(
                    "("+MediaStore.Files.FileColumns.MIME_TYPE
                            + "=='"
                            + iter.next() + "') OR ");
        }
        selection.append("("+MediaStore.Files.FileColumns.MIME_TYPE+" IS NULL )");
        // The last closing parenthesis ends the IS NULL clause, so the whole built string is
        // returned.
        return selection.substring(0, selection.lastIndexOf(")")+1);
    }
    /**
     * Same construction as buildVideoSelection, with four document MIME types plus the IS NULL
     * clause.
     */
    private String buildDocSelection() {
        HashSet<String> sDocMimeTypesSet = new HashSet<String>() {
            {
                add("text/plain");
                add("application/pdf");
                add("application/msword");
                add("application/vnd.ms-excel");
            }
        };
        //从结果集中 筛选出指定的文档类型
        StringBuilder selection = new StringBuilder();
        Iterator<String> iter = sDocMimeTypesSet.iterator();
        while (iter.hasNext()) {
            selection.append(
                    "("+MediaStore.Files.FileColumns.MIME_TYPE
                            + "=='"
                            + iter.next() + "') OR ");
        }
        selection.append("("+MediaStore.Files.FileColumns.MIME_TYPE+" IS NULL )");
        return selection.substring(0, selection.lastIndexOf(")")+1);
    }

    /**
     * Unlike doGetFiles this always writes a body, with totalRec 0 when nothing matches, and it
     * sorts by name ascending whatever the request asked for.
     */
    private void doSearch(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> postParams = WFMConstants.getPostParams(request);
        String currPath = (String) postParams.get("path");
        if (!currPath.endsWith(String.valueOf(File.separatorChar))) {
            currPath += File.separatorChar;
        }
        String strToSearch = (String) postParams.get("findstr");
        File location = new File(currPath);

        // Results may come from many folders below location, hence the absolute paths requested
        // next.
        List<File> resultFiles = CommonUtil.searchFile(location, strToSearch);
        MyFileItem[] datas = constructFileItems(resultFiles.toArray(new File[resultFiles.size()]), true);
        sortRows(datas, "name", "asc");
        JSONObject retData =  constructJSONData(null, null, datas);


        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        PrintWriter out = null;
        try {
            out = response.getWriter();
            out.println(retData);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(out!=null)
                out.close();
        }
    }

    /**
     * Turns files into rows, skipping the service's own web folder; hasAbsPath adds each file's
     * absolute path for results that span folders.
     */
    private MyFileItem[] constructFileItems(File[] files, boolean hasAbsPath) {
        // getTempDir is null when the folder could not be created, and then no file equals it and
        // nothing is skipped.
        File myDirectory = JettyService.getTempDir();
        // listFiles gives null for a folder that cannot be read: it is listed as empty
        int fileCount = files == null ? 0 : files.length;
        ArrayList<MyFileItem> datas = new ArrayList<MyFileItem>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        for (int i = 0; i < fileCount; i++) {
            File afile = files[i];
            // Don't show my assets directory
            if(afile.equals(myDirectory)) {
                continue;
            }
            MyFileItem item = new MyFileItem();
            String s = afile.isDirectory() ? "Dir" : "File";
            // The id joins the kind and the bare name, so a folder named Music gives Dir_Music; it
            // holds no path.
            item.m_rowid = s + "_" + afile.getName();
            item.m_type = s;
            item.m_name = afile.getName();
            item.m_length = afile.length();
            // The fixed-width yyyy-MM-dd HH:mm:ss form makes plain string comparison in compareTo
            // follow time order.
            item.m_lastModifiedDate = sdf.format(new Date(afile.lastModified()));
            if(hasAbsPath) {
                item.m_absPath = afile.getAbsolutePath();
            }
            datas.add(item);
        }
        return  datas.toArray(new MyFileItem[datas.size()]);
    }

    /**
     * The storage index is left at -1 here; getFileListDataByPath picks it.
     */
    private DeviceParams doGetDeviceParams() {
        DeviceParams dparams = new DeviceParams();
        dparams.mStorages = StorageUtils.getStorageList();
        dparams.mBattery = mBattMonitor.getmBatteryLevel();
        return dparams;
    }

    /**
     * Folders have type Dir, which sorts before File, so an ascending sort lists folders first;
     * reverseOrder flips the whole comparison, so descending lists files first. Any sortOrder
     * other than asc sorts descending.
     */
    private void sortRows(MyFileItem[] rows, String sortName, String sortOrder) {
        if (rows == null || rows.length == 0) return;
        // The sort key is shared by all requests, so one sort at a time
        synchronized (MyFileItem.class) {
            MyFileItem.setSortType(sortName);
            if(sortOrder.equals("asc")) {
                Arrays.sort(rows);
            }else{
                // 逆向
                Arrays.sort(rows, Collections.reverseOrder());
            }
        }
    }

    /**
     * Builds the response object; device fields appear only when dparams is given and currentPath
     * only when path is. A JSONException is printed and the object built so far is returned.
     */
    private JSONObject constructJSONData(String path, DeviceParams dparams, MyFileItem[] items) {
        JSONObject jsonObj = new JSONObject();
        try {
            if (dparams != null) {
                jsonObj.put("battery", dparams.mBattery);
                // getFileListDataByPath guarantees the index is at least 0 before this point.
                StorageUtils.StorageInfo currSI = dparams.mStorages.get(dparams.mCurrentStorageIdx);
                jsonObj.put("totalSpace", currSI.mTotalSpace);
                jsonObj.put("freeSpace", currSI.mFreeSpace);
                jsonObj.put("currentStorageIdx", dparams.mCurrentStorageIdx);
                JSONArray storageObjs = new JSONArray();
                for (int i = 0; i < dparams.mStorages.size(); i++) {
                    StorageUtils.StorageInfo info = dparams.mStorages.get(i);
                    JSONObject oneStorage = new JSONObject();
                    oneStorage.put("displayName", info.getDisplayName());
                    oneStorage.put("path", info.path);
                    storageObjs.put(oneStorage);
                }
                jsonObj.put("storages", storageObjs);
            }
            if(path != null) {
                jsonObj.put("currentPath", path);
            }
            jsonObj.put("totalRec", items.length);
            JSONArray itemObjs = new JSONArray();
            for (int i=0; i< items.length; i++) {
                JSONObject cell = new JSONObject();
                MyFileItem aRow = items[i];
                cell.put("id", aRow.m_rowid);
                cell.put("type", aRow.m_type);
                cell.put("name", aRow.m_name);
                cell.put("length", aRow.m_length);
                cell.put("lastModifiedDate", aRow.m_lastModifiedDate);
                // absPath appears only on rows from category or search results.
                if(!TextUtils.isEmpty(aRow.m_absPath)) {
                    cell.put("absPath", aRow.m_absPath);
                }
                itemObjs.put(cell);
            }
            jsonObj.put("fileItems", itemObjs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * One row of a listing. Rows order first by type, then by the shared sort key, so folders and
     * files never interleave.
     */
    static class MyFileItem implements Comparable<MyFileItem>{
        String m_rowid;
        String m_type;
        String m_name;
        long m_length;
        String m_lastModifiedDate;
        String m_absPath;

        /**
         * date and size are the only keys with their own rule; any other value, including null,
         * compares by name.
         */
        private static String m_sort = "name";
        public int compareTo(MyFileItem o) {
            int ret;
            if(this.m_type.compareTo(o.m_type) == 0) {
                if(m_sort.equals("date")) {
                    // Compares formatted date strings, which follow time order because of their
                    // fixed-width form.
                    ret = this.m_lastModifiedDate.compareTo(o.m_lastModifiedDate);
                }
                else if(m_sort.equals("size")) {
                    // Compares byte lengths as numbers; for folders this is whatever File.length
                    // reports.
                    ret = Long.valueOf(this.m_length).compareTo(Long.valueOf(o.m_length));
                }
                else {
                    // Sort by file names
                    ret = new PinyinComparator().compare(this.m_name, o.m_name);
                }
            }
            else {
                ret = this.m_type.compareTo(o.m_type);
            }
            return ret;
        }
        public static void setSortType(String sortType) {
            m_sort = sortType;
        }
    }

    /**
     * Device state for a folder listing: battery level, storage list and which storage the listed
     * path belongs to.
     */
    static class DeviceParams {
        int mBattery;
        /**
         * -1 means no storage has been chosen yet.
         */
        int mCurrentStorageIdx = -1;
        ArrayList<StorageUtils.StorageInfo> mStorages;
        public DeviceParams() {
        }
        /**
         * The first storage, in list order, whose path is a prefix of path wins; when none matches
         * or path is null the index stays unchanged.
         */
        public void setCurrentStorage(String path) {
            if(mStorages != null && mStorages.size() != 0) {
                int size = mStorages.size();
                for(int i=0; i<size; i++) {
                    StorageUtils.StorageInfo info = mStorages.get(i);
                    if(path != null && path.startsWith(info.path)) {
                        mCurrentStorageIdx = i;
                        break;
                    }
                }
            }
        }
    }
}

/*
 * Lists storage volumes with their total and usable space. getStorageList first adds the primary
 * external storage if it is mounted read-write or read-only. It then scans /proc/mounts for vold
 * or fuse mounts outside excluded paths, skipping mount points already recorded. Removable volumes
 * are numbered upward from 1, and getDisplayName uses that number, as in "SD card 2". A
 * non-removable primary volume keeps -1.
 */
package com.cysavel.zsp.WiFiDataCable.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageUtils {
	private static final String TAG = "StorageUtils";

	public static class StorageInfo {
		public final String path;
		public final boolean readonly;
		public final boolean removable;
		/**
		 * -1 for a non-removable primary volume; removable ones get 1, 2, 3 in discovery order.
		 */
		public final int number;
		public long mTotalSpace;
		public long mFreeSpace;

		StorageInfo(String path, boolean readonly, boolean removable, int number,long totalSpace,long freeSpace) {
			this.path = path;
			this.readonly = readonly;
			this.removable = removable;
			this.number = number;
			mTotalSpace = totalSpace;
			mFreeSpace = freeSpace;
		}

		/**
		 * For example, removable number 2 mounted read-only gives "SD card 2 (Read only)", and
		 * number 1 gives just "SD card".
		 */
		public String getDisplayName() {
			StringBuilder res = new StringBuilder();
			if (!removable) {
				res.append("Internal card");
			} else if (number > 1) {
				res.append("SD card " + number);
			} else {
				res.append("SD card");
			}
			if (readonly) {
				res.append(" (Read only)");
			}
			return res.toString();
		}
	}
	
	public static ArrayList<StorageInfo> getStorageList() {
		ArrayList<StorageInfo> list = new ArrayList<StorageInfo>();
		// Mount points already handled, so the primary storage is not listed a second time from
		// /proc/mounts.
		HashSet<String> paths = new HashSet<String>();
		String defaultPath = Environment.getExternalStorageDirectory().getPath();
		boolean defaultPathRemovable = Environment.isExternalStorageRemovable();

		String defaultPathState = Environment.getExternalStorageState();
		boolean defaultPathAvailable = defaultPathState.equals(Environment.MEDIA_MOUNTED)
				|| defaultPathState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean defaultPathReadonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

		// Next number to assign to a removable volume.
		int cardNumber = 1;

		if (defaultPathAvailable) {
			paths.add(defaultPath);
			int number = -1;
			File file = new File(defaultPath);
			if(file.exists()){
				long totalSpace = file.getTotalSpace();
				long freeSpace  = file.getUsableSpace();
				if (defaultPathRemovable) {
					number = cardNumber++;
				}
				// The list is still empty here, so index 0 simply makes the primary volume the
				// first entry.
				list.add(0, new StorageInfo(defaultPath, defaultPathReadonly, defaultPathRemovable, number,totalSpace,freeSpace));
			}
		}

		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			Log.d(TAG, "/proc/mounts");
			while ((line = bufReader.readLine()) != null) {
				Log.d(TAG, line);
				// A coarse text filter. Each /proc/mounts line is split into device, mount point,
				// filesystem type and options.
				if (line.contains("vfat") || line.contains("fuse") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					String unused = tokens.nextToken(); //device
					String mountPoint = tokens.nextToken(); //mount point
					// Duplicates are skipped before the remaining fields are read.
					if (paths.contains(mountPoint)) {
						continue;
					}
					unused = tokens.nextToken(); //file system
					List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
					// Read-only when "ro" appears among the comma-separated mount options.
					boolean readonly = flags.contains("ro");

					if ((line.contains("/dev/block/vold") || line.contains("/dev/fuse"))
							&& !line.contains("/mnt/secure")
							&& !line.contains("/mnt/asec")
							&& !line.contains("/mnt/obb")
							&& !line.contains("/dev/mapper")
							&& !line.contains("tmpfs")
							&& !line.contains("/storage/emulated/legacy")) {
						// The point is recorded before the existence check, so a missing mount
						// point is not retried if it appears again later in the file.
						paths.add(mountPoint);
						File file = new File(mountPoint);
						if(!file.exists()){
							continue;
						}
						
						long totalSpace = file.getTotalSpace();
						long freeSpace  = file.getUsableSpace();
						// Every volume taken from /proc/mounts is treated as removable and
						// numbered.
						list.add(new StorageInfo(mountPoint, readonly, true, cardNumber++,totalSpace,freeSpace));
					}
				}
			}
		} catch (FileNotFoundException ex) {
			// A read error ends the scan, and the entries gathered so far are still returned.
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					// Nothing
				}
			}
		}
		return list;
	}

	/**
	 * sdcard是否挂载
	 */
	public static boolean isSdCardMounted()
	{
		boolean isMounted = false;
		String state = android.os.Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts here, so read-only media report false, unlike getStorageList,
		// which also accepts read-only.
		if(android.os.Environment.MEDIA_MOUNTED.equals(state))
		{
			isMounted = true;
		}
		return isMounted;
	}
}

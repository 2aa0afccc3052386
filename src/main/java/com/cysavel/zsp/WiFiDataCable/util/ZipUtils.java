package com.cysavel.zsp.WiFiDataCable.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtils {
	
	public static final String EXT = ".zip";
	
	/**
	 * Runs compress on a fixed local folder and ignores the returned path.
	 */
	public static void main(String[] args) throws Exception {
		File f = new File("D:/upload");
		compress(f);
	}
	
	/**
	 * 打包
	 * @param file 要打包的文件或目录
	 * @return 打包后的文件路径
	 */
	public static String compress(File file) {
		// Stays null when the file does not exist or is neither a regular file nor a directory.
		String result = null;
		if (file.exists()) {
			if (file.isFile()) {
				result = compressFile(file);
			} else if (file.isDirectory()) {
				result = compressDir(file);
			}
		}
		return result;
	}

	/**
	 * 压缩文件夹
	 * @param file 要压缩的文件夹
	 * @return 压缩文件的路径,失败情况下返回null
	 */
	private static String compressDir(File file) {
		String ret = null;
		ZipOutputStream zos = null;
		try {
			String outFileName = file.getAbsolutePath() + EXT;//默认生成的文件名称
			// Picks a free name: for /sdcard/photos it tries /sdcard/photos.zip, then names such
			// as /sdcard/photos0.4172.zip until one does not exist.
			while(new File(outFileName).exists()){
				outFileName = file.getAbsolutePath() + Math.random() + EXT;
			}
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFileName), 1024));
			// 解决中文文件夹乱码
			zos.setEncoding("UTF-8");
			// Entries are prefixed with the folder's own name, so unzipping photos.zip recreates a
			// photos/ folder.
			String path = file.getName() + "/";
			recursiveHandleDir(file, path, zos);
			zos.close();
			// ret is set only after a successful close, which lets the finally block recognise
			// failure and close the stream only then.
			ret = outFileName;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 失败时也关闭压缩流，释放文件
			if (ret == null && zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * 递归处理文件夹
	 * @param file 当前文件夹
	 * @param relativePath 当前文件夹在压缩文件中的相对路径
	 * @param zos 压缩流
	 */
	private static void recursiveHandleDir(File file, String relativePath, ZipOutputStream zos) {
		File[] children = file.listFiles();
		// listFiles returns null for an unreadable directory, which is left out.
		if (children == null) {
			return;
		}
		// A folder with no children gets its own directory entry so it still appears when
		// unzipped; a non-empty folder gets none, as its files' paths imply it.
		if (children.length == 0) {
			try {
				// relativePath already ends in '/', as a directory entry's name must.
				zos.putNextEntry(new ZipEntry(relativePath));
				zos.closeEntry();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// One buffer per folder level is reused for every file at that level.
			byte buf[] = new byte[10240];
			int len;
			for (File child : children) {
				if (child.isFile()) {
					FileInputStream fis = null;
					try {
						zos.putNextEntry(new ZipEntry(relativePath + child.getName()));
						fis = new FileInputStream(child);
						while ((len = fis.read(buf)) > 0) {
							zos.write(buf, 0, len);
						}
						zos.closeEntry();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else if (child.isDirectory()) {
					String childpath = relativePath + child.getName() + "/";
					recursiveHandleDir(child, childpath, zos);
				}
			}
		}
	}

	/**
	 * 压缩单个文件
	 * @param file 要压缩的文件
	 * @return 压缩后的文件路径
	 */
	private static String compressFile(File file) {
		String ret = null;
		ZipOutputStream zos = null;
		DataInputStream dis = null;
		try {
			// 压缩文件名= 源文件名.zip
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath() + EXT)
					,1024));
			// 解决中文文件夹乱码
			zos.setEncoding("UTF-8"); 
			// 压缩条目不是具体独立的文件，而是压缩包文件列表中的列表项，称为条目，就像索引一样
			String filename = file.getName();
			// The entry name is the bare file name, so the archive holds one file at its root.
			zos.putNextEntry(new ZipEntry(filename));// 为压缩文件条目指定名称，可以是一个带有多级目录的路径，压缩工具会使用创建文件夹的方式表示多级目录
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			int c;
			// read() returns one byte as 0 to 255, or -1 at end, so a 0xFF byte is not mistaken
			// for the end.
			while ((c = dis.read()) != -1) {
				// 返回-1表示读到文件尾
				zos.write(c);
			}
			dis.close();
			zos.closeEntry();// 关闭当前条目
			zos.close();// 关闭输出流
			ret = file.getAbsolutePath() + EXT;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 失败时也关闭两个流，释放文件
			try {
				// The success path has already closed both streams, so they are closed here only
				// when ret is still null.
				if (dis != null && ret == null) {
					dis.close();
				}
				if (zos != null && ret == null) {
					zos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * 压缩文件夹，输出到out流中。
	 * @param file 源文件夹
	 * @param out 输出流
	 */
	public static void compressDirStream(File file, ServletOutputStream out) {
		// A null or missing folder writes nothing to out.
		if (file!= null && file.exists()) {
			ZipOutputStream zos = new ZipOutputStream(out);
			zos.setEncoding("UTF-8");
			String path = file.getName() + "/";
			recursiveHandleDir(file, path, zos);
			try {
				// Closing zos writes the archive's closing records, so the client receives a
				// complete zip only after every entry is written.
				zos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

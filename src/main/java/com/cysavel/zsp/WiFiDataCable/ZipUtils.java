/*
 * Zips one file or a whole directory tree into an archive next to it and returns the archive's
 * absolute path, or null on failure. compress picks the single-file or the directory path.
 * compressDir chooses an unused archive name and hands one shared ZipOutputStream to
 * recursiveHandleDir. recursiveHandleDir walks the tree depth-first and adds each file under a
 * path relative to the zipped folder's parent. A file that cannot be read is skipped after its
 * error is printed, and the walk goes on with the next child.
 */
package com.cysavel.zsp.WiFiDataCable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtils {
    public static final String EXT = ".zip";

    public static void main(String[] args) throws Exception {
        File f = new File("D:/upload");
        compress(f); 
    }

    /**
     * 压缩文件或文件夹，失败时返回 null
     * @param file
     * @return
     */
    public static String compress(File file) {
        String ret = null;
        if (!file.exists()) {
            return ret;
        }

        // A path that exists but is neither a file nor a directory leaves ret null.
        if (file.isFile()) {
            ret = compressFile(file);
        } else if (file.isDirectory()) {
            ret = compressDir(file);
        }

        return ret;
    }

    /**
     * 压缩文件夹
     * @param file
     * @return
     */
    private static String compressDir(File file) {
        String ret = null;
        ZipOutputStream zos = null;
        try {
        	String tmp = file.getAbsolutePath()+EXT;
			File fTmp = new File(tmp);
			// Tries "<dir>.zip" first and appends a random number while that name is taken, for
			// example "<dir>0.42….zip". An existing archive is therefore never overwritten.
			while(fTmp.exists()){
				tmp = file.getAbsolutePath()+Math.random()+EXT;
				fTmp = new File(tmp);
			}
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(
					tmp), 1024));
	        // Entry names start with the folder's own name, so "upload/a/b.txt" recreates the
	        // folder when extracted.
	        String path = file.getName() + "/";
	        recursiveHandleDir(file, path, zos);
	        zos.close();
	        // ret is set only after close succeeds, so the finally block closes the stream only on
	        // a failure path.
	        ret = tmp;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// on failure the archive is still closed, so its file is released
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
     * 递归处理文件夹下的所有文件
     * @param file
     * @param relativePath 该文件相对于被压缩根目录的相对路径
     * @param zos
     */
    private static void recursiveHandleDir(File file, String relativePath, ZipOutputStream zos) {
        File[] childs = file.listFiles();
        // listFiles returns null for an unreadable directory, which is left out.
        if (childs == null) {
            return;
        }
        // An empty directory still gets an entry, so it survives extraction.
        if (childs.length == 0) {
            try {
                // relativePath already ends in "/", as a directory entry's name must.
                zos.putNextEntry(new ZipEntry(relativePath));
                zos.closeEntry();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The buffer is shared by every file in this directory level; each file is copied
            // through it in 1 KB chunks.
            byte[] buf = new byte[1024];
            int len;
            for (File child : childs) {
                if (child.isFile()) {
                    String childpath = relativePath + child.getName();
                    DataInputStream dis = null;
                    try {
                        zos.putNextEntry(new ZipEntry(childpath));
                        dis = new DataInputStream(new BufferedInputStream(
                                new FileInputStream(child)));
                        while ((len = dis.read(buf)) > 0) {
                            zos.write(buf, 0, len);
                        }
                        zos.closeEntry();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (child.isDirectory()) {
                    // Non-empty subdirectories get no entry of their own; their files' paths imply
                    // them.
                    String childpath = relativePath + child.getName() + "/";
                    recursiveHandleDir(child, childpath, zos);
                }
            }
        }
    }

    /**
     * 压缩单个文件.
     * @param file
     * @return
     */
    private static String compressFile(File file) {
        String ret = null;
        try {
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(
                    file.getAbsolutePath() + EXT), 1024));
            // Entry names are written in UTF-8, so non-ASCII file names keep their characters.
            zos.setEncoding("UTF-8");
            String filename = file.getName();
            zos.putNextEntry(new ZipEntry(filename));
            DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

            int i;
            // Copies one byte per call; the buffered streams on both sides keep this from hitting
            // the disk for every byte.
            while ((i = dis.read()) != -1) {
                zos.write(i);
            }
            dis.close();
            zos.closeEntry();
            zos.close();
            ret = file.getAbsolutePath() + EXT;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }
}

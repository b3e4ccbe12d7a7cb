/*
 * Unpacks each entry of a zip archive into an output directory. extractZip walks the entries and
 * sends each file entry to resolveEntryFile, which re-decodes its name and creates any missing
 * parent folders. The entry's bytes are then copied in 1024-byte chunks. isWithin keeps every
 * destination inside the output directory. Any exception ends the walk, is logged, and makes
 * extractZip return false.
 */
package fileutil;

import storage.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor {

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The separator added
	 * to the prefix stops "/out2" from counting as inside "/out". An IOException counts as
	 * outside.
	 */
	private static boolean isWithin(File base, File target)
	   {
	       try {
	           String basePath = base.getCanonicalPath();
	           String targetPath = target.getCanonicalPath();
	           String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	           return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	       } catch (IOException e) {
	           return false;
	       }
	   }

	/**
	 * Splits the entry name on "/". Every part except the last is a folder under rootDir, and the
	 * last part is the file name. Example: "a/b/c.txt" creates rootDir/a/b and returns
	 * rootDir/a/b/c.txt. Returns null if either the folder path or the file escapes rootDir.
	 */
	private static File resolveEntryFile(String rootDir, String filename)
	   {
	       String[] dirs = filename.split("/");
	       File base = new File(rootDir);
	       File ret = base;
	       if(dirs.length>=1)
	       {
	           for (int i = 0; i < dirs.length-1; i++) {
	               String dir = dirs[i];
	               try {
	            	   //解决中文文件夹乱码
	            	   // a name that ZipFile already decoded beyond ISO-8859-1 is kept as it is
	            	   if (StandardCharsets.ISO_8859_1.newEncoder().canEncode(dir)) {
	            	   	// A part whose characters all fit ISO-8859-1 has its bytes re-read as
	            	   	// GB2312. If that throws, the part keeps its original name.
	            	   	dir = new String(dir.getBytes("8859_1"), "GB2312");
	            	   }
					} catch (UnsupportedEncodingException e) {
						Logger.logException(e);
					}
	               
	               ret = new File(ret, dir);
	           }
	           // Checked before mkdirs so that no folder is created outside rootDir.
	           if (!isWithin(base, ret)) {
	               return null;
	           }
	           if (!ret.exists()) {
	               ret.mkdirs();
	           }
	           filename = dirs[dirs.length-1];
	            try {
	            	//解决中文文件夹乱码
					if (StandardCharsets.ISO_8859_1.newEncoder().canEncode(filename)) {
						filename = new String(filename.getBytes("8859_1"), "GB2312");
					}
				} catch (UnsupportedEncodingException e) {
					Logger.logException(e);
				}
	           ret = new File(ret, filename);
	           if (!isWithin(base, ret)) {
	               return null;
	           }
	       }
	       return ret;
	   }
	
	//压缩文件解压工具函数 filePath 文件位置,outputPath输出解压目录
		public static boolean extractZip(String filePath, String outputPath){
			boolean isSuccess = false;
			try{
				File file = null;
				InputStream is = null;
				OutputStream os = null;
				ZipFile zipFile = new ZipFile(filePath);
				Enumeration<ZipEntry> em = (Enumeration<ZipEntry>) zipFile.entries();
				byte[] buf = new byte[1024];
				while(em.hasMoreElements()) {
					ZipEntry zipEntry = em.nextElement();
					if(!zipEntry.isDirectory()) {
						File entryFile = resolveEntryFile(outputPath, zipEntry.getName());
						if (entryFile == null) {
							// One escaping entry stops the whole extraction. Files written before
							// it stay on disk.
							throw new IOException("Zip entry outside output directory: " + zipEntry.getName());
						}
						os = new BufferedOutputStream(new FileOutputStream(entryFile) );
						is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
						int readLen = 0;
						while((readLen = is.read(buf, 0, 1024)) != -1) {
							os.write(buf, 0, readLen);
						}
						is.close();
						os.close();
					}else {
						// Directory entries are made one level deep with mkdir, and only when they
						// fall inside outputPath. An escaping directory entry is skipped, not
						// treated as an error.
						file = new File(outputPath, zipEntry.getName());
						if (isWithin(new File(outputPath), file)) {
							file.mkdir();
						}
					}
				}
				isSuccess = true;
				zipFile.close();
			}
			catch (Exception e){
				Logger.logException(e);
			}
			return isSuccess;
		}
}

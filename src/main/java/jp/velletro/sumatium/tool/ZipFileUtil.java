/*
 * Moves APK contents between a zip file and a folder. unzipFileIntoDirectory extracts every entry
 * under a target folder and returns the original entries keyed by name. fileToZip later walks the
 * folder and uses that map to keep originally stored entries stored, taking size and CRC from the
 * map or recomputing them when either recorded value is not positive. Every other file is written
 * with the stream's default deflate compression.
 */
package jp.velletro.sumatium.tool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipFileUtil {
	/**
	 * Prints a fixed APK's file name up to its first dot.
	 */
	public static void main(String[] args) throws Exception {
		ZipFile apkFile=new ZipFile("/Users/demo/Desktop/PetStore1.apk");
		String pathParts[]=apkFile.getName().split(File.separator);
		System.out.println(pathParts[pathParts.length-1].split("\\.")[0]);
	}
    /**
     * Replaces any existing zip at zipFileName with the contents of the folder filePath, entry
     * names relative to that folder; a null map means every file is compressed. finish and close
     * run even when writing fails, so a partial zip can remain.
     */
    public static void fileToZip(String zipFileName, String filePath, Map<String, ZipEntry> entries) throws Exception {
        
    	if(entries==null)entries=new HashMap<String, ZipEntry>();
        File zipFile = null;
        ZipOutputStream zipOut = null;
        
        try {
            zipFile = new File(zipFileName);
            if(zipFile.exists()==true) zipFile.delete();
            
            zipOut = new ZipOutputStream(new FileOutputStream(zipFileName));
            
            // An empty base name keeps the root folder itself out of the archive, so entries like
            // res/layout/a.xml match the original names.
            forEachFileToZip(zipOut, new File(filePath), "",entries);

        } finally {
            if (zipOut != null) {
            	zipOut.finish();
                zipOut.close();
            }
        }
    }

    private static void forEachFileToZip(ZipOutputStream zipOut, File sourceFile,
            String baseFile,Map<String, ZipEntry> entries) throws Exception {
    	
        if (sourceFile.isDirectory()) {
            File[] subFile = sourceFile.listFiles();
            // Each subfolder gets its own entry ending in /; the root, having an empty base name,
            // does not.
            if(!(baseFile == null || baseFile.equals("")))
            {
                zipOut.putNextEntry(new ZipEntry(baseFile + "/"));
            }
            // Child names are joined with / rather than the platform separator, so they match zip
            // entry names on every OS.
            baseFile = baseFile.length() == 0 ? "" : baseFile+"/";
            for (int i = 0; i < subFile.length; i++) {
                forEachFileToZip(zipOut, subFile[i], baseFile + subFile[i].getName(),entries);
            }
        } else {
        	
        	BufferedInputStream bufferInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
        	ZipEntry zipEntry=new ZipEntry(baseFile);
                try {
                	//原APK中不压缩的条目保持不压缩，需要事先给出大小和CRC
                	ZipEntry oralZipEntry=entries.get(zipEntry.getName());
                	if(oralZipEntry!=null&&oralZipEntry.getMethod()==ZipEntry.STORED){
                		zipEntry.setMethod(ZipEntry.STORED);
                		// Recorded values are reused only when both are positive; ChannelPackager
                		// sets size 0 on rewritten files to force the recount below.
                		if(oralZipEntry.getSize()>0&&oralZipEntry.getCrc()>0){
                			zipEntry.setSize(oralZipEntry.getSize());
                        	zipEntry.setCrc(oralZipEntry.getCrc());
                		}
                		else{
                			// This first pass reads the whole file for its length and CRC32, then
                			// closes and nulls the stream so a fresh one is opened for the write
                			// pass.
                			byte[] readBuffer = new byte[1024];   
                			int length=0;
                			int n;
                			CRC32 checksumCalculator = new CRC32();
                			try{
                				while ((n = bufferInputStream.read(readBuffer)) > 0) {
                					checksumCalculator.update(readBuffer, 0, n);
                					length+=n;
                				}
                			}finally  
            	            {  
                				if(bufferInputStream != null) {bufferInputStream.close();}  
            	            }  
                			bufferInputStream = null;
                			zipEntry.setSize(length);
                        	zipEntry.setCrc(checksumCalculator.getValue());
                		}
                	}
                	
                	// Reopened only after the counting pass; otherwise the stream opened above is
                	// still unread.
                	if(bufferInputStream==null)
                		bufferInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
                	// ZipOutputStream rejects a stored entry whose size and CRC were not set
                	// before this call.
                	zipOut.putNextEntry(zipEntry);
                    byte[] dataToWrite = new byte[1024];
                    int len;
                    while ((len = bufferInputStream.read(dataToWrite)) > 0) {
                    	zipOut.write(dataToWrite, 0, len);
                    }
                } finally {
                	// Runs even if a read fails; for stored entries closeEntry also checks the
                	// written bytes against the size and CRC set above.
                	zipOut.closeEntry();
                	bufferInputStream.close();
                }
        }
    }
	
    /**
     * Extracts each entry into targetDir, creating parent folders, and returns every entry by
     * name, including ones skipped below. An IOException on one entry is printed and extraction
     * moves on to the next.
     */
    public static Map<String, ZipEntry> unzipFileIntoDirectory(ZipFile zipFile, File targetDir){
    	Map<String, ZipEntry> result=new HashMap<String, ZipEntry>();
        Enumeration<? extends ZipEntry> files = zipFile.entries();
        File f = null;
        FileOutputStream fos = null;
        InputStream eis = null;
        while (files.hasMoreElements()) {
            try {
                ZipEntry entry = files.nextElement();
                result.put(entry.getName(), entry);
                eis = zipFile.getInputStream(entry);
                byte[] buffer = new byte[1024];
                int bytesRead = 0;

                f = new File(targetDir.getAbsolutePath() + File.separator + entry.getName());
                //跳过解压后会落在目标目录之外的条目
                String parentPath = targetDir.getCanonicalPath() + File.separator;
                // E.g. an entry named ../a.txt resolves above targetDir and is not extracted,
                // though it stays in the returned map.
                if (!f.getCanonicalPath().startsWith(parentPath) && !f.getCanonicalPath().equals(targetDir.getCanonicalPath())) {
                    continue;
                }
                // Directory entries only create the folder; no data is copied.
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }else{
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                }
                
                fos = new FileOutputStream(f);

                while ((bytesRead = eis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    	 
                    }

                }
                if (eis != null) {
                    try {
                        eis.close();
                    } catch (IOException e) {
                    }
                }

            }

        }
        return result;
    }
    
}

/*
 * Builds one channel-specific APK from a base APK. main picks the enabled channel matching the
 * requested title from a JSON list, unpacks the APK into a temp folder, drops META-INF and
 * rewrites the binary manifest; when a package suffix is set it also rewrites layouts and
 * resources.arsc, then zips the folder into the output directory. The visitors report edits
 * through the static changed flag and share state through static fields, so the manifest pass must
 * come before the layout pass, which reads the package name it captured. Rewritten entries get
 * their recorded size zeroed so the zip step recomputes size and CRC.
 */
package jp.velletro.sumatium.tool;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pxb.android.arsc.ArscParser;
import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;
import pxb.android.axml.R;
import pxb.android.axml.Util;

public class ChannelPackager {

	public static void main1(String[] args) throws Exception {
	}
	private static String channel_jsonPath="";
	private static String apk_path="";
	private static String channelApk_outputPath="";
	private static String channelTitle="";
	public static void main(String[] args) throws Exception {
		// Arguments in order are the channel JSON file, the base APK, the output directory and the
		// channel title; fewer than four throws ArrayIndexOutOfBoundsException.
		channel_jsonPath=args[0];
		apk_path=args[1];
		channelApk_outputPath=args[2];
		channelTitle=args[3];

		File channelApk_outputPathFile=new File(channelApk_outputPath);
		if(channelApk_outputPathFile.exists())channelApk_outputPathFile.delete();
		if(channelApk_outputPathFile.exists()==false)channelApk_outputPathFile.mkdir();

		File channel_jsonPathFile=new File(channel_jsonPath);
		
		String folder=System.getProperty("java.io.tmpdir");
		// Cleared so the manifest pass captures the package name afresh, since the visitor keeps
		// it in a static field.
		ManifestXmlVisitor.oldPackageName="";
		
		ZipFile apkFile = new ZipFile(apk_path);
		// Takes the file name after the last separator, then the text before its first dot, so
		// /tmp/app.release.apk gives app; with no separator lastIndexOf is -1 and the whole name
		// is used.
		int splitposition=apkFile.getName().lastIndexOf(File.separator);
		String oralapkName=apkFile.getName().substring(splitposition+1).split("\\.")[0].trim();
		
		File apksFile=new File(folder,"apks");
		File zipOutputFile=new File(apksFile,oralapkName);
		// What an earlier run left here would be zipped into this APK, so it is removed first.
		if(zipOutputFile.exists()){
			try(Stream<Path> old=Files.walk(zipOutputFile.toPath())){
				// Reverse path order visits children before their parents, so each directory is
				// already empty when it is deleted.
				old.sorted(Comparator.reverseOrder()).forEach(p->p.toFile().delete());
			}
		}
		if(zipOutputFile.exists()==false)zipOutputFile.mkdir();
		String channelConfig=IO.readContentAsString(channel_jsonPathFile);
		
		List<ChannelConfig> channels = JSON.parseArray(channelConfig , ChannelConfig.class);
		ChannelConfig config=null;
		// Picks the first entry with a non-empty title, channel_state 1 and a title equal to the
		// argument, ignoring case and surrounding spaces.
		if(channels!=null)
		for(ChannelConfig item:channels){
			if(item.channel_title!=null&&!item.channel_title.equals("")){
				if(item.channel_state!=1)continue;
				if(item.channel_title.trim().equalsIgnoreCase(channelTitle.trim())){
					config=item;
					break;
				}
			}
		}
		if(config==null){
			System.out.println("channel config not found:"+channelTitle);
			return;
		}
		// A channel without meta-data names produces no APK.
		if(config.channel_name==null||config.channel_name.equals("")||config.channel_state!=1)return;
		
		if(apksFile.exists()==false)apksFile.mkdir();
		
		System.out.println("channel_title:"+config.channel_title);
		// The returned map keys each original entry by name; the zip step reads compression
		// method, size and CRC from it.
		Map<String, ZipEntry> entries = ZipFileUtil.unzipFileIntoDirectory(apkFile,zipOutputFile);
		apkFile.close();
		
		//去掉原有签名
		File metaInfFile=new File(zipOutputFile,"META-INF");
		System.out.println(metaInfFile);
		if(metaInfFile.exists()){
			// Deleting the files first lets the folder delete succeed when it holds only files.
			for(File child:metaInfFile.listFiles()){
				child.delete();
			}
			metaInfFile.delete();
		}
		
		// Runs before the layout pass, which depends on ManifestXmlVisitor.oldPackageName set
		// here.
		parseAndroidManifest(new File(zipOutputFile,"AndroidManifest.xml"), config);
		// A zero size makes fileToZip recompute size and CRC if this entry is stored, since the
		// rewritten file may differ from the recorded one.
		entries.get("AndroidManifest.xml").setSize(0);
		
		
		File layoutPath=new File(zipOutputFile,"res/layout");
		// Layouts and resources.arsc are touched only when a package suffix is configured,
		// matching the manifest package rename.
		if(isEmpty(config.channel_endname)==false){
			if(layoutPath.isDirectory())
			for(File file:layoutPath.listFiles()){
				// Only layouts that a visitor actually changed have their recorded size reset.
				if(parseLayoutXml(file,config))
					entries.get("res/layout/"+file.getName()).setSize(0);
			}
	
			byte[] data=Util.readFile(new File(zipOutputFile,"resources.arsc"));
			// The resource table goes through ArscParser with the channel suffix, and the result
			// replaces the extracted file.
			byte[] changeddata=new ArscParser(data).addPkgName(config.channel_endname);
			System.out.println("step4");
			Util.writeFile(changeddata, new File(zipOutputFile,"resources.arsc"));
			if(entries!=null)
			entries.get("resources.arsc").setSize(0);
			System.out.println("step5"+new Date().toLocaleString());
		}
		
		// Output is named title_base.apk, e.g. channel title ch1 and base name app give
		// ch1_app.apk in the output directory.
		ZipFileUtil.fileToZip(channelApk_outputPath+File.separator+config.channel_title+"_"+oralapkName+".apk", zipOutputFile.getAbsolutePath(), entries);
		System.out.println("step6"+new Date().toLocaleString());
	}
	
	/**
	 * Treats null and whitespace-only strings as empty.
	 */
	private static boolean isEmpty(String str){
		if(str==null||str.trim().equals(""))
			return true;
		return false;
	}
	
	/**
	 * Writer for the file currently being parsed; each parse call replaces it, so calls must not
	 * overlap.
	 */
	static AxmlWriter aw=null;
	/**
	 * Set by the visitors whenever they alter an attribute or add a node; each parse method resets
	 * it before reading and writes the file only if it ended true.
	 */
	static boolean changed = false;

	/**
	 * Reads the binary manifest, wraps every top-level node in ManifestXmlVisitor and overwrites
	 * the file only when an edit occurred; any failure ends the process with status 1.
	 */
	public static void parseAndroidManifest(File file,ChannelConfig config) {
		try {
			Path androidManifestBinXml=Paths.get(file.getAbsolutePath());
			AxmlReader ar = new AxmlReader(Files.readAllBytes(androidManifestBinXml));
			aw = new AxmlWriter();
			ManifestXmlVisitor.channelConfig=config;
			// Reset so the channel meta-data is appended again on this manifest pass.
			ManifestXmlVisitor.isAddMetadata=false;
			changed = false;
			ar.accept(new AxmlVisitor(aw) {
				@Override
				public NodeVisitor child(String ns, String name) {
					return new ManifestXmlVisitor(super.child(ns, name), name);
				}
			});
			
			if (changed)
				Files.write(androidManifestBinXml, aw.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	/**
	 * Same read, visit and write cycle for one layout file with LayoutXmlVisitor; returns whether
	 * the file was rewritten.
	 */
	public static boolean parseLayoutXml(File file,final ChannelConfig config) {
		try {
			
			Path layoutBinXml=Paths.get(file.getAbsolutePath());
			AxmlReader ar = new AxmlReader(Files.readAllBytes(layoutBinXml));
			aw = new AxmlWriter();
			LayoutXmlVisitor.channelConfig=config;
			changed = false;
			ar.accept(new AxmlVisitor(aw) {
				@Override
				public NodeVisitor child(String ns, String name) {
					return new LayoutXmlVisitor(super.child(ns, name), name);
				}
			});
			
			if (changed)
				Files.write(layoutBinXml, aw.toByteArray());
			return changed;
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
			return true;
		}
	}
	static String NS = "http://schemas.android.com/apk/res/android";
	/**
	 * Rewrites manifest attributes as they stream from reader to writer; each child node gets its
	 * own visitor carrying its element name, while channel config, captured package name and the
	 * meta-data flag are static and shared by all instances.
	 */
	static class ManifestXmlVisitor extends NodeVisitor {
		
		/**
		 * Package name taken from the manifest element, captured once per run; relative class
		 * names are expanded against it.
		 */
		static String oldPackageName;
		
		boolean didLogNodeName = false;
		public static ChannelConfig channelConfig;
		String nodeName = "";
		boolean startlog = false;

		ManifestXmlVisitor(NodeVisitor nv, String nodeName) {
			super(nv);
			this.nodeName = nodeName;
		}

		@Override
		public NodeVisitor child(String ns, String name) {
			return new ManifestXmlVisitor(super.child(ns, name), name);
		}
		
		static boolean isAddMetadata=false;
		
		@Override
		public void attr(String ns, String name, int resourceId, int type, Object val) {
			ChannelPackager.LOG("ns:"+ns+"<"+nodeName + " " + name + "=" + val + ">"+"，resourceId:"+resourceId);
			
			if(name.equals("name")){
				// Any name attribute equal to one of the channel's meta-data names gets _oral
				// appended, e.g. with channel_name A|B an existing name B becomes B_oral.
				if(channelConfig.containKey(val.toString())){
					//原有同名的meta-data改名，避免与新写入的重复
					val=val.toString()+"_oral";
					changed=true;
				}
			}
			
			if(isEmpty(channelConfig.channel_endname)==false){
				// The package gets the suffix appended, e.g. com.ex.app with channel_endname ch1
				// becomes com.ex.app.ch1, while the original is kept for expanding class names.
				if ("manifest".equals(nodeName) && "package".equals(name)) {
					changed = true;
					if(isEmpty(oldPackageName)){
						oldPackageName=(String) val;
					}
					val=oldPackageName+"."+channelConfig.channel_endname;
				} else if (type == TYPE_STRING
	 			&& ("name".equals(name) || "backupAgent".equals(name) || "manageSpaceActivity".equals(name) || "targetActivity"
	 					.equals(name)) && NS.equals(ns) && val != null&&val instanceof String) {
					 //相对类名补全为原包名下的完整类名
					 if(((String)val).startsWith(".")){
					 	changed = true;
			 			val=oldPackageName+val;
			 	 	}
					 // A bare component name with no dot is qualified too, e.g. Main becomes
					 // com.ex.app.Main, so it does not resolve against the renamed package.
					 if(("application".equals(nodeName)||"activity".equals(nodeName)||"receiver".equals(nodeName)||"provider".equals(nodeName)||
							 "activity-alias".equals(nodeName) || "service".equals(nodeName)) && "name".equals(name) && val != null&&!val.toString().contains(".")){
						changed = true;
						val=oldPackageName+"."+val;
					 }
				}else if(type == TYPE_STRING && "value".equals(name) && NS.equals(ns) && val != null&&val instanceof String){
					if(((String)val).startsWith(".")){
						changed = true;
			 			val=oldPackageName+val;
		 	 		 }
				}
			}
			super.attr(ns, name, resourceId, type, val);
		}
		
		@Override
		public void end() {
			//在application节点末尾写入一次渠道的meta-data
			if(isAddMetadata==false&&nodeName.equals("application")){
				isAddMetadata=true;
				// One meta-data child is appended per channel_name part, with the channel_value
				// part at the same index, e.g. names A|B and values 1|2 give A=1 and B=2;
				// channel_value needs at least as many parts or the index throws.
				String values[]=channelConfig.channel_value.split("\\|");
				String names[]=channelConfig.channel_name.split("\\|");
				if(names!=null&&names.length>0){
					for(int i=0;i<names.length;i++){
						NodeVisitor nvx=super.child(null, "meta-data");
						if(nvx!=null){
							nvx.attr(NS, "name", R.attr.name, TYPE_STRING, names[i]);
			 	 		 	nvx.attr(NS, "value", R.attr.value, TYPE_STRING, values[i]);
			 	 		 	nvx.end();
			 	 		 	changed = true;
						}
					}
				}

			}
			super.end();
		}
	}

	/**
	 * Returns the first index at or after start where find occurs in searched, or -1. After the
	 * first and last bytes it checks the second and second-to-last for patterns longer than 11
	 * bytes, then the bytes in between; e.g. a 3-byte pattern checks bytes 0 and 2, then byte 1.
	 * find must be non-empty.
	 */
	public static int ByteIndexOf(byte[] searched, byte[] find, int start)
    {

        boolean matched = false;
        int end = find.length - 1;
        int skip = 0;

        for (int index = start; index <= searched.length - find.length; index++)
        {
            matched = true;
            skip = 0;

            //先比较首尾字节
            if (find[0] != searched[index] || find[end] != searched[(index + end)])
                continue;

            skip += 1;

            if (end > 10)
            {
                if (find[skip] != searched[(index + skip)] ||
                   find[(end - skip)] != searched[(index + end - skip)])
                    continue;
                else
                    skip += 1;

            }

            // The skip bytes at each end are already verified, so only the middle range is
            // compared.
            for (int subIndex = skip; subIndex < find.length - skip; subIndex++)
            {
                if (find[subIndex] != searched[index + subIndex])
                {
                    matched = false;
                    break;
                }
            }

            if (matched)
                return index;

        }

        return -1;

    }
	/**
	 * Moves custom attribute namespaces onto the renamed package while layout nodes pass to the
	 * writer; each child gets its own visitor, with channel config and the nesting indent shared
	 * statically.
	 */
	static class LayoutXmlVisitor extends NodeVisitor {
		boolean didLogNodeName = false;
		String nodeName = "";
		public static ChannelConfig channelConfig;
		LayoutXmlVisitor(NodeVisitor nv, String nodeName) {
			super(nv);
			this.nodeName = nodeName;
		}

		/**
		 * Grows by four spaces per child visited and shrinks by four in end, tracking the current
		 * depth across all instances.
		 */
		static String level="";
		@Override
		public NodeVisitor child(String ns, String name) {
			level+="    ";
			return new LayoutXmlVisitor(super.child(ns, name), name);
		}
		boolean startlog = false;
		
		@Override
		public void attr(String ns, String name, int resourceId, int type, Object val) {
			//自定义属性的命名空间改为新包名
			if (ns != null&&ns.contains("/"+ManifestXmlVisitor.oldPackageName)) {
				changed=true;
		 		ns = ns.replace("/"+ManifestXmlVisitor.oldPackageName, "/"+ManifestXmlVisitor.oldPackageName+"."+channelConfig.channel_endname);
		 	}
			super.attr(ns, name, resourceId, type, val);
		}
		
		@Override
		public void end() {
			if(level.length()>4)
			level=level.substring(4);
			else
			level="";
			super.end();
		}
	}
	
	/**
	 * Diagnostics go to standard error, apart from the progress lines on standard output.
	 */
	static void LOG(String s){
		System.err.println(s);
	}
}

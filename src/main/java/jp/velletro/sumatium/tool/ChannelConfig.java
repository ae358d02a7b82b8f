/*
 * Holds one channel's packaging settings read from JSON and tests whether a meta-data name is one
 * of its names.
 */
package jp.velletro.sumatium.tool;

import java.util.ArrayList;
import java.util.List;

public class ChannelConfig {
	public String channel_title;//渠道名称
	public String channel_endname;//包名后缀
	public String channel_name;//要写入的meta-data名称，可以多个，以“|”分割
	public int channel_state;//为1时该渠道才会被打包
	public String channel_value;//渠道号，与channel_name对应，以“|”分割
	
	private List<String> nameList=new ArrayList<String>();
	/**
	 * Splits channel_name on "|" at the first call and caches the parts for later calls.
	 */
	public boolean containKey(String name){
		if(nameList.size()==0){
			for(String x:channel_name.split("\\|"))
				nameList.add(x);
		}
		return nameList.contains(name);
	}
}

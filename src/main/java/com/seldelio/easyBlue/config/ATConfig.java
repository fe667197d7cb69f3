/*
 * Builds a new list of seven preset commands on each call, each from three strings, the last a
 * Chinese text; callers may change the list freely because it is never shared.
 */
package com.seldelio.easyBlue.config;

import com.seldelio.easyBlue.command.ATCommandOutput;

import java.util.ArrayList;

public class ATConfig {

	public static ArrayList<ATCommandOutput> getCommands() {
		ArrayList<ATCommandOutput> list = new ArrayList<ATCommandOutput>();

		list.add(new ATCommandOutput("{a}", "a", "串口触发"));	
		list.add(new ATCommandOutput("{G2101/4}", "G2101/4", "串口触发设置"));
		list.add(new ATCommandOutput("{G2101/5}", "G2101/5", "串口||按键触发设置 "));
		list.add(new ATCommandOutput("{G2105/0}", "G2105/0 ", "经济模式"));
		list.add(new ATCommandOutput("{G2105/10}", "G2105/10", "高性能模式"));
		list.add(new ATCommandOutput("{G2101/2}", "G2101/2", "按键电平触发"));
		list.add(new ATCommandOutput("{G2101/3}", "G2101/3", "按键边沿触发"));	
		
		
		return list;
	}
}

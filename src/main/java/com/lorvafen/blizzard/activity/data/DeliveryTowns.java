/*
 * Holder for a response's func tag, town maps and region maps; all three start null.
 */
package com.lorvafen.blizzard.activity.data;

import java.util.ArrayList;
import java.util.Map;

public class DeliveryTowns {

	public String func;
	public ArrayList<Map<String,String>> towns;
	public ArrayList<Map<String,Object>> regions; 

	public DeliveryTowns() {
		
	}
}

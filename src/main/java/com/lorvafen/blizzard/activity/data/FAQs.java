/*
 * Holds a response's func tag and its FAQ entries as string maps.
 */
package com.lorvafen.blizzard.activity.data;

import java.util.ArrayList;
import java.util.Map;

public class FAQs {
	public String func;
	public ArrayList<Map<String,String>> arr = new ArrayList<Map<String,String>>();
}

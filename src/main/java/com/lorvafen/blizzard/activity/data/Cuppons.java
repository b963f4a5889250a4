/*
 * Holds a list of coupon maps and the func tag of a response; message starts empty and the
 * constructor leaves it unchanged.
 */
package com.lorvafen.blizzard.activity.data;

import java.util.ArrayList;
import java.util.Map;

public class Cuppons {

	public ArrayList<Map<String,String>> cuppons = new ArrayList<Map<String,String>>();
	public String func = "";
	public String message = "";

	public Cuppons(String func, ArrayList<Map<String,String>> cup){
		// Stores the caller's list itself in place of the default empty one.
		this.cuppons = cup;
		this.func = func;
	}
	public int getSize(){
		return cuppons.size();
	}
}

/*
 * Builds two lists of string maps from a jsoup document: subcategories from "podcategory" elements
 * and parent categories from "category" elements. Entries are looked up by list position.
 */
package com.lorvafen.blizzard.activity.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Categories implements Serializable{

	public ArrayList<Map<String,String>> arrayList = new ArrayList<Map<String,String>>();
	public ArrayList<Map<String,String>> ownersList = new ArrayList<Map<String,String>>();
	
	public Categories(){
		
	}
	
	public Categories(Document doc){
		// Each podcategory needs name_podcateg, id_podcateg and owner_id children; first() returns
		// null on a missing one and text() then throws.
		Elements podcategs = doc.select("podcategory");
		
		// Position 0 is always this synthetic entry with id "0" and no owner_id, and getSize
		// counts it.
		Map<String,String> map1 = new HashMap<String,String>();
		map1.put("name", "Все");
		map1.put("id", "0");
		
		addCategory(map1);
		
		for(Element podcateg:podcategs){
			Map<String,String> map = new HashMap<String,String>();
						
			map.put("name", podcateg.select("name_podcateg").first().text());
			map.put("id", podcateg.select("id_podcateg").first().text());
			map.put("owner_id", podcateg.select("owner_id").first().text());
						
			addCategory ( map );
		}
		Elements owners = doc.select("category");
		for(Element owner:owners){
			Map<String,String> map = new HashMap<String,String>();
			
			map.put("owner_name", owner.select("name_categ").first().text());
			map.put("owner_id", owner.select("id_categ").first().text());
			
			addOwnerCategory (map);
		}
		
	}
	
	public void addCategory(Map<String,String> map){
		arrayList.add(map);
	}
	public void addOwnerCategory(Map<String,String> map){
		ownersList.add(map);
	}
	public Map<String,String> getCategoryByPosition(int position){
		return arrayList.get(position);
	}
	public Map<String,String> getOwnerByPosition(int position){
		return ownersList.get(position);
	}
	public int getSize(){
		return arrayList.size();
	}
	public int getOwnerSize(){
		return ownersList.size();
	}
}

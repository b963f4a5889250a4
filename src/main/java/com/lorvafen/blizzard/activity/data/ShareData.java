/*
 * Wraps the jsoup document of one share and reads its fields from that document on each call
 * instead of storing them. The description and coordinates come from the last matching element,
 * and the details map comes mostly from first matches. The comments list is built on first use and
 * cached. The inner Offers class reads option groups and offers from the same outer document.
 */
package com.lorvafen.blizzard.activity.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ShareData implements Serializable{

	/**
	 * setDescription and setShareDetails write these fields, but getDescription and
	 * getShareDetails read from doc.
	 */
	String description;
	Map<String,String> shareDetails;
	ArrayList<Map<String,String>> commentArray;
	public Document doc;
	String response;
	Offers offers;

	public ShareData(Document doc, String response){
		this.doc = doc;
		this.response = response;
		// Offers is an inner class, so this instance reads whatever the outer doc is.
		offers = new Offers();
	}
	/**
	 * Leaves doc null, so every getter that reads doc would throw until doc is assigned.
	 */
	public ShareData(){
		
	}
	
	public Offers getOffers(){
		return offers;
	}
	
	public ShareData(String xmlString){
		// The string is parsed with jsoup's HTML parser, and elements are then found by tag name.
		Document doc = Jsoup.parse(xmlString);
		this.doc = doc;
		this.offers = new Offers();
		response = xmlString;
	}

	public String getDescription(){
		// Takes the last description element; if there is none, last() returns null and text()
		// throws.
		return doc.select("description").last().text();
	}
	public void setDescription(String description){
		this.description = description;
	}
	public String getCoordinates() { 
		return doc.select("maps").last().text();
	}
	public Map<String,String> getShareDetails() {
		Map<String,String> map;
		// Any missing tag makes the whole result null rather than a partial map; price alone is
		// read from the last match.
		try{
			map = new HashMap<String,String>();
			map.put("img_url",doc.select("img_url").first().text());
			map.put("name",doc.select("name").first().text());
			map.put("shares_id",doc.select("shares_id").first().text());
	    	map.put("price",doc.select("price").last().text());
			map.put("product",doc.select("product").first().text());
			map.put("price_cuppon",doc.select("price_cuppon").first().text());
			map.put("econom",doc.select("econom").first().text());
			map.put("skidka",doc.select("skidka").first().text());
			map.put("pay_metod",doc.select("pay_metod").first().text());
			map.put("offers_exists",doc.select("offers_exists").first().text());
			map.put("last_time_can_buy",doc.select("last_time_can_buy").first().text());
			map.put("now_time",doc.select("now_time").first().text());
			map.put("cuppons_bought",doc.select("cuppons_bought").first().text());
			map.put("type",doc.select("type").first().text());
		}catch(Exception e){
			map = null;
		}
	    
		 return map;
	}
	public  void setShareDetails(Map<String,String> map) {
		shareDetails = map;
	}
	public ArrayList<Map<String,String>> getComments() {
		// Built once; later calls return the same list even if doc has been replaced.
		if(commentArray == null){
			commentArray = new ArrayList<Map<String,String>>();
			Elements comments = doc.select("coment");
				
			for(Element ce:comments){
				Map<String,String> commMap = new HashMap<String,String>();
				
				// Elements.text() on an empty selection returns an empty string, so a missing
				// child becomes "" instead of throwing.
				commMap.put("title",ce.select("title").text());
				commMap.put("time",ce.select("time").text());
				commMap.put("text",ce.select("text").text());
				commMap.put("id",ce.select("id").text());
				commMap.put("user",ce.select("user").text());
				commMap.put("fio",ce.select("fio").text());
				commMap.put("answer",ce.select("answer").text());
				commMap.put("answerid",ce.select("answerid").text());
				
				commentArray.add(commMap);
			}
			return commentArray;
		}
		else{
			return commentArray;
		}
		 
	}
	public boolean offers_exists(){
		// True only for the exact text "1"; throws if the tag is absent.
		return doc.select("offers_exists").first().text().equals("1");
	}
	public boolean groups_exists(){
		return doc.select("groups_exists").first().text().equals("1");
	}

	public class Offers implements Serializable{
		
		
		/**
		 * Each call rebuilds a new list by searching the whole document for tmpl_group elements.
		 */
		public ArrayList<Map<String,String>> getGroups(){
			ArrayList<Map<String,String>> arr = new ArrayList<Map<String,String>>();
			Elements tmpl_groups = doc.getElementsByTag("tmpl_group");
			for(Element group:tmpl_groups){
				Map<String,String> map = new HashMap<String,String>();
				map.put("id", group.select("id").text());
				map.put("group", group.select("group").text());
				map.put("group_description", group.select("group_description").text());
				arr.add(map);
			}
			return arr;
		}
		public ArrayList<Map<String,String>> getOffers(){
			ArrayList<Map<String,String>> arr = new ArrayList<Map<String,String>>();
			Elements tmpl_offers = doc.getElementsByTag("tmpl");
			for(Element tmpl:tmpl_offers){
				Map<String,String> map = new HashMap<String,String>();
				// If several descendants match a selector, text() joins all of their texts.
				map.put("id", tmpl.select("id").text());
				map.put("price", tmpl.select("price").text());
				map.put("grouping", tmpl.select("grouping").text());
				map.put("price_out", tmpl.select("price_out").text());
				map.put("limits", tmpl.select("limits").text());
				map.put("skidka", tmpl.select("skidka").text());
				map.put("offer_description", tmpl.select("offer_description").text());
				map.put("buyed_count", tmpl.select("buyed_count").text());
				arr.add(map);
			}
			return arr;
		}
	}
	@Override
	public String toString(){
		return response;
	}
	
}

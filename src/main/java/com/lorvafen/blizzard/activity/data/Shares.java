/*
 * Turns every "share" element in a jsoup document into a map of string fields, keyed by the
 * constants below, and keeps the maps in list order. The same constants serve as the child tag
 * names and as the map keys. LIKE_COUNT and COMMENTS_COUNT are not filled by the parsing
 * constructor.
 */
package com.lorvafen.blizzard.activity.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Shares implements Serializable{
	
	public static final String SHARES_ID  = "shares_id";
	public static final String SHARES_NAME = "name";
	public static final String IMG_URL = "img_url";
	public static final String OFFER = "offer";
	public static final String PRICE = "price";
	public static final String SKIDKA = "skidka";
	public static final String PODCATEG = "podcateg";
	public static final String YA_MAP = "ya_map";
	public static final String PRICE_CUPPON = "price_cuppon";
	public static final String CUPPONS_COUNT_BOUGHT = "cuppons_count_bought";
	public static final String NOW_TIME = "now_time";
	public static final String LAST_TIME_CAN_BUY = "last_time_can_buy";
	public static final String LIKE_COUNT = "like_count";
	public static final String COMMENTS_COUNT = "comments_count";
	
	private ArrayList<Map<String,String>> arrayList = new ArrayList<Map<String,String>>();
	
	public Shares(){}
	public Shares(Document doc){
		
		// getElementsByTag searches the whole document, so share elements at any depth are
		// included.
		Elements shares = doc.getElementsByTag("share");
		for(Element share: shares){
			Map<String,String> map = new HashMap<String,String>();
			// Each share must have all twelve child tags; a missing one makes first() return null,
			// and text() then throws and stops the whole constructor.
			String sId = share.select(SHARES_ID).first().text();
			// html() keeps the name's inner markup, while the other fields use text(), which
			// returns plain text.
			String name = share.select(SHARES_NAME).first().html();
			String img = share.select(IMG_URL).first().text();
			String offer = share.select(OFFER).first().text();
			String price = share.select(PRICE).first().text();
			String skidka = share.select(SKIDKA).first().text();
			String podcateg = share.select(PODCATEG).first().text();
			String ya_map = share.select(YA_MAP).first().text();
			String price_cuppon = share.select(PRICE_CUPPON).first().text();
			String cuppons_count_bought = share.select(CUPPONS_COUNT_BOUGHT).first().text();
			String now_time = share.select(NOW_TIME).first().text();
			String last_time_can_buy = share.select(LAST_TIME_CAN_BUY).first().text();
			
			map.put(SHARES_ID, sId);
			map.put(SHARES_NAME, name);
			map.put(IMG_URL, img);
			map.put(OFFER, offer);
			map.put(PRICE, price);
			map.put(SKIDKA, skidka);
			map.put(PODCATEG, podcateg);
			map.put(YA_MAP, ya_map);
			map.put(PRICE_CUPPON, price_cuppon);
			map.put(CUPPONS_COUNT_BOUGHT, cuppons_count_bought);
			map.put(NOW_TIME, now_time);
			map.put(LAST_TIME_CAN_BUY, last_time_can_buy);
			
			arrayList.add(map);
		}
		
	}
	public void addShare(Map<String,String> map){
		arrayList.add(map);
	}
	/**
	 * Throws IndexOutOfBoundsException for a position outside 0 to getSize()-1.
	 */
	public Map<String,String> getShareByPosition(int position){
		return arrayList.get(position);
	}
	public int getSize(){
		return arrayList.size();
	}
	
}

/*
 * Loads share and category lists from the API and delivers them through a MainLoaderHandler.
 * loadShares and loadCategory format fixed XML requests and send them as the "xml" parameter of a
 * GET. Gson reads the JSON reply into GsonResponse: its func picks the callback, and its shares or
 * categories field is passed on. The nested XMLParser is a second route for XML replies. It parses
 * on one AsyncTask, then builds Shares or Categories maps on another and delivers them on the main
 * thread. decompress turns a gzip string into text.
 */
package com.lorvafen.blizzard.activity.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.Categories;
import com.lorvafen.blizzard.activity.data.GsonResponse;
import com.lorvafen.blizzard.activity.data.Shares;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainActivityLoader {
	Context cntx;
	/**
	 * Must be set before a request's reply arrives, because every path calls it without a check.
	 */
	MainLoaderHandler handler;
	String apiUrl;
	AsyncHttpClient client;
	
	/**
	 * These values are matched against the reply's func; both error values lead to failure().
	 */
	private static String GET_ALL_SHARE_LIST  = "getAllShareList";
	private static String GET_ALL_SHARE_LIST_ERROR  = "onGetShareListError";
	private static String GET_ALL_CATEGORY_LIST = "getAllCategoryList";
	private static String GET_ALL_CATEGORY_LIST_ERROR = "getAllCategoryListError"; 
 

	String request;
	/**
	 * %s takes the region after escapeXml, so "north" gives <region>north</region>.
	 */
	String get_shares_template  = "<request><func>getAllShareList</func><region>%s</region></request>";
	String get_category_template = "<request><func>getAllCategoryList</func></request>"; 
	

	public MainActivityLoader(Context cntx){
		this.cntx = cntx;
		apiUrl = cntx.getResources().getString(R.string.ApiURL);
		Log.d("myLog", apiUrl);
	}
	
	public void setHandler (MainLoaderHandler handler) {
		this.handler = handler;
	}	
	
	public void loadShares(String region){
		// This local shadows the request field, which stays unchanged.
		String request = String.format(get_shares_template, escapeXml(region));
		httpRequest(request);
	}
	
	public void loadCategory(){
		httpRequest(get_category_template);
	}	
	
	// Keeps input from changing the structure of the request XML
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first, so the entities made by the later replacements are not
		// escaped again: "a<b" becomes "a&lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	private void httpRequest(String request) {
		RequestParams params = new RequestParams();
		params.put("xml", request);
		client = new AsyncHttpClient();
		// The timeout is 500000 ms before the client gives up on the request.
		client.setTimeout(500000);
		// Declared final so the response handler can read cookies from this store once the reply
		// arrives.
		final PersistentCookieStore myCookieStore = new PersistentCookieStore(cntx);
		client.setCookieStore(myCookieStore);
		
		client.get(apiUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response){
				// Writes each stored cookie's name to the debug log.
				List<org.apache.http.cookie.Cookie> cookies = myCookieStore.getCookies();
				for(org.apache.http.cookie.Cookie c: cookies){
					Log.d("myLog", c.getName());
					if(c.getName().equals("PHPSESSID")){
						String SessionId = c.getValue();
					}
				}

				// The reply is dispatched by func, and both error values map to failure(). An
				// unparseable body or a null func ends in the catch and reaches failure() too. An
				// unrecognised func calls nothing.
				try {
					Gson gson = new Gson();
					GsonResponse gresponse = gson.fromJson(response, GsonResponse.class);
				
					if(gresponse.func.equals(GET_ALL_SHARE_LIST)){
						// The handler gets the shares object as parsed; if the reply has no such
						// field, Gson leaves it null.
						Shares shares = gresponse.shares;
						handler.getAllShareList(shares);
					}
					if(gresponse.func.equals(GET_ALL_CATEGORY_LIST)){
						Categories categ = gresponse.categories;
						handler.getAllCategoryList(categ);
					}
					if(gresponse.func.equals(GET_ALL_CATEGORY_LIST_ERROR)){
						handler.failure();
					}
					if(gresponse.func.equals(GET_ALL_SHARE_LIST_ERROR)){
						handler.failure();
					}
				} catch (Exception e) {
					handler.failure();
				}								
			}
			
			@Override
			public void onFailure(Throwable trow, String message) {
				handler.failure();
			}			
		});		
	}
	
	/**
	 * Each char of the string is read as one byte of gzip data (ISO-8859-1). Null or empty input
	 * comes back unchanged.
	 * Lines are joined without their line breaks, so "a\nb" comes out as "ab".
	 */
	public  String decompress(String input) throws IOException { 
		if (input == null || input.length() == 0) {
		  return input;
		}
		
		System.out.println("Input String length : " + input.length());
		// ISO-8859-1 maps each char from 0 to 255 to one byte, so a string built byte for byte
		// from gzip data converts back to the same bytes.
		GZIPInputStream gis = new GZIPInputStream( 
			    new ByteArrayInputStream(input.getBytes("ISO-8859-1"))); 
		// The reader decodes the decompressed bytes with the platform's default charset.
		BufferedReader bf = new BufferedReader(new InputStreamReader(gis)); 
		String outStr = ""; 
		String line; 
		while ((line=bf.readLine())!=null) { 
		  outStr += line; 
		} 
		System.out.println("Output String lenght : " + outStr.length());
		return outStr;		
	}


	/**
	 * failure() covers transport errors, error func values and unparseable replies, with nothing
	 * to tell them apart.
	 */
	public interface MainLoaderHandler {
		public void getAllShareList(Shares shares);
		public void getAllCategoryList(Categories categ);
		public void failure();
	}
	
	public class XMLParser {
		/**
		 * Every ampersand becomes a character reference so a bare one cannot break parsing, and
		 * parsing starts at once on a background task.
		 */
		public XMLParser(String response){
			String s = response.replace("&", "&#38;");
			new ParseAsyncTask().execute(s);
		}
		
	    private void extractFuncFromXml(Document doc){
	        
	    	// The search covers all descendants in document order. The first func with a known
	    	// value starts the matching builder task; any other value, the error ones included,
	    	// starts nothing.
	    	NodeList nList = doc.getElementsByTagName("func");
	    	Element elem;
	    	Node nNode;

	        for(int nodeIndex =0; nodeIndex < nList.getLength(); nodeIndex++){
	        	nNode = nList.item(nodeIndex);
	        	
	            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
	            	elem = (Element) nNode;
	                // Uses the first child's node value, so "<func>getAllCategoryList</func>"
	                // gives "getAllCategoryList".
	                String func = elem.getChildNodes().item(0).getNodeValue();
	                
	                if(func.equals(GET_ALL_SHARE_LIST)){	
	                	new GetAllSharesAsyncTask().execute(doc);						
	                	
	                	break;
	                }
	                else if(func.equals(GET_ALL_CATEGORY_LIST)){
	                	new GetAllCategoryAsyncTask().execute(doc);	                	
	                	break;	                	
	                }
	            }
	        }
	    }	

	    /**
	     * Builds one map per share element, in document order, under seven fixed keys; a missing
	     * child gives "". For example, <share><name>X</name></share> yields name "X" and "" for
	     * the other six keys.
	     */
	    private Shares getAllShareList(Document doc){
	    	Shares shares = new Shares();
	    	
	    	NodeList nList = doc.getElementsByTagName("share");
	    	Element e;
	    	
	    	for (int i = 0; i < nList.getLength(); i++) {
    	        e = (Element) nList.item(i);

	    		Map<String, String> map = new HashMap<String, String>();
	    		map.put("shares_id", getValue(e, "shares_id"));
	    		map.put("name", getValue(e, "name"));
	    		map.put("img_url", getValue(e, "img_url"));
	    		map.put("offer", getValue(e, "offer"));
	    		map.put("price", getValue(e, "price"));
	    		map.put("skidka", getValue(e, "skidka"));
	    		map.put("podcateg", getValue(e, "podcateg"));
	    		shares.addShare(map);
    		
	    	}
	    	return shares;
	    }
	    
	
	    /**
	     * The list always starts with a fixed entry whose id is "0", followed by one entry per
	     * podcategory element. Two podcategory elements therefore give three entries.
	     */
	    private Categories getAllCategoryList(Document doc){
	    	Categories categ = new Categories();
	    	
	    	NodeList nList = doc.getElementsByTagName("podcategory");
	    	Element e;
	    	
	    	Map<String, String> map1 = new HashMap<String, String>();
    		map1.put("name", "Все");
    		map1.put("id", "0");
    		categ.addCategory(map1);	    	
	    	
	    	for (int i = 0; i < nList.getLength(); i++) {
    	        e = (Element) nList.item(i);

	    		Map<String, String> map = new HashMap<String, String>();
	    		map.put("name", getValue(e, "name_podcateg"));
	    		map.put("id", getValue(e, "id_podcateg"));
	    		categ.addCategory(map);
    		
	    	}
	    	return categ;
	    }	    
	    
	    /**
	     * Returns the value of the first child that is a plain text node. A null node, or one with
	     * no children or only CDATA or element children, gives "".
	     */
	    private String getElementValue( Node elem ) {
	         Node child;
	         if( elem != null){
	             if (elem.hasChildNodes()){
	                 for( child = elem.getFirstChild(); child != null; child = child.getNextSibling() ){
	                     if( child.getNodeType() == Node.TEXT_NODE  ){
	                         return child.getNodeValue();
	                     }
	                 }
	             }
	         }
	         return "";
	    }	    

		public String getValue(Element item, String name) {
		    // Only the first descendant with that tag is used, at any depth under item.
		    Node elem = item.getElementsByTagName(name).item(0);
		    return getElementValue(elem);
		}	    
	    
		public class ParseAsyncTask extends AsyncTask<String, Void, Document> {
			public ParseAsyncTask(){
			}

			@Override
			protected Document doInBackground(String... strings) {
				// Runs off the main thread. Any parse or configuration error is printed and
				// returns a null document.
				Document document = null;
				
		        try {
		        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
		        	try {
		        		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        	} catch (ParserConfigurationException ignored) {
		        		// the platform parser does not support this feature
		        	}

		        	DocumentBuilder db = factory.newDocumentBuilder();
		            
		            InputSource inStream = new InputSource();
		            inStream.setCharacterStream(new StringReader(strings[0]));

		            document = db.parse(inStream);
		        } catch (Exception e) {
	            	e.printStackTrace ();
		        }
	            
		        return document;
			}
			
			@Override
			protected void onPostExecute(Document doc){
				super.onPostExecute(doc);
				
				// Runs on the main thread; a null document ends in failure().
				if(doc != null){
					extractFuncFromXml(doc);
				}else{
					handler.failure();
				}
			}
		}
		
		public class GetAllSharesAsyncTask extends AsyncTask<Document, Void, Shares> {
			@Override
			protected Shares doInBackground(Document... documents) {
				// The document is walked on a background thread, and onPostExecute then passes the
				// result to the handler on the main thread.
				return getAllShareList(documents[0]);
			}

			@Override
			protected void onPostExecute(Shares result){
				super.onPostExecute(result);
				handler.getAllShareList(result);
			}			
		}		
		
		public class GetAllCategoryAsyncTask extends AsyncTask<Document, Void, Categories> {
			@Override
			protected Categories doInBackground(Document... documents) {
				// Follows the same pattern as the share task, building Categories instead.
				return getAllCategoryList(documents[0]);
			}

			@Override
			protected void onPostExecute(Categories result){
				super.onPostExecute(result);
				handler.getAllCategoryList(result);
			}			
		}		
	}		

}

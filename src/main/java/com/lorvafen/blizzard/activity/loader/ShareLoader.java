/*
 * Requests one share from the API and turns the reply into a ShareData for a ShareLoaderHandler.
 * loadShare fills an XML request, sends it as the xml query parameter of a GET, and hands the raw
 * reply to onShareLoadSucces. A caller can then build an XMLParser on that text. XMLParser parses
 * it on a background thread, checks that a func element reads getShare, and extracts the share on
 * a second background task before calling onShareDataSucces. All callbacks go through the one
 * handler field, so cancel silences every pending step at once, and decompress is a standalone
 * gzip helper.
 */
package com.lorvafen.blizzard.activity.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.ShareData;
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
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ShareLoader {
	
	/**
	 * Value the func element of a reply must hold for extractFuncFromXml to go on and extract the
	 * share.
	 */
	private static String GET_SHARE = "getShare";
	
	/**
	 * String.format puts the share id in exactly as given, with no escaping.
	 */
	private String template = 	"<request><func>getShare</func>"+
								"<shareId>%s</shareId>"+
								"</request>";
	
	String apiUrl;
	AsyncHttpClient client = new AsyncHttpClient();
	Context cntx;
	
	ShareLoaderHandler handler;
	String request;
	
	public ShareLoader(Context cntx){
		this.cntx = cntx;
		
		// 500000 ms, a little over eight minutes, before the client gives up on a request.
		client.setTimeout(500000);
		
        // Cookies this store kept from earlier requests are sent with each request, and new ones
        // from the reply are stored.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(cntx);
        client.setCookieStore(myCookieStore);
		
		apiUrl = cntx.getResources().getString(R.string.ApiURL);
	}
	
	public void setHandler(ShareLoaderHandler handler){
		this.handler = handler;
	}
	
	public void loadShare(String shares_id){
		request = String.format(template, shares_id);
		httpRequest(request);
	}
	
	/**
	 * Only drops the handler: the request keeps running, but every callback below and in XMLParser
	 * checks for null and so does nothing.
	 */
	public void cancel(){
		handler = null;
	}
	
	private void httpRequest(final String request) {
        
    	RequestParams params = new RequestParams();
        params.put("xml", request);
        
        // The callbacks run once the request finishes; onSuccess forwards the body unparsed.
        client.get(apiUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
            	if(handler != null) handler.onShareLoadSucces(response);
            }
            
            @Override
            public void onFailure(Throwable trow, String message) {
                Log.d("myLog", String.valueOf(message));
                if(handler != null) handler.onShareLoadFailure(message);
            }
        });
    }
	
	/**
	 * Treats each char of str as one byte (ISO-8859-1 maps chars 0 to 255 one to one) and gunzips
	 * those bytes; null or empty input comes back unchanged, and input that is not gzip data
	 * throws IOException.
	 */
	public static String decompress(String str) throws IOException {
        if (str == null || str.length() == 0) {
            return str;
        }
        System.out.println("Input String length : " + str.length());
        GZIPInputStream gis = new GZIPInputStream(
                                new ByteArrayInputStream(str.getBytes("ISO-8859-1")));
        BufferedReader bf = new BufferedReader(new InputStreamReader(gis));
        // readLine strips line breaks, so a multi-line text comes back joined: "a\nb" decompresses
        // to "ab".
        String outStr = "";
        String line;
        while ((line=bf.readLine())!=null) {
            outStr += line;
        }
        System.out.println("Output String lenght : " + outStr.length());
        return outStr;
     }
		
	/**
	 * Callbacks of a load: onShareLoadSucces gets the raw reply, onShareLoadFailure a message, and
	 * onShareDataSucces the parsed share.
	 */
	public interface ShareLoaderHandler{
		
		public void onShareLoadSucces(String share_details);
		public void onShareLoadFailure(String error);
		public void onShareDataSucces(ShareData shareData);
	}
	
	
	/**
	 * Inner class, so it reports through the loader's handler field; constructing one starts the
	 * parse at once.
	 */
	public class XMLParser {
	    public XMLParser(String result) {
	    	// escape ampersands so the raw response parses as XML
	    	String xml = result.replace("&", "&#38;");
	    	new ParseAsyncTask().execute(xml);
	    }

	    /**
	     * Runs on the UI thread after parsing. Only the first func element reading getShare starts
	     * extraction, and the loop stops there; if none match, no callback is made at all.
	     */
	    private void extractFuncFromXml(Document doc) {
	        NodeList nList = doc.getElementsByTagName("func");

	        for (int nodeIndex = 0; nodeIndex < nList.getLength(); nodeIndex++) {
	            Node nNode = nList.item(nodeIndex);
	            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
	                Element elem = (Element) nNode;
	                String func = elem.getChildNodes().item(0).getNodeValue();
	                
	                if (func.equals(GET_SHARE)) {
	                    new GetShareAsyncTask().execute(doc);
	                    return;
	                }
	                
	            }
	        }
	    }

	    /**
	     * Runs on a background thread. Every share element refills the same ShareData through its
	     * setters, so with several shares what is kept depends on ShareData.
	     */
	    private ShareData getShareData(Document doc) {
	       
	    	ShareData shareData = new ShareData();
	    	
	    	NodeList nList = doc.getElementsByTagName("share");
	        
	        for (int k = 0; k < nList.getLength(); k++) {
	        	
	        	Element e = (Element) nList.item(k);

                Map<String, String> shareDetails = new HashMap<String, String>();
                // getValue returns "" for a missing tag, so every key is present in the map even
                // when the reply lacks it.
                shareDetails.put("name", getValue(e, "name").toString());
                shareDetails.put("img_url", getValue(e, "img_url"));
                shareDetails.put("shares_id", getValue(e, "shares_id"));
                shareDetails.put("price", getValue(e, "price"));
                shareDetails.put("price_cuppon", getValue(e, "price_cuppon"));
                shareDetails.put("econom", getValue(e, "econom"));
                shareDetails.put("skidka", getValue(e, "skidka"));
                shareDetails.put("offers_exists", getValue(e, "offers_exists"));
                shareData.setShareDetails(shareDetails);
                
                shareData.setDescription(getValue(e, "description"));
           
            } 
		
			return shareData;
	    }
	    
	    /**
	     * Returns the value of the first child only, so text split over several nodes yields just
	     * its first part; a null or childless node gives "".
	     */
	    private String getElementValue(Node elem) {
	        Node child;
	        if (elem != null && elem.hasChildNodes()) {
	            child = elem.getFirstChild();
	            if (child != null)
	                return child.getNodeValue();
	        }
	        return "";
	    }

	    /**
	     * getElementsByTagName searches all descendants, so a matching tag nested deeper inside
	     * item counts too; the first match in document order is used.
	     */
	    public String getValue(Element item, String str) {
	        NodeList n = item.getElementsByTagName(str);
	        return this.getElementValue(n.item(0));
	    }
	    
	    public class ParseAsyncTask extends AsyncTask<String, Void, Document> {

	        /**
	         * Any parse error, including malformed XML, is printed and leaves doc null.
	         */
	        @Override
	        protected Document doInBackground(String... strings) {
	            Document doc = null;
	            try {
	                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	                DocumentBuilder db = factory.newDocumentBuilder();
	                InputSource inStream = new InputSource();
	                
	                inStream.setCharacterStream(new StringReader(strings[0]));
	                doc = db.parse(inStream);
	                
	            }catch (Exception e) {
	                 e.printStackTrace();
	            }
	            return doc;
	        }
	        
	        /**
	         * Runs on the UI thread; a null doc is reported through onShareLoadFailure as a server
	         * error.
	         */
	        @Override
	        protected void onPostExecute(Document doc) {
	            super.onPostExecute(doc);
	            
	            if(doc != null){
	            	extractFuncFromXml(doc);
	            }else if(handler != null){
	            	handler.onShareLoadFailure("Ошибка сервера!");
	            }
	        }
	    }
	    
	    /**
	     * Keeps the element walk off the UI thread; its result reaches onShareDataSucces unless
	     * cancel cleared the handler first.
	     */
	    public class GetShareAsyncTask extends AsyncTask<Document, Void, ShareData> {
	        @Override
	        protected ShareData doInBackground(Document... documents) {
	        	return getShareData(documents[0]);
	        }

	        @Override
	        protected void onPostExecute(ShareData result) {
	            super.onPostExecute(result);
	            if(handler != null) handler.onShareDataSucces(result);
	        }
	    }
	}
}

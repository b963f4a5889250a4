/*
 * Signs the user in, up or out against the API and reports the result through a
 * LoginLoaderHandler. Each call formats an XML request with escaped user input and sends it as the
 * "xml" parameter of a GET, using a persistent cookie store. XMLParser parses the XML reply on an
 * AsyncTask background thread. Back on the main thread, it calls the handler method chosen by the
 * first recognised func element. Transport errors and unparseable replies both reach
 * signInFailure, whichever of the three calls started the request.
 */
package com.lorvafen.blizzard.activity.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvafen.blizzard.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LoginActivityLoader {
	Context cntx;
	/**
	 * Must be set before any request, because the response and parse callbacks use it without a
	 * check.
	 */
	LoginLoaderHandler handler;
	String apiUrl;
	/**
	 * Each request replaces this with a new client, so it always refers to the most recent one.
	 */
	AsyncHttpClient client;
	
	/**
	 * These are the values of the reply's func element; extractFuncFromXml maps each one to a
	 * single handler method.
	 */
	private static String ON_SIGN_IN_COMPLETE  = "onSignInComplete";
	private static String ON_SIGN_OUT_COMPLETE = "onSignOutComplete";
	private static String ON_SIGN_IN_ERROR     = "onSignInError";
	private static String ON_SIGN_UP_COMPLETE  = "onSignUpComplete";
	private static String ON_SIGN_UP_ERROR     = "onSignUpError";

	/**
	 * Holds the last formatted sign-in or sign-up request. signOut sends its template directly and
	 * leaves this unchanged.
	 */
	String request;
	String sign_in_template  = "<request><func>signIn</func><login>%s</login><pass>%s</pass></request>";
	String sign_up_template = "<request><func>signUp</func><login>%s</login><pass>%s</pass><sex>%s</sex></request>";
	String sign_out_template = "<request><func>signOut</func></request>"; 
	
	/**
	 * The unescaped credentials from the latest signIn or signUp call are kept here.
	 */
	private String login;
	private String pass;

	public LoginActivityLoader(Context cntx){
		this.cntx = cntx;
		apiUrl = cntx.getResources().getString(R.string.ApiURL);
	}
	
	public void signIn(String login ,String pass ){
		// For example, login "a&b" is sent as <login>a&amp;b</login>.
		request = String.format(sign_in_template, escapeXml(login) ,escapeXml(pass));
		this.login = login;
		this.pass  = pass ;
		httpRequest(request);		
	}
	
	public void signOut(){
		httpRequest(sign_out_template);
	}
	
	public void signUp(String login ,String pass ,String sex){
		request = String.format(sign_up_template, escapeXml(login) ,escapeXml(pass), escapeXml(sex));
		this.login = login;
		this.pass  = pass;
		httpRequest(request);	
	}
	
	// Keeps user input from changing the structure of the request XML; the other loaders use it too
	static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand must be replaced first. Done later, it would escape the entities just
		// made: "a<b" would become "a&amp;lt;b" instead of "a&lt;b". Quotes pass through
		// unchanged, which is enough for element text.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public void setHandler (LoginLoaderHandler handler) {
		this.handler = handler;
	}
	
	
	private void httpRequest(String request) {
		RequestParams params = new RequestParams();
		params.put("xml", request);
		client = new AsyncHttpClient();
		// The timeout is 500000 ms, about eight minutes and twenty seconds, before the client
		// gives up.
		client.setTimeout(500000);

		PersistentCookieStore myCookieStore = new PersistentCookieStore(cntx);
		client.setCookieStore(myCookieStore);
		
		client.get(apiUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response){
				Log.d("myLog", response);
				// The XMLParser constructor starts its own background parse, so the new object
				// needs no reference kept.
				new XMLParser(response);
			}
			
			@Override
			public void onFailure(Throwable trow, String message) {
				handler.signInFailure();
			}			
		});		
	}	
	
	
	/**
	 * A reply calls at most one of these. If its func elements match none of the known values,
	 * nothing is called.
	 */
	public interface LoginLoaderHandler {
		public void signInHandler ();
		public void signOutHandler ();
		public void signInFailure ();
		public void signInError ();
		public void signUpComplete ();
		public void signUpError ();
	}
	
	public class XMLParser {
		public XMLParser(String response){
			// Every ampersand becomes a character reference so a bare one in the reply cannot
			// break parsing. An entity already present, such as &amp;, then reads back as its
			// literal text.
			String s = response.replace("&", "&#38;");
			new ParseAsyncTask().execute(s);
		}
		
	    private void extractFuncFromXml(Document doc){
	        
	    	// getElementsByTagName searches the whole document in order, so a func element at any
	    	// depth counts. The loop stops at the first matching value.
	    	NodeList nList = doc.getElementsByTagName("func");
	    	Element elem;
	    	Node nNode;

	        for(int nodeIndex =0; nodeIndex < nList.getLength(); nodeIndex++){
	        	nNode = nList.item(nodeIndex);
	        	
	            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
	            	elem = (Element) nNode;
	                // The func text is the value of the element's first child node, so
	                // "<func>onSignInError</func>" gives "onSignInError".
	                String func = elem.getChildNodes().item(0).getNodeValue();
	                
	                if(func.equals(ON_SIGN_IN_COMPLETE)){
	                	handler.signInHandler();
	                	break;
	                }
	                else if(func.equals(ON_SIGN_OUT_COMPLETE)){
	                	handler.signOutHandler();
	                	break;	                	
	                }	                
	                else if(func.equals(ON_SIGN_IN_ERROR)){
	                	handler.signInError();
	                	break;	                	
	                }	 
	                else if(func.equals(ON_SIGN_UP_COMPLETE)){
	                	handler.signUpComplete();
	                	break;	                	
	                }	
	                else if(func.equals(ON_SIGN_UP_ERROR)){
	                	handler.signUpError();
	                	break;	                	
	                }	
	            }
	        }
	    }	
		
		public class ParseAsyncTask extends AsyncTask<String, Void, Document> {
			public ParseAsyncTask(){
			}

			@Override
			protected Document doInBackground(String... strings) {
				// Runs off the main thread. Any parse or configuration error is printed and gives
				// a null document.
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
				
				// Runs on the main thread after the parse; a null document becomes signInFailure.
				if(doc != null){
					extractFuncFromXml(doc);
				}else{
					handler.signInFailure();
				}
			}
		}
	}	
}

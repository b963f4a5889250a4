/*
 * Turns a server XML reply into Handler callbacks. The constructor escapes ampersands and starts
 * ParseAsyncTask, whose Document goes to extractFuncFromXml on the UI thread. There each func
 * element picks one callback. Share and category lists are built from that same Document by two
 * more background tasks. Every task reports through the one shared handler field, and getShare
 * receives the raw reply kept in response.
 */
package com.lorvafen.blizzard.utils;

import android.os.AsyncTask;

import com.lorvafen.blizzard.activity.data.Categories;
import com.lorvafen.blizzard.activity.data.Shares;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses a server XML reply off the main thread, then calls the Handler method named by the text
 * of each func element, or onFailure when the reply does not parse; share and category lists are
 * built in further background tasks.
 */
public class XMLParser {
    /**
     * Builds the category list from an already parsed Document off the UI thread, then hands it to
     * the Handler from onPostExecute.
     */
    public class GetAllCategoryAsyncTask extends AsyncTask<Document, Void, Categories> {

        @Override
        protected Categories doInBackground(Document... documents) {
            return getAllCategoryList(documents[0]);
        }

        @Override
        protected void onPostExecute(Categories result) {
            super.onPostExecute(result);
            handler.getAllCategoryList(result);
        }
    }

    /**
     * Works like the category task, but over share elements.
     */
    public class GetAllSharesAsyncTask extends AsyncTask<Document, Void, Shares> {

        @Override
        protected Shares doInBackground(Document... documents) {
            return getAllShareList(documents[0]);
        }

        @Override
        protected void onPostExecute(Shares result) {
            super.onPostExecute(result);
            handler.getAllShareList(result);
        }
    }

    public class ParseAsyncTask extends AsyncTask<String, Void, Document> {
        @Override
        protected Document doInBackground(String... strings) {
            // Stays null when building the parser or parsing throws; onPostExecute turns that null
            // into onFailure.
            Document doc = null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // With this feature on, a reply that carries a DOCTYPE fails to parse and so
                    // ends in onFailure; a parser without the feature parses without that limit.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // the parser does not support this feature
                }
                DocumentBuilder db = factory.newDocumentBuilder();
                InputSource inStream = new InputSource();
                inStream.setCharacterStream(new StringReader(strings[0]));
                doc = db.parse(inStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {
            super.onPostExecute(doc);
            if (doc!=null){
                extractFuncFromXml(doc);
            } else {
                handler.onFailure();
            }
        }
    }

    /**
     * Callbacks for the outcomes of one reply; each is called from some onPostExecute, so all of
     * them run on the UI thread.
     */
    public interface Handler {
        void getAllShareList(Shares shares);

        void getAllCategoryList(Categories categ);

        void getShare(String data);

        void onSignInComplete();

        void onSignInError();

        void onFailure();
    }

    private Handler handler;
    /**
     * Func texts that select a callback; a func text matching none of them is skipped.
     */
    private static String GET_ALL_SHARE_LIST = "getAllShareList";
    private static String GET_ALL_CATEGORY_LIST = "getAllCategoryList";
    private static String GET_SHARE = "getShare";
    private static String ON_SIGN_IN_COMPLETE = "onSignInComplete";
    private static String ON_SIGN_IN_ERROR = "onSignInError";
    public String func;
    /**
     * The reply as received, before ampersand escaping.
     */
    private String response;

    public XMLParser(String xmlString, Handler handler) {
        this.handler = handler;
        this.response = xmlString;
        // Every ampersand becomes a numeric reference so bare ones parse, e.g. "a&b" reads back as
        // "a&b"; an already written "&amp;" reads back as the literal text "&amp;".
        xmlString = xmlString.replace("&", "&#38;");
        new ParseAsyncTask().execute(xmlString);
    }

    private void extractFuncFromXml(Document doc) {
        NodeList nList = doc.getElementsByTagName("func");
        // Every func element is handled in document order, so two func elements give two
        // callbacks, and a repeated getAllShareList starts two share tasks.
        for (int nodeIndex = 0; nodeIndex < nList.getLength(); nodeIndex++) {
            Node nNode = nList.item(nodeIndex);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) nNode;
                // Only the first child node is read, so the func element is expected to hold just
                // the name as text, e.g. <func>getShare</func>.
                String func = elem.getChildNodes().item(0).getNodeValue();
                if (func.equals(GET_ALL_SHARE_LIST)) {
                    // This loop already runs on the UI thread, so these task results arrive after
                    // every callback made directly in it.
                    new GetAllSharesAsyncTask().execute(doc);
                }
                if (func.equals(GET_ALL_CATEGORY_LIST)) {
                    new GetAllCategoryAsyncTask().execute(doc);
                }
                if (func.equals(GET_SHARE)) {
                    // Receives the whole reply text as received, not the Document.
                    handler.getShare(this.response);
                }
                if (func.equals(ON_SIGN_IN_COMPLETE)) {
                    handler.onSignInComplete();
                }
                if (func.equals(ON_SIGN_IN_ERROR)) {
                    handler.onSignInError();
                }
            }
        }
    }

    /**
     * Each share element, wherever it sits in the tree, becomes one map with seven keys; a missing
     * child tag gives an empty string for that key.
     */
    private Shares getAllShareList(Document doc) {
        Shares shares = new Shares();
        NodeList nList = doc.getElementsByTagName("share");
        for (int i = 0; i < nList.getLength(); i++) {
            Element e = (Element) nList.item(i);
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

    private Categories getAllCategoryList(Document doc) {
        Categories categ = new Categories();
        NodeList nList = doc.getElementsByTagName("podcategory");
        // A fixed entry with id "0" always comes first, so the list holds one more entry than
        // there are podcategory elements, e.g. 3 elements give 4 entries.
        Map<String, String> map1 = new HashMap<String, String>();
        map1.put("name", "Все");
        map1.put("id", "0");
        categ.addCategory(map1);
        for (int i = 0; i < nList.getLength(); i++) {
            Element e = (Element) nList.item(i);
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", getValue(e, "name_podcateg"));
            map.put("id", getValue(e, "id_podcateg"));
            categ.addCategory(map);
        }
        return categ;
    }

    /**
     * Returns the value of the first direct text child, or "" when the node is null or has no text
     * child; <name>Tea</name> gives "Tea", but a CDATA section is not a TEXT_NODE here, so
     * <name><![CDATA[Tea]]></name> gives "".
     */
    private String getElementValue(Node elem) {
        Node child;
        if (elem != null && elem.hasChildNodes()) {
            for (child = elem.getFirstChild(); child != null; child = child
                    .getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    return child.getNodeValue();
                }
            }
        }
        return "";
    }

    /**
     * Searches all descendants, not only direct children, and takes the first match in document
     * order, so a nested element with the same tag name can be the one picked.
     */
    public String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        return this.getElementValue(n.item(0));
    }

}

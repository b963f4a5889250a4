/*
 * Parses an HTML string with Jsoup on a background thread as soon as the object is constructed,
 * then hands the resulting Document to the Handler on the UI thread.
 */
package com.lorvafen.blizzard.utils;

import android.os.AsyncTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AsyncJsoupParser {
    Handler handler;

    public AsyncJsoupParser(String html, Handler handler) {
        this.handler = handler;
        new AsyncParse().execute(html);
    }

    public interface Handler {
        public void onSucces(Document doc);
    }

    class AsyncParse extends AsyncTask<String, Void, Document> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Document doInBackground(String... html) {
            return Jsoup.parse(html[0]);
        }

        protected void onPostExecute(Document result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground returns, so the callback gets the
            // Document only once parsing has finished.
            handler.onSucces(result);
        }
    }

}

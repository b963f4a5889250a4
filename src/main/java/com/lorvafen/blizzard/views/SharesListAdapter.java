/*
 * Adapts a Shares list to rows that show each share's name and an image downloaded on demand.
 * getView fills a recycled or new row, tags its image view with the current position, and shows
 * either a stored bitmap or a placeholder. loadImage starts at most one download per position. The
 * download callback updates any image view tagged with that position and stores the bitmap so
 * later getView calls find it. imagesArray, visiblePositions and bitmaps are the state these steps
 * share.
 */
package com.lorvafen.blizzard.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.Shares;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.nodes.Document;

public class SharesListAdapter extends BaseAdapter {
    Shares shares;
    Context cntx;
    LayoutInflater lInflater;
    /**
     * Every distinct image view that getView has handed out; a recycled row reuses its view, so
     * the list grows only when a new row is inflated.
     */
    ArrayList<ImageView> imagesArray = new ArrayList<ImageView>();
    /**
     * Positions whose download has already been requested, whether or not it has finished.
     */
    ArrayList<Integer> visiblePositions = new ArrayList<Integer>();
    /**
     * Downloaded images, each stored as a map with an Integer "position" key and a "bitmap" key.
     */
    ArrayList<Map<String, Object>> bitmaps = new ArrayList<Map<String, Object>>();
    SharesListView shareslistView;
    Document doc;
    ExecutorService executorService = Executors.newFixedThreadPool(3);
    private Object obj = new Object();

    // конструктор
    public SharesListAdapter(Context context, SharesListView shareslistView, Shares shares) {
        this.shares = shares;
        cntx = context;
        lInflater = (LayoutInflater) cntx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.shareslistView = shareslistView;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return shares.getSize();
    }

    // элемент по позиции
    @Override
    public Map<String, String> getItem(int position) {
        return shares.getShareByPosition(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.shareitem, parent, false);
        }
        TextView tv = (TextView) view.findViewById(R.id.shareText);
        String sharename = shares.getShareByPosition(position).get("name");
        // Names go through Html.fromHtml, so markup and entities are rendered, e.g. "A &amp; B"
        // shows as "A & B".
        tv.setText(Html.fromHtml(sharename));
        ImageView img = (ImageView) view.findViewById(R.id.shareImage);
        // Each image view is kept once, tagged with the position it shows now, so a finished
        // download finds the row that shows its position.
        img.setTag(position);
        if (!imagesArray.contains(img))
            imagesArray.add(img);
        try {
            // The placeholder shows until a bitmap has been stored for this position.
            int index = indexOfBitmap(position);
            if (index >= 0) {
                Bitmap bit = (Bitmap) bitmaps.get(index).get("bitmap");
                img.setImageBitmap(bit);
            } else {
                img.setImageDrawable(cntx.getResources().getDrawable(
                        R.drawable.empty_gallery));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void loadImage(int position) {
        Map<String, String> map = shares.getShareByPosition(position);
        // isVisiblePosition records the position while it checks, so calling loadImage(5) twice
        // starts only one download, even if the first one has not finished or has failed.
        if (!isVisiblePosition(position)) {
            asyncLoad(position, map.get("img_url"));
        }
    }

    private void asyncLoad(int position, String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Responses of any other content type are not passed to onSuccess.
        String[] allowedContentTypes = new String[]{"image/png", "image/jpeg"};
        client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onSuccess(byte[] fileData) {
                Bitmap bit = BitmapFactory.decodeByteArray(fileData, 0,
                        fileData.length);
                // The tag check skips recycled views that now show another position; the Integer
                // tag equals the boxed position, e.g. tag 4 matches position 4.
                for (ImageView img : imagesArray)
                    if (img.getTag().equals(position))
                        img.setImageBitmap(bit);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("position", position);
                map.put("bitmap", bit);
                // The bitmap is stored after the visible views are updated, so rows bound later
                // get it from getView.
                bitmaps.add(map);
            }
        });
    }

    /**
     * Index in bitmaps of the entry stored for position, or -1 when there is none yet.
     */
    private int indexOfBitmap(int position) {
        // A linear scan over bitmaps; loadImage lets each position be downloaded once, so at most
        // one entry matches.
        for (int i = 0; i < bitmaps.size(); i++) {
            if (bitmaps.get(i).get("position").equals(position)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true for a position seen before; otherwise it adds the position and returns false,
     * so only the first call for a given position returns false.
     */
    private Boolean isVisiblePosition(int position) {
        for (int i = 0; i < visiblePositions.size(); i++) {
            if (position == visiblePositions.get(i)) {
                return true;
            }
        }
        visiblePositions.add(position);
        return false;
    }
}

/*
 * Binds coupons from a Cuppons list to rows showing name, coupon number, purchase and expiry
 * dates, price and a square-cropped picture. getView reuses inflated rows through a ViewHolder
 * kept in the row's tag, formats the two date fields and starts an asynchronous image load. The
 * load's listener crops the bitmap and sets it only if the row still wants that image's URL.
 */
package com.lorvafen.blizzard.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.Cuppons;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CupponsAdapter extends BaseAdapter {

    Context cntx;
    ImageLoader imageLoader;
    LayoutInflater inflater;
    
    /**
     * Caches the row's child views so a recycled row skips repeated findViewById calls; isFirst is
     * true only on the call that inflated the row.
     */
    static class ViewHolder
    {
        public TextView name;
        public TextView uniqe_number;
        public TextView add_time;
        public TextView last_time_cuppons;
        public TextView cuppon_price;
        public ImageView image;
        public Boolean isFirst=true;
    }
    Cuppons cuppons;
    public CupponsAdapter(Context cntx,Cuppons cuppons) {
        this.cntx=cntx;
        this.cuppons=cuppons;
        // This lazylist loader is held in the field; getView declares a local of the same name and
        // loads through the universal image loader instead.
        imageLoader=new ImageLoader(cntx);
        inflater = (LayoutInflater)cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return cuppons.getSize();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View vi = convertView;

        ViewHolder holder;
        if (vi == null) {
            vi = inflater.inflate(R.layout.cuppons_list_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) vi.findViewById(R.id.cuppon_image);
            holder.name = (TextView) vi.findViewById(R.id.cuppon_name);
            holder.uniqe_number=(TextView)vi.findViewById(R.id.cuppon_uniqe_number);
            holder.add_time=(TextView)vi.findViewById(R.id.cuppon_add_time);
            holder.last_time_cuppons=(TextView)vi.findViewById(R.id.last_time_cuppons);
            holder.cuppon_price=(TextView)vi.findViewById(R.id.cuppon_price);
            holder.isFirst=true;
            vi.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)vi.getTag();
            holder.isFirst=false;
        }
        
        final ImageView image=holder.image;
        TextView name=holder.name;
        TextView uniqe_number=holder.uniqe_number;
        TextView add_time=holder.add_time;
        final TextView last_time_cuppons=holder.last_time_cuppons;
        TextView cuppon_price=holder.cuppon_price;
        name.setText(Html.fromHtml(cuppons.cuppons.get(position).get("name")));
        // The coupon number is wrapped in bold tags, so Html.fromHtml renders it bold after the
        // label.
        uniqe_number.setText(Html.fromHtml("НОМЕР КУПОНА: <b>"+cuppons.cuppons.get(position).get("uniqe_number")+"</b>"));
        try {
            // Both date fields must match this pattern; a mismatch throws ParseException, which
            // the catch below handles.
            DateFormat df=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
            String dstr=cuppons.cuppons.get(position).get("add_time");
            
            Calendar add=Calendar.getInstance(); 
            add.setTime(df.parse(dstr));
            // Calendar.MONTH is zero-based, hence the +1: a March date gives MONTH 2 and prints
            // month first, as 3/day/year.
            add_time.setText(Html.fromHtml("дата покупки: <br/>"+(add.get(Calendar.MONTH)+1)+"/"+(add.get(Calendar.DAY_OF_MONTH))+"/"+add.get(Calendar.YEAR)));
            
            Calendar add2=Calendar.getInstance(); 
            // Both dates are parsed in one try, so if only this parse fails, the catch also
            // overwrites the already formatted purchase date with its raw string.
            add2.setTime(df.parse(cuppons.cuppons.get(position).get("last_time_cuppons")));
            
            last_time_cuppons.setText(Html.fromHtml("до: <br/>"+(add2.get(Calendar.MONTH)+1)+"/"+(add2.get(Calendar.DAY_OF_MONTH))+"/"+add2.get(Calendar.YEAR)));
        }
        catch(Exception e)
        {
            // fall back to the raw date strings
            add_time.setText(Html.fromHtml("дата покупки: <br/>"+cuppons.cuppons.get(position).get("add_time")));
            last_time_cuppons.setText(Html.fromHtml("до: <br/>"+cuppons.cuppons.get(position).get("last_time_cuppons")));
        }
        cuppon_price.setText("Цена: "+cuppons.cuppons.get(position).get("price")+" тнг.");
        
        // The universal image loader singleton is initialised with a default configuration for
        // this context on every getView call; the options reset the view before loading and cache
        // images in memory and on disc.
        com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

        imageLoader.init(ImageLoaderConfiguration.createDefault(cntx));
        DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheInMemory().cacheOnDisc()
                .build();
        // loadImage hands the bitmap to the listener rather than to a view. The ImageView captured
        // from the holder is set in onLoadingComplete, only while its row still shows this image's
        // coupon; until then a reused row shows the placeholder, not its earlier coupon's image.
        final String img_url = cuppons.cuppons.get(position).get("img");
        image.setImageResource(R.drawable.empty_gallery);
        image.setTag(img_url);
        // The listener closes over the final image and img_url locals, so each load checks the row
        // it was started for.
        imageLoader.loadImage(img_url, options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            // On failure nothing is set, so the row keeps the placeholder.
            @Override
            public void onLoadingFailed(String imageUri, View view,
                    FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                    Bitmap loadedImage) {
                // crop the loaded image to a centered square
                Bitmap dstBmp;
                // For a 400x300 bitmap the crop starts at x = 200 - 150 = 50, y = 0 and takes a
                // 300x300 square; integer division shifts odd differences one pixel left.
                if (loadedImage.getWidth() >= loadedImage.getHeight()){

                    dstBmp = Bitmap.createBitmap(
                            loadedImage, 
                            loadedImage.getWidth()/2 - loadedImage.getHeight()/2,
                            0, 
                            loadedImage.getHeight(), 
                            loadedImage.getHeight()
                            );

                }else{

                    // Portrait case: a 300x400 bitmap gives y = 200 - 150 = 50 and a 300x300
                    // square from (0, 50).
                    dstBmp = Bitmap.createBitmap(
                            loadedImage,
                            0, 
                            loadedImage.getHeight()/2 - loadedImage.getWidth()/2,
                            loadedImage.getWidth(),
                            loadedImage.getWidth() 
                            );
                }
                if (img_url.equals(image.getTag()))
                    image.setImageBitmap(dstBmp);
            }

            // Cancelled loads, like failed ones, leave the placeholder.
            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        return vi;
    }

}

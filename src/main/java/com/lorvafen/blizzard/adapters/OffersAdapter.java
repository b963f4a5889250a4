/*
 * Lists every offer from a ShareData object in one flat list, each row showing its description and
 * a buy button that passes the offer id to OffersActivity.goToBuy. The offer list is read once in
 * the constructor and kept in offers_array.
 */
package com.lorvafen.blizzard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.OffersActivity;
import com.lorvafen.blizzard.activity.data.ShareData;

import java.util.ArrayList;
import java.util.Map;

public class OffersAdapter extends BaseAdapter{

    Context cntx;
    ShareData shareData;
    ArrayList<Map<String,String>> offers_array;
    
    public OffersAdapter(Context cntx,ShareData shareData) {
     this.cntx=cntx;
     this.shareData=shareData;
     offers_array=this.shareData.getOffers().getOffers();
    }

    
    @Override
    public int getCount() {
        return offers_array.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns null for every position; the offer map is reached only through offers_array.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
       
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) cntx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.offer_offers_item, null);
        }

        TextView descTv = (TextView) convertView.findViewById(R.id.offer_offer_item_tv);
        String desc = offers_array.get(position).get("offer_description");
        descTv.setText(desc);
        
        Button buyBtn=(Button) convertView.findViewById(R.id.offer_offer_item_buyBtn);
        // The listener is replaced on each bind and captures the final position, so a recycled row
        // buys its current offer. The click casts the context to OffersActivity and throws
        // ClassCastException for any other context.
        buyBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                OffersActivity activity=(OffersActivity)cntx;
                String offer_id=offers_array.get(position).get("id");
                activity.goToBuy(offer_id);
            }
        });

        return convertView;
    }

    
    
}

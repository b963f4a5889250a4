/*
 * Shows offers from a ShareData object as an expandable list, one group per entry of its groups
 * list, with a buy button on each offer. The constructor builds mGroups at the same indexes as
 * group_Array, so getGroupView reads group text from group_Array while the child methods read
 * mGroups. Pressing buy passes the offer's id to goToBuy on the context, which must be an
 * OffersActivity.
 */
package com.lorvafen.blizzard.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.OffersActivity;
import com.lorvafen.blizzard.activity.data.ShareData;

import java.util.ArrayList;
import java.util.Map;

public class GroupOffersAdapter extends BaseExpandableListAdapter {

    Context cntx;
    ShareData shareData;
    ArrayList<Map<String,String>> offers_Array;
    ArrayList<Map<String,String>> group_Array;
    private ArrayList<ArrayList<Map<String, String>>> mGroups = new ArrayList<ArrayList<Map<String, String>>>();
    
    public GroupOffersAdapter(Context cntx,ShareData shareData){
        this.cntx=cntx;
        this.shareData=shareData;
        offers_Array=this.shareData.getOffers().getOffers();
        group_Array=this.shareData.getOffers().getGroups();

        // collect the offers of each group
        for(int i=0;i<group_Array.size();i++)
        {
            // Offers join a group when their "grouping" equals its "group"; with groups A, B and
            // offers grouped A, B, A, mGroups becomes [[offer 1, offer 3], [offer 2]]. A group
            // with no offers still gets an empty list, which keeps the indexes aligned.
            String group=group_Array.get(i).get("group");
            ArrayList<Map<String,String>> arr=new ArrayList<Map<String,String>>();
            
            for(int y=0;y<offers_Array.size();y++){
                // A group map without "group" makes group null, and this call then throws
                // NullPointerException.
                if(group.equals(offers_Array.get(y).get("grouping"))){
                    Map<String,String> map=offers_Array.get(y);
                    arr.add(map);
                }
            }     
            mGroups.add(arr);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int arg0, int childPosition) {
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) cntx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.offer_group_item, null);
        }
        
        TextView textGroup = (TextView) convertView
                .findViewById(R.id.offer_group_item_tv);
        // The header text is the group's HTML description.
        Spanned desc = Html.fromHtml(group_Array.get(groupPosition).get("group_description"));
        textGroup.setText(desc);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) cntx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.offer_offers_item, null);
        }

        TextView textChild = (TextView) convertView.findViewById(R.id.offer_offer_item_tv);
        // The offer description is set as plain text, unlike the group header.
        String desc = mGroups.get(groupPosition).get(childPosition).get("offer_description");
        textChild.setText(desc);
        
        Button buyBtn=(Button) convertView.findViewById(R.id.offer_offer_item_buyBtn);
        // A new listener replaces the old one on each bind, so a recycled row's button buys the
        // offer now at groupPosition and childPosition.
        buyBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // This cast throws ClassCastException if the adapter was built with any other
                // context.
                OffersActivity activity=(OffersActivity)cntx;
                String offer_id=mGroups.get(groupPosition).get(childPosition).get("id");
                activity.goToBuy(offer_id);
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's list of offer maps, not its map from group_Array.
        return mGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}

/*
 * Builds a two-level list of category owners and their subcategories from a Categories object,
 * with each child row showing a count of matching shares. The constructor groups the subcategories
 * by "owner_id" into catGroups and removes owners that have none. This keeps ownercategories and
 * catGroups index-aligned: group position i reads its header from ownercategories and its children
 * from catGroups. getChildView scans every share to count those whose "podcateg" equals the
 * child's id.
 */
package com.lorvafen.blizzard.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.Categories;
import com.lorvafen.blizzard.activity.data.Shares;

import java.util.ArrayList;
import java.util.Map;

public class ExpandableCategoryAdapter extends BaseExpandableListAdapter {

    ArrayList<Map<String,String>> ownercategories=new ArrayList<Map<String,String>>();
    ArrayList<Map<String,String>> podcategories=new ArrayList<Map<String,String>>();
    private ArrayList<ArrayList<Map<String, String>>> catGroups = new ArrayList<ArrayList<Map<String, String>>>();
    Categories categories;
    Context context;
    Shares shares;

    public ExpandableCategoryAdapter(Categories cat,Context context,Shares shares) {
        categories=cat;
        this.context=context;
        this.shares=shares;
        // These fields hold the same lists as the Categories object, so removing an owner below
        // also removes it from cat.ownersList.
        ownercategories=cat.ownersList;
        podcategories=cat.arrayList;
        
        // group subcategories by owner, dropping owners without any
        for (int i = 0; i < ownercategories.size(); i++) {

            String owner_id = ownercategories.get(i).get("owner_id");
            ArrayList<Map<String, String>> arr = new ArrayList<Map<String, String>>();
            Boolean notEmptyGroup=false;
            // Each subcategory is compared with every owner, so one whose owner_id matches no
            // owner appears in no group. A null owner_id on an owner throws NullPointerException.
            for (int y = 0; y < podcategories.size(); y++) {
                if (owner_id.equals(podcategories.get(y).get("owner_id"))) {
                    Map<String, String> map = podcategories.get(y);
                    arr.add(map);
                    notEmptyGroup=true;
                }
            }
            if(notEmptyGroup==false){
                // Decrementing i keeps the loop on the element that shifted into slot i; with
                // owners A, B, C where B has no subcategories, B is removed and C is checked next
                // at index 1.
                ownercategories.remove(i);
                i--;
            }
            else{
                catGroups.add(arr);
            }
        }
        
    }

    public Object getChild(int groupPosition, int childPosition) {
        return catGroups.get(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.owner_podcategory_item, null);
        }

        ImageView expandable_indicator_img=(ImageView)convertView.findViewById(R.id.expandable_indicator_img);
        
        // The indicator is set on every bind, so a recycled header always matches its current
        // expanded state.
        if (isExpanded){
            expandable_indicator_img.setImageResource(R.drawable.ik14);
        }
        else{
            expandable_indicator_img.setImageResource(R.drawable.ik13);
        }
        
        TextView textGroup = (TextView) convertView.findViewById(R.id.owner_name_tv);
        // The owner name is rendered as HTML.
        Spanned desc = Html.fromHtml(ownercategories.get(groupPosition).get("owner_name"));
        textGroup.setText(desc);
        
        ImageView owner_image=(ImageView)convertView.findViewById(R.id.owner_image);
        // Only owner ids 26, 28 and 3 get a logo; any other id clears a logo left by a reused row. A
        // non-numeric id throws NumberFormatException.
        int owner_id=Integer.valueOf(ownercategories.get(groupPosition).get("owner_id"));
        switch (owner_id) {
            case 26:
                owner_image.setImageResource(R.drawable.ik12);
                break;
            case 28:
                owner_image.setImageResource(R.drawable.ik10);
                break;
            case 3:
                owner_image.setImageResource(R.drawable.ik11);
                break;
          
            default:
                owner_image.setImageDrawable(null);
                break;
        }
        
        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.podcategory_item, null);
        }

        // With shares whose podcateg values are 5, 7, 5 and a child id of 5, count ends at 2.
        // Non-numeric values throw NumberFormatException.
        int count=0;
        
        for(int i=0;i<shares.getSize();i++){
            int shareId=Integer.valueOf(shares.getShareByPosition(i).get("podcateg"));
            int categId=Integer.valueOf(catGroups.get(groupPosition).get(childPosition).get("id"));
            if(shareId==categId)count++;
        }
        
        
        TextView textChild = (TextView) convertView.findViewById(R.id.categoty_name);
        String desc = catGroups.get(groupPosition).get(childPosition).get("name");
        textChild.setText(desc);
        
        // The subcategory id is written into a view of the row as well as being used in the count.
        TextView pocateg_id = (TextView) convertView.findViewById(R.id.podcategory_id);
        pocateg_id.setText(catGroups.get(groupPosition).get(childPosition).get("id"));
        
        TextView counttv = (TextView) convertView.findViewById(R.id.category_count);
        counttv.setText(String.valueOf(count));
        
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return catGroups.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {
        // Returns the owner's list of subcategory maps, not the owner map from ownercategories.
        return catGroups.get(groupPosition);
    }

    public int getGroupCount() {
        return catGroups.size();
    }

    /**
     * Ids are positions: a group's id is its index in catGroups and a child's id is its index
     * within that group.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    

}

/*
 * Binds a Categories list to list rows, each showing a category name and a share count. getView
 * looks up the category at the row's position and scans every share in Shares for a matching
 * "podcateg" id; row 0 instead shows the size of the whole Shares list.
 */
package com.lorvafen.blizzard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.Categories;
import com.lorvafen.blizzard.activity.data.Shares;

public class CategoryAdapter extends BaseAdapter {

    private Context activity;
    Categories newcateg;
    private Shares shares;
    private static LayoutInflater inflater=null;
    private Categories categ;
    int count;
    public CategoryAdapter(Context a,Categories categ,Shares shares) {
        this.activity = a;
        this.shares=shares;
        this.categ=categ;
        // The inflater is a static field, so each new adapter replaces the one held for all
        // instances.
        inflater = (LayoutInflater)activity.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        count=0;
    }

    public int getCount() 
    {
       return categ.getSize();
    }

    /**
     * Returns the position itself, not the category map.
     */
    public Object getItem(int position) 
    {        
        return position;
    }

    public long getItemId(int position)
    {        
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View vi = convertView;
        
        if(convertView==null)
            vi = inflater.inflate(R.layout.category_item, null);
        TextView name = (TextView)vi.findViewById(R.id.categoty_name);
        String categ_name=categ.getCategoryByPosition(position).get("name");
        name.setText(categ_name);
        
        // This local tally shadows the field count; with shares whose podcateg values are 4, 9, 4
        // and a row id of 4 it ends at 2. Integer.valueOf throws NumberFormatException on a
        // non-numeric id.
        int count=0;
        
        for(int i=0;i<shares.getSize();i++){
            int shareId=Integer.valueOf(shares.getShareByPosition(i).get("podcateg"));
            int categId=Integer.valueOf(categ.getCategoryByPosition(position).get("id"));
            if(shareId==categId)count++;
        }
        // the first row shows the total number of shares
        if(position==0)
        {
            TextView categ_count=(TextView)vi.findViewById(R.id.category_count);
            categ_count.setText(String.valueOf(shares.getSize()));
        }
        else
        {
            TextView categ_count=(TextView)vi.findViewById(R.id.category_count);
            categ_count.setText(String.valueOf(count));
        }
        return vi;
    }
    

}

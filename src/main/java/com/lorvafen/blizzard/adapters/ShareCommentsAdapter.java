/*
 * Shows a list of comment maps, each row with the user and a local-format time, the comment text,
 * and an answer rendered from HTML in a fixed green.
 */
package com.lorvafen.blizzard.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvafen.blizzard.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ShareCommentsAdapter extends BaseAdapter {

    ArrayList<Map<String,String>> commentsArray=new ArrayList<Map<String,String>>();
    LayoutInflater inflater;
    public ShareCommentsAdapter(ArrayList<Map<String,String>> commentsArray,Context activity)
    {
        // The list passed in replaces the empty one created at the field, and the adapter reads it
        // on every call.
        this.commentsArray=commentsArray;
        inflater=(LayoutInflater)  activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return commentsArray.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(vi==null)
            vi=inflater.inflate(R.layout.share_comments_fragment_item, null);
     
        
        TextView userTv=(TextView)vi.findViewById(R.id.comment_user_tvs);
        // "time" is in seconds
        Date d =new Date(Long.valueOf(commentsArray.get(position).get("time"))*1000);
        // Date.toLocaleString formats with the device's default locale, placed after the user name
        // and three spaces.
        userTv.setText(commentsArray.get(position).get("user")+"   "+d.toLocaleString());
        
        TextView commentTv=(TextView)vi.findViewById(R.id.comment_tv);
        commentTv.setText(commentsArray.get(position).get("text"));
        
        TextView answerTv=(TextView)vi.findViewById(R.id.answer_tv);
        answerTv.setText(Html.fromHtml(commentsArray.get(position).get("answer")));
        answerTv.setTextColor(Color.parseColor("#486E18"));
        return vi;
    }

}

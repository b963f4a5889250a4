/*
 * Lists question-and-answer pairs from a FAQs object, inflating a row only when no recycled view
 * is given and filling its two text views from the map at that position.
 */
package com.lorvafen.blizzard.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.FAQs;

public class FaqAdapter extends BaseAdapter {

    LayoutInflater inflater;
    FAQs faqs;
    public FaqAdapter(Context cntx,FAQs faqs){
        this.inflater=(LayoutInflater)cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.faqs=faqs;
    }
    @Override
    public int getCount() {
        // The count is read from faqs.arr on each call.
        return faqs.arr.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position, not the FAQ map.
        return arg0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        if (convertView == null) {

            vi = inflater.inflate(R.layout.faq_fragment_list_item, null);
        }

        TextView quest = (TextView) vi.findViewById(R.id.question_tv);
        TextView answ = (TextView) vi.findViewById(R.id.answer_tv);

        // The question is set as plain text, while the answer is parsed with Html.fromHtml so its
        // markup is rendered.
        quest.setText(faqs.arr.get(position).get("question"));

        Spannable text = (Spannable) Html.fromHtml(faqs.arr.get(position).get("answer"));
        answ.setText(text);

        return vi;
    }

}

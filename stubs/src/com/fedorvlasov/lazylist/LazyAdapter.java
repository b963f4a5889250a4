// Stand-in for LazyList's LazyAdapter: the app's SharesListAdapter rows, each row's image loaded
// through ImageLoader.
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.Shares;
import com.lorvafen.blizzard.views.SharesListAdapter;

public class LazyAdapter extends SharesListAdapter {
    private final ImageLoader imageLoader;

    public LazyAdapter(Context context, Shares shares) {
        super(context, null, shares);
        imageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        imageLoader.DisplayImage(getItem(position).get("img_url"), (ImageView) view.findViewById(R.id.shareImage));
        return view;
    }
}

/*
 * A ListView whose rows come from a LazyAdapter over a Shares list. The context-only constructor
 * shows an empty list at once, while the attribute constructor sets no adapter until setShares is
 * called, and setShares builds a new adapter on every call.
 */
package com.lorvafen.blizzard.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.fedorvlasov.lazylist.LazyAdapter;
import com.lorvafen.blizzard.activity.data.Shares;

public class SharesListView extends ListView {
    private String xml;
    LazyAdapter adapter;
    private Context context;
    private Shares shares;

    public SharesListView(Context context) {
        super(context);
        this.context = context;
        adapter = new LazyAdapter(context, new Shares());
        this.setAdapter(adapter);
    }

    public SharesListView(Context context, AttributeSet attr) {
        super(context,attr);
        this.context = context;
    }

    /**
     * Установка параметров списка
     *
     * @param shares Shares. Список акции
     */
    public void setShares(Shares shares) {
        this.shares = shares;
        adapter = new LazyAdapter(context, shares);
        this.setAdapter(adapter);
    }

    public void addShare() {

    }

    public Shares getShares() {
        // Null until setShares has been called.
        return shares;
    }
}

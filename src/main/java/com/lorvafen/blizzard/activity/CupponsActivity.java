/*
 * Lists the active coupons and opens a coupon's details on tap. CupponActivityLoader fetches the
 * list and calls back into this activity through its Handler interface. On success the list gets
 * an adapter and the data is kept for click lookups. On an error or a failure the progress panel
 * is hidden and an error dialog is built. A menu item closes the screen.
 */
package com.lorvafen.blizzard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.Cuppons;
import com.lorvafen.blizzard.activity.loader.CupponActivityLoader;
import com.lorvafen.blizzard.adapters.CupponsAdapter;
import com.lorvafen.blizzard.utils.ErrorDialogBuilder;

public class CupponsActivity extends SherlockFragmentActivity implements CupponActivityLoader.Handler {

	LinearLayout cuppons_progress_bar;
	ListView cuppons_list_view;
	CupponActivityLoader cupponLoader;
	/**
	 * Set only when the list arrives; the click handler reads it.
	 */
	Cuppons cuppons;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuppons);
        
        cuppons_progress_bar = (LinearLayout)findViewById(R.id.cuppons_progress_bar);
        cuppons_list_view = (ListView)findViewById(R.id.cuppons_list_view);
        
        cupponLoader = new CupponActivityLoader(this);
        cupponLoader.setHandler(this);
        // The result comes back asynchronously through onGetActiveCuppons, onGetActiveCupponsError
        // or onFailure.
        cupponLoader.getActiveCuppons();
        
        cuppons_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	 @Override
        	 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		 Intent intent = new Intent(CupponsActivity.this, CupponDataActivity.class);        			
					// The position indexes cuppons.cuppons directly, so the adapter's rows must
					// keep that list's order. Rows only exist after the adapter is set in the same
					// callback that fills this field.
					intent.putExtra("cuppon_id", cuppons.cuppons.get(position).get("cuppon_id"));
				startActivity(intent);
        	 }
        });
        
    }
    
    private void setProgress(Boolean progress){
    	if(progress){
    		cuppons_list_view.setVisibility(View.GONE);
    		cuppons_progress_bar.setVisibility(View.VISIBLE);
    	} else {
    		cuppons_list_view.setVisibility(View.VISIBLE);
    		cuppons_progress_bar.setVisibility(View.GONE);
    	}
    }

	@Override
	public void onGetActiveCuppons(Cuppons cuppons) {
		setProgress(false);
		CupponsAdapter cupponsAdapter = new CupponsAdapter(this, cuppons);
		cuppons_list_view.setAdapter(cupponsAdapter);
		// The adapter and this field both use the same Cuppons object, which keeps row positions
		// and lookups in step.
		this.cuppons = cuppons;
	}

	@Override
	public void onGetActiveCupponsError(String ErrorMessage) {
		setProgress(false);
		// Passes a title and the loader's message to the dialog builder.
		new ErrorDialogBuilder(this,"Ошибка",ErrorMessage);
	}
	
	/**
	 * This screen only requests the active list, so the all-coupons callbacks are left empty.
	 */
	@Override
	public void onGetAllCupponsComplete(Cuppons cuppons) {
	
		
	}

	@Override
	public void onGetAllCupponsError(String ErrorMessage) {
		
		
	}

	/**
	 * Network-level failure, as distinct from an error reported by the server.
	 */
	@Override
	public void onFailure() {
		setProgress(false);
		new ErrorDialogBuilder(this).showInetDialog();
	}




	
	
	
	
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.return_menu, menu);
    	return true;
    }

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_return_back:
			finish();
			break;
						
		}
		// Returns true for every item, including ones that match no case.
		return true;
	}
    
}

/*
 * Shows the FAQ list in a non-cancelable dialog. When its view is created it starts a FaqLoader
 * with itself as the handler, and the loader reports back through onGetFaqComplete, onGetFaqError
 * or onFailure. A successful result is wrapped in a FaqAdapter and put in the list, and each
 * callback swaps the progress bar for the list. setContext must be called before the dialog is
 * shown, because that context is handed to both the loader and the adapter.
 */
package com.lorvafen.blizzard.activity.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.FAQs;
import com.lorvafen.blizzard.activity.loader.FaqLoader;
import com.lorvafen.blizzard.adapters.FaqAdapter;

import org.jsoup.nodes.Document;

public class FaqDialogFragment extends DialogFragment implements FaqLoader.Handler {
	
	Context cntx;
	ListView answerListView;
	LinearLayout progress_bar;
	View vi;
	
	public FaqDialogFragment setContext(Context cntx){
		this.cntx = cntx; 
		return this;
	}
	
	public FaqDialogFragment setProfileResponse(Document p_res){
		
		return this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().setTitle("FAQ's");
		getDialog().setCancelable(false);
		
		View vi = inflater.inflate(R.layout.faq_fragment, null);
		
		// cntx is whatever setContext stored. The fragment's own context is not used here.
		FaqLoader faqLoader = new FaqLoader(cntx);
		faqLoader.setHandler(this);
		faqLoader.getFaq();
		
		return vi;
	}
	
	/**
	 * true shows the progress bar and hides the list; false does the reverse. It uses getView(),
	 * so it does nothing before onCreateView has returned or once the view is destroyed.
	 */
	private void setProgress(Boolean flag){
		if (getView() == null) return;
		if (flag){
			getView().findViewById(R.id.faq_progress_bar).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.faq_list_view).setVisibility(View.GONE);
		}else{
			getView().findViewById(R.id.faq_progress_bar).setVisibility(View.GONE);
			getView().findViewById(R.id.faq_list_view).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onGetFaqComplete(FAQs faqs) {
		// The dialog is gone: there is no list to fill.
		if (getView() == null) return;
		// Reveals the list before filling it, so an empty FAQs result shows an empty list and not
		// the progress bar.
		setProgress(false);
		ListView lv = (ListView) getView().findViewById(R.id.faq_list_view);
		
		FaqAdapter adapter = new FaqAdapter(cntx, faqs);
		lv.setAdapter(adapter);
		
	}

	@Override
	public void onGetFaqError() {
		setProgress(false);
	}

	@Override
	public void onFailure() {
		setProgress(false);
	}
	
}

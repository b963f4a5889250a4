/*
 * Displays a list of comments, each a string map, through a ShareCommentsAdapter. setComments must
 * run before the view is created, since onCreateView passes the list held at that moment to the
 * adapter.
 */
package com.lorvafen.blizzard.activity.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.adapters.ShareCommentsAdapter;

import java.util.ArrayList;
import java.util.Map;

public class ShareCommentsFragment extends Fragment {
	
	ArrayList<Map <String, String >> commentsArray;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View vi = inflater.inflate(R.layout.share_comments_fragment, null);
		
		ShareCommentsAdapter adapter = new ShareCommentsAdapter(commentsArray, getActivity());
		ListView lv = (ListView) vi.findViewById(R.id.share_comment_list);
		lv.setAdapter(adapter);
		
		return vi;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Only stores the reference. A new list set after onCreateView does not reach the adapter
	 * already built.
	 */
	public void setComments(ArrayList<Map <String, String >> arr){
		this.commentsArray = arr;
	}

}

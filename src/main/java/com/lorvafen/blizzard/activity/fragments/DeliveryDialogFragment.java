/*
 * A dialog where the buyer picks courier delivery or self-pickup, enters contact data and hands
 * the result to the hosting BuyActivity. onCreateView starts loading delivery towns through
 * DeliveryTownsLoader, then binds the views and listeners. When loading completes, fill_Regions
 * fills the region spinner, and each region choice refills the town spinner from the shared
 * deliveryTowns data. The confirm button runs check_address_delivery, which checks the required
 * fields, builds a parameter map for the chosen mode and passes it to buyWithDelivery. setContext
 * must be called before the dialog is shown, because the loader and the error dialogs use cntx.
 */
package com.lorvafen.blizzard.activity.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.BuyActivity;
import com.lorvafen.blizzard.activity.data.DeliveryTowns;
import com.lorvafen.blizzard.activity.loader.DeliveryTownsLoader;
import com.lorvafen.blizzard.utils.ErrorDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeliveryDialogFragment extends DialogFragment{
 	
	RadioGroup delivery_type_radiogroup;
	LinearLayout blizzard_delivery;
	LinearLayout self_delivery;
	Spinner delivery_regions_spinner;
	Spinner delivery_towns_spinner;
	EditText other_city_text;
	Button confirm_address_btn;
	Button cancel_address_btn;
    Context cntx;
    /**
     * Set only in onDeliveryComplete. fill_Regions, the region listener, check_address_delivery
     * and findTownIdByName all read it.
     */
    DeliveryTowns deliveryTowns;
    
    /**
     * Town names for the selected region followed by the trailing "Другой" entry; replaced on each
     * region choice.
     */
    ArrayList<String> towns_data = new ArrayList<String>();
    
    public DeliveryDialogFragment setContext(Context cntx) {
    	this.cntx = cntx;
	    return this;
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInsanceState){
		getDialog().setTitle("Способ доставки");
		
		// Loading starts before the spinners below are looked up, so fill_Regions needs
		// delivery_regions_spinner assigned by the time onDeliveryComplete arrives.
		deliveryTownsAjax();
		
		View vi = inflater.inflate(R.layout.delivery_fragment, null);
		
		
		delivery_type_radiogroup = (RadioGroup) vi.findViewById(R.id.delivery_type_radioGroup);
		blizzard_delivery = (LinearLayout) vi.findViewById(R.id.blizzard_delivery_linearlayout);
		self_delivery = (LinearLayout) vi.findViewById(R.id.self_delivery_linearlayout);
		
		other_city_text = (EditText) vi.findViewById(R.id.other_city_text);
		
		confirm_address_btn = (Button) vi.findViewById(R.id.confirm_address_btn);
		cancel_address_btn = (Button) vi.findViewById(R.id.cancel_address_btn);
		
		
		
		delivery_type_radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only one of the two input blocks is visible at a time; check_address_delivery
				// reads whichever mode is checked.
				switch(checkedId){
				case R.id.blizzard_delivery_radio:
					blizzard_delivery.setVisibility(View.VISIBLE);
					self_delivery.setVisibility(View.GONE);
				break;
				
				case R.id.self_delivery_radio:
					blizzard_delivery.setVisibility(View.GONE);
					self_delivery.setVisibility(View.VISIBLE);
				break;
				
				default:
					
				break;
				
				}
				
			}
			
		});
		delivery_regions_spinner = (Spinner) vi.findViewById(R.id.delivery_regions_spinner);
		delivery_towns_spinner = (Spinner) vi.findViewById(R.id.delivery_towns_spinner);

		delivery_towns_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				Adapter adapter = delivery_towns_spinner.getAdapter();
				String item = adapter.getItem(position).toString();
				// The "Другой" entry, always last in towns_data, shows the free-text town field
				// and gives it focus; any real town hides the field again.
				if (item.equals("Другой")){
					other_city_text.setVisibility(View.VISIBLE);
					other_city_text.requestFocus();
				}else{
					other_city_text.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		
		cancel_address_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				getDialog().dismiss();
			}
		});
		
		confirm_address_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				check_address_delivery();
			}
		});
		
		
		EditText blizzard_phone_text = (EditText) vi.findViewById(R.id.blizzard_delivery_phone_text);
		blizzard_phone_text.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		return vi;
	}
    
    private void deliveryTownsAjax() {
    	DeliveryTownsLoader deliveryLoader = new DeliveryTownsLoader(cntx);
    	deliveryLoader.setHandler(new DeliveryTownsLoader.Handler() {
			
			@Override
			public void onFailure() {
				// On either failure an error dialog is shown and this dialog is closed; any
				// exception thrown while doing so is swallowed.
				try{
					ErrorDialogBuilder builder = new ErrorDialogBuilder(cntx);
					builder.showInetDialog();
					getDialog().dismiss();
				}catch(Exception e){
					
				}
			}
			
			@Override
			public void onDeliveryError() {
				try{
					ErrorDialogBuilder builder = new ErrorDialogBuilder(cntx);
					builder.showServerDialog();
					getDialog().dismiss();
				}catch (Exception e){
					
				}
			}
			
			@Override
			public void onDeliveryComplete(DeliveryTowns towns) {
				deliveryTowns = towns;
				fill_Regions();
			}
		});
    	
		deliveryLoader.loadTowns();
		
	}

	private void fill_Regions(){
		final ArrayList<String> region_data = new ArrayList<String>();
		// region_data keeps the order of deliveryTowns.regions, so one spinner position indexes
		// both lists; check_address_delivery relies on this.
		for (int i=0; i<deliveryTowns.regions.size(); i++){
			region_data.add((String) deliveryTowns.regions.get(i).get("region_name"));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, region_data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		delivery_regions_spinner.setAdapter(adapter);
		delivery_regions_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
					// A fresh list is built on each selection, so towns from the previously chosen
					// region never carry over.
					towns_data = new ArrayList<String>();
					
					String selected_region_name = region_data.get(position);
					String region_id = "";
					
					// The region id is found by name; if two regions share a name, the last one
					// wins.
					for (int i=0; i<deliveryTowns.regions.size();i++){
						String region_name = (String) deliveryTowns.regions.get(i).get("region_name");
							if (region_name.equals(selected_region_name)){
								region_id = (String) deliveryTowns.regions.get(i).get("id");
							}
					}
					// Towns whose region_id equals that id are listed in source order, and then
					// "Другой" is appended, so the spinner is never empty. For a region with two
					// towns, the adapter holds three items.
					for (int y=0;y<deliveryTowns.towns.size();y++){
						if (region_id.equals(deliveryTowns.towns.get(y).get("region_id"))){
							towns_data.add(deliveryTowns.towns.get(y).get("town_name"));
						}
					}
					towns_data.add("Другой");
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, towns_data);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
					delivery_towns_spinner.setAdapter(adapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		
		});
	}
	
	private void check_address_delivery(){
		// In courier mode, checking stops at the first empty required field, which gets an error
		// mark. The comment field is optional.
		if (delivery_type_radiogroup.getCheckedRadioButtonId() == R.id.blizzard_delivery_radio){
			
			EditText other_city_text = (EditText) getView().findViewById(R.id.other_city_text); 
			
			EditText blizzard_delivery_fio_text = (EditText) getView().findViewById(R.id.blizzard_delivery_fio_text); 
			EditText blizzard_delivery_phone_text = (EditText) getView().findViewById(R.id.blizzard_delivery_phone_text); 
			EditText blizzard_delivery_address = (EditText) getView().findViewById(R.id.blizzard_delivery_address); 
			EditText blizzard_delivery_information = (EditText) getView().findViewById(R.id.blizzard_delivery_information);
			
			// No towns yet (the request is still running): nothing can be sent.
			if (delivery_towns_spinner.getAdapter() == null) return;
			String selected_city = delivery_towns_spinner.getAdapter().getItem(delivery_towns_spinner.getSelectedItemPosition()).toString();
			
			if (selected_city.equals("Другой")){
				if (check_void_edit_text(other_city_text)) return;
			}
			if(check_void_edit_text(blizzard_delivery_fio_text)) return;
			if(check_void_edit_text(blizzard_delivery_phone_text)) return;
			if(check_void_edit_text(blizzard_delivery_address)) return;

			
			// Looking up by position works because region_data mirrors the order of
			// deliveryTowns.regions.
			String region_id = (String) deliveryTowns.regions.get(delivery_regions_spinner.getSelectedItemPosition()).get("id");
			// town_id stays "0" when a free-text city is given; otherwise it is resolved from the
			// selected town name.
			String town_id = "0";
			String other_city = "";
			if (selected_city.equals("Другой")){
				other_city = other_city_text.getText().toString();
			}else{
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) delivery_towns_spinner.getAdapter();
				town_id = findTownIdByName(adapter.getItem(delivery_towns_spinner.getSelectedItemPosition()));
			}
			
			
			String phone = blizzard_delivery_phone_text.getText().toString();
			String address = blizzard_delivery_address.getText().toString();
			String information = blizzard_delivery_information.getText().toString();
			String fio = blizzard_delivery_fio_text.getText().toString();
			
			Map<String,String> map = new HashMap<String,String>();
			map.put("d_fullname",fio);
			map.put("d_phone", phone);
			map.put("d_adres", address);
			map.put("d_comment", information);
			// delivery "1" marks courier mode; the pickup branch below sends "2" with its own keys
			// ending in 2.
			map.put("delivery", "1");
			map.put("region_list", region_id);
			map.put("cities_list", town_id);
			map.put("othercity", other_city);
			
			
			// The host activity must be a BuyActivity, or this cast throws.
			BuyActivity activity = (BuyActivity) getActivity();

			activity.buyWithDelivery(map);
			
			getDialog().dismiss();
			
		}
		if (delivery_type_radiogroup.getCheckedRadioButtonId() == R.id.self_delivery_radio){
			/*Запрос на самовывоз*/
			
			EditText self_delivery_fio = (EditText) getView().findViewById(R.id.self_delivery_fio_text);
			// Pickup needs only a name and a phone; the town comes from its own spinner.
			EditText self_delivery_phone_text = (EditText) getView().findViewById(R.id.self_delivery_phone_text);
			Spinner self_delivery_towns_spinner = (Spinner) getView().findViewById(R.id.self_delivery_towns_spinner);
			
			if(check_void_edit_text(self_delivery_fio)) return;
			if(check_void_edit_text(self_delivery_phone_text)) return;
			
			Map<String,String> map = new HashMap<String,String>();
			map.put("d_fullname2",self_delivery_fio.getText().toString());
			map.put("d_phone2", self_delivery_phone_text.getText().toString());
			// Pickup sends the selected town's display text, not an id.
			map.put("towns", self_delivery_towns_spinner.getSelectedItem().toString());
			map.put("delivery", "2");
			
			BuyActivity activity = (BuyActivity) getActivity();
			activity.buyWithDelivery(map);
			
			getDialog().dismiss();
		}
	}
	
	/**
	 * Returns true when the field is exactly empty and marks it with an error. Text made only of
	 * spaces passes.
	 */
	private Boolean check_void_edit_text(EditText et){
		if (et.getText().toString().equals("")){
			et.setError("Обязательное поле");
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Scans every town; the last match wins, and "" is returned when no name matches.
	 */
	private String findTownIdByName(String item_name){
		String town_id = "";
		for (int i=0; i<deliveryTowns.towns.size(); i++){
			if (deliveryTowns.towns.get(i).get("town_name").equals(item_name)){
				town_id = deliveryTowns.towns.get(i).get("town_id");
			}
		}
		return town_id;
		
	}
    
}

/*
 * A dialog for editing the user's profile, prefilled from a jsoup Document holding the profile
 * response and saved through UserActivityLoader. The builder-style setters setContext,
 * setProfileResponse and setUserLoader must all be called before the dialog is shown. onCreateView
 * reads doc and cntx, and the save path calls userLoader. Spinner positions map to stored values
 * through the cityCodes and birth-date resource arrays, both when loading and when saving.
 */
package com.lorvafen.blizzard.activity.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.loader.UserActivityLoader;
import com.lorvafen.blizzard.utils.ArrayUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jsoup.nodes.Document;

public class EditProfileDialog extends DialogFragment {
	
	Document doc;
	Context cntx;
	UserActivityLoader userLoader;
	
	public EditProfileDialog setContext(Context cntx) {
	    this.cntx = cntx;
	    return this;
	}
	
	public EditProfileDialog setProfileResponse(Document doc){
		this.doc = doc;
		return this;
	}
	
	public EditProfileDialog setUserLoader(UserActivityLoader userLoader){
		this.userLoader = userLoader;
		return this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		getDialog().setTitle("Изменить профиль");
		// Back and outside taps do not close the dialog; only the two buttons dismiss it.
		getDialog().setCancelable(false);
		
		View vi = inflater.inflate(R.layout.edit_profile_fragment, null);
		
		final EditText fio_etv = (EditText) vi.findViewById(R.id.fio_etv);
		// Each value comes from the first element with that tag. The response must contain fio,
		// phone, pol, town_id and birth_date elements, since first() returns null when none
		// matches.
		fio_etv.setText(doc.select("fio").first().text());
		
		final EditText phone_etv = (EditText) vi.findViewById(R.id.phone_etv);
		phone_etv.setText(doc.select("phone").first().text());
		
		final Spinner pol_spinner = (Spinner) vi.findViewById(R.id.pol_spinner);
		String pol = doc.select("pol").first().text();
		// Values "1" and "2" select the same spinner positions, and anything else leaves the
		// default position. Saving writes the position back as the value, so position equals code.
		if (pol.equals("1")){
			pol_spinner.setSelection(1);
		}
		if (pol.equals("2")){
			pol_spinner.setSelection(2);
		}
		
		final Spinner city_spinner = (Spinner) vi.findViewById(R.id.city_spinner);
		int town_id = Integer.valueOf(doc.select("town_id").first().text());
		int[] citys_id = cntx.getResources().getIntArray(R.array.cityCodes);
		String[] city_names = cntx.getResources().getStringArray(R.array.cityNames);
		
		// The spinner position is the index of town_id within cityCodes; saving reverses this by
		// reading cityCodes at the selected position.
		int index= ArrayUtils.indexOf(citys_id,town_id);
		
		city_spinner.setSelection(index);

		final Spinner year_spinner = (Spinner) vi.findViewById(R.id.year_spinner);
		final Spinner month_spinner = (Spinner) vi.findViewById(R.id.month_spinner);
		final Spinner day_spinner = (Spinner) vi.findViewById(R.id.day_spinner);
		
		// The date is expected as dd-MM-yyyy. "05-03-1990" gives day 5, getMonth 2 plus one for
		// month 3, and year 1990, each looked up in its own resource array. A parse failure leaves
		// all three date spinners unset.
		String birth_date = doc.select("birth_date").first().text();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		
		
		try {
			Date d  = sdf.parse(birth_date);
			int day = d.getDate();
			String[] days_array = cntx.getResources().getStringArray(R.array.birdth_day);
			day_spinner.setSelection(ArrayUtils.indexOf(days_array, day));
			
			int month = d.getMonth();
			String[] month_array = cntx.getResources().getStringArray(R.array.birdth_month);
			month_spinner.setSelection(ArrayUtils.indexOf(month_array, month+1));

			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			int year = cal.get(Calendar.YEAR);
			String[] year_array = cntx.getResources().getStringArray(R.array.birdth_years);
			year_spinner.setSelection(ArrayUtils.indexOf(year_array, year));
		
			
		} catch (Exception e) {
			
		}
		
		Button edit_profile_cancel = (Button) vi.findViewById(R.id.edit_profile_cancel);
		edit_profile_cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				getDialog().dismiss();
			}
		});
		
		Button edit_profile_btn = (Button) vi.findViewById(R.id.edit_profile_btn);
		edit_profile_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				int pol_position = pol_spinner.getSelectedItemPosition();
				String pol = String.valueOf(pol_position);
				
				int city_position = city_spinner.getSelectedItemPosition();
				// Turns the selected position back into the numeric city code that the server
				// expects, the reverse of the lookup made on load.
				String city = String.valueOf(cntx.getResources().getIntArray(R.array.cityCodes)[city_position]);
					
				String year = cntx.getResources().getStringArray(R.array.birdth_years)[year_spinner.getSelectedItemPosition()];
				String month = cntx.getResources().getStringArray(R.array.birdth_month)[month_spinner.getSelectedItemPosition()];
				String day = cntx.getResources().getStringArray(R.array.birdth_day)[day_spinner.getSelectedItemPosition()];

				// The date is rebuilt as day-month-year from the resource entries at the chosen
				// positions.
				String new_birdth_date = day+"-"+month+"-"+year;
				
				String new_fio = fio_etv.getText().toString();
				saveProfile(new_fio, phone_etv.getText().toString(), pol, city , new_birdth_date);
			}
		});
		
		return vi;
	}

	private void saveProfile(String fio, String phone, String pol, String city, String birth_date) {
		// The dialog is dismissed first, and then editProfile sends the new values.
		getDialog().dismiss();
		
		
		userLoader.editProfile(fio, phone, pol, city, birth_date);
		
	}

}

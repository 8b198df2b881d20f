/*
 * Shows a variant's BANDWIDTH attribute as a bold header in the fragment's media playlist detail
 * view, replacing any earlier header. Any other attributes appear in an info dialog. The
 * background step only stores the attribute map, and all view work runs in onPostExecute on the UI
 * thread.
 */
package com.seldevan.hls.playersimulator;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class BandwidthTask extends AsyncTask<Map, Void, Void> {

	final StreamFragment fragment;
	Map bandwidthAttributes;

	BandwidthTask(StreamFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	protected Void doInBackground(Map... params) {
		this.bandwidthAttributes = params[0];
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		String item = (String) this.bandwidthAttributes.get("BANDWIDTH");
		StringBuffer header = new StringBuffer();
		if (item == null)
		{
			header.append(this.fragment.getActivity().getString(R.string.bandwidth_attribute_undefined));
		}
		else
		{
			try
			{
				int value = Integer.parseInt((String) this.bandwidthAttributes.get("BANDWIDTH"));
				// Groups the thousands with dots: 1500000 formats as "1,500,000" under Locale.US
				// and then becomes "1.500.000".
				String strValue = String.format(Locale.US, "%,d", value).replace(',', '.');
				header.append(fragment.getActivity().getString(R.string.bandwidth_attribute_part_1));
				header.append(strValue);
				header.append(fragment.getActivity().getString(R.string.bandwidth_attribute_part_2)); 
				// Gather and show extra attributes
				boolean isEmpty = true;
				List<String> extraAttributes = new ArrayList<String>();
				// Every non-null attribute other than BANDWIDTH becomes a "KEY=value" line, such
				// as RESOLUTION=1280x720. The dialog, titled with the fragment's short URI,
				// appears only if at least one such line exists.
				for (String key : (Set<String>) this.bandwidthAttributes.keySet())
				{
					String extraValue = (String) this.bandwidthAttributes.get(key);
					if (extraValue != null)
					{
						if (key.compareTo("BANDWIDTH") != 0)
						{
							extraAttributes.add(new String(key + "=" + extraValue));
							isEmpty = false;
						}
					}
				}
				if (!isEmpty)
				{
					CharSequence[] items = new CharSequence[extraAttributes.size()];
					int index = 0;
					for (String extra : extraAttributes)
					{
						items[index] = extra;
						index++;
					}
					this.fragment.showInfoDialog(this.fragment.shortUri, items);				
				}
			}
			catch (NumberFormatException ex)
			{
				// Parsing fails before anything else is appended, so a non-numeric BANDWIDTH
				// leaves only this message in the header and shows no dialog.
				header.append(this.fragment.getActivity().getString(R.string.bandwidth_format_incorrect)); 
			}
		}

		// A missing detail view or any other failure here is swallowed, so the header is simply
		// not shown.
		try
		{
			String bandwidthInfo = header.toString();
	        // Needs to run on UI thread
	        if (this.fragment.rootView != null)
			{
				LinearLayout playlistInfoLayout = (LinearLayout) this.fragment.rootView.findViewById(R.id.mediaPlaylistDetailView);
				if (playlistInfoLayout.getChildCount() > 0)
				{
					playlistInfoLayout.removeAllViews();
				}
				TextView informationView = new TextView(this.fragment.getActivity());
				informationView.setText(bandwidthInfo);
				informationView.setTypeface(null, Typeface.BOLD);
				playlistInfoLayout.addView(informationView);
			}		    
		}
		catch (Exception ex2)
		{
			// Nothing
		}
	}
}

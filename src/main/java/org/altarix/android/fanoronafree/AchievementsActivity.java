/*
 * Shows the player's achievements as a list. onCreate binds the layout's ListView to a RowAdapter
 * over the static Achievements.achievements array. The adapter reads each achievement's progress
 * from the default shared preferences every time a row is drawn, so rows always show the stored
 * counters rather than a cached copy.
 */
package org.altarix.android.fanoronafree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class AchievementsActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.achievements);
		
		final ListView grid = (ListView) findViewById(R.id.achievementsListView);
		grid.setAdapter(new RowAdapter(Achievements.achievements));
	}
	
	//
	// The RowAdapter class knows how to fill in rows of the award list
	//
	private class RowAdapter extends BaseAdapter
	{
		private final Context context;
		private final SharedPreferences prefs;
		private final Achievements.Achievement[] achievements;
		
		public RowAdapter(Achievements.Achievement[] _achievements)
		{
			this.context = getApplicationContext();
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			achievements = _achievements;
		}
		
		@Override
		public int getCount()
		{
			return achievements.length;
		}
		
		@Override
		public Object getItem(int position)
		{
			// Rows are built straight from the array by position, so no item object or row id is
			// exposed to the list.
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		// Get a rendered row for a particular award.
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row;
			// A recycled row from the ListView is reused; a new row is inflated only when none is
			// offered.
			if (convertView == null) {
				row = inflater.inflate(R.layout.achievement_row, null);
			} else {
				row = convertView;
			}
			Achievements.Achievement a = achievements[position];
			TextView titleDesc = (TextView) row.findViewById(R.id.rowTitleDescTextView);
			// The row text is the title and description, a blank line, then progress as counter
			// over threshold, for example "3/5".
			titleDesc.setText(a.getTitleDesc(context) + "\n\n" + a.getCounter(prefs) + "/" + a.threshold);
			ImageView trophy = (ImageView) row.findViewById(R.id.rowTrophyImageView);
			// Both branches set an image, so a recycled row never keeps the trophy of the row it
			// showed before.
			if (a.achieved(prefs)) {
				trophy.setImageResource(R.drawable.trophy);
			} else {
				trophy.setImageResource(R.drawable.trophy_outline);
			}
			return row;
		}
	}
}

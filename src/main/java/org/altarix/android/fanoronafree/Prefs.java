/*
 * Settings screen for the player's preferences. If no name is stored yet, it first copies the name
 * from the external-storage identity file into preferences, so the name field shows that recovered
 * value. Edits to the name are routed through Leaderboard.setName, which also mirrors the name to
 * the file and posts it to the leaderboard server.
 */
package org.altarix.android.fanoronafree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Prefs extends PreferenceActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        if (!p.contains("name"))
        {
            Leaderboard.IdentCacheFile identCacheFile = new Leaderboard.IdentCacheFile(this);
            String name = identCacheFile.getName();
            if (name != null)
            {
                SharedPreferences.Editor ed = p.edit();
                ed.putString("name", name);
                ed.commit();
            }
        }

        addPreferencesFromResource(R.xml.preferences);
        Preference namePref = findPreference("name");
        namePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Returning true lets the framework persist the value as well; setName has
                    // already committed the same key and started the server update.
                    Leaderboard l = new Leaderboard(getApplicationContext());
                    l.setName(newValue.toString());
                    return true;
                }
            });
    }
}

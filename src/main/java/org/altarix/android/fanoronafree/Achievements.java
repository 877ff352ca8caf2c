/*
 * Defines fixed achievements, each a counter kept in the app's default SharedPreferences and
 * earned once the counter reaches its threshold. incrAchievementCounter increments a counter and
 * notifies the registered listener only when that increment first crosses the threshold. The
 * static achievements array lists the defined achievements for iteration.
 */
package org.altarix.android.fanoronafree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Achievements {
	private static final String ACHIEVEMENT_PREF_KEY_PREFIX = "ACHIEVEMENT_";
	
	/**
	 * title_id and desc_id are string resource ids; id builds the preference key, and threshold is
	 * the count needed to earn the achievement.
	 */
	public static class Achievement {
		public final int title_id;
		public final int desc_id;
		public final int id;
		public final int threshold;
		public Achievement(int _title_id, int _desc_id, int _id, int _threshold) {
			title_id = _title_id;
			desc_id = _desc_id;
			id = _id;
			threshold = _threshold;
		}
		/**
		 * Keys depend only on id, so renumbering an achievement orphans its stored counter; for
		 * example id 13 stores under ACHIEVEMENT_13_COUNTER.
		 */
		public String prefKeyPrefix() {
			return ACHIEVEMENT_PREF_KEY_PREFIX + id + "_";
		}
		private String counterKey() {
			return prefKeyPrefix() + "COUNTER";
		}
		public int getCounter(SharedPreferences prefs) {
			return getCounter(prefs, 0);
		}
		public int getCounter(SharedPreferences prefs, int defValue) {
			return prefs.getInt(counterKey(), defValue);
		}
		public void setCounter(SharedPreferences prefs, int counter) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(counterKey(), counter);
			// commit() writes to storage synchronously, so the new value is readable by the next
			// getCounter call.
			edit.commit();
		}
		public void clearCounter(SharedPreferences prefs) {
			setCounter(prefs, 0);
		}
		/**
		 * A counter absent from preferences reads as 0, so nothing counts as achieved before its
		 * first increment.
		 */
		public boolean achieved(SharedPreferences prefs) {
			return (getCounter(prefs) >= threshold);
		}
		public String getTitleDesc(Context context) {
			return (getTitle(context) + ": " + getDesc(context));
		}
		public String getTitle(Context context) {
			return context.getResources().getString(title_id);
		}
		public String getDesc(Context context) {
			return context.getResources().getString(desc_id);
		}
	}
	
	public final static Achievement BIG_CAPTURE = new Achievement(
			R.string.ach_title_big_capture, R.string.ach_desc_big_capture, 1, 1);
	public final static Achievement MEGA_CAPTURE = new Achievement(
			R.string.ach_title_mega_capture, R.string.ach_desc_mega_capture, 2, 1);
	public final static Achievement SHORT_RAMPAGE = new Achievement(
			R.string.ach_title_short_rampage, R.string.ach_desc_short_rampage, 3, 1);
	public final static Achievement LONG_RAMPAGE = new Achievement(
			R.string.ach_title_long_rampage, R.string.ach_desc_long_rampage, 4, 1);
	public final static Achievement EASY_WIN = new Achievement(
			R.string.ach_title_easy_win, R.string.ach_desc_easy_win, 5, 1);
	public final static Achievement MEDIUM_WIN = new Achievement(
			R.string.ach_title_medium_win, R.string.ach_desc_medium_win, 6, 1);
	public final static Achievement HARD_WIN = new Achievement(
			R.string.ach_title_hard_win, R.string.ach_desc_hard_win, 7, 1);
	public final static Achievement VERY_HARD_WIN = new Achievement(
			R.string.ach_title_very_hard_win, R.string.ach_desc_very_hard_win, 8, 1);
	public final static Achievement STRONG_VICTORY = new Achievement(
			R.string.ach_title_strong_victory, R.string.ach_desc_strong_victory, 9, 1);
	public final static Achievement DECISIVE_VICTORY = new Achievement(
			R.string.ach_title_decisive_victory, R.string.ach_desc_decisive_victory, 10, 1);
	public final static Achievement OVERWHELMING_VICTORY = new Achievement(
			R.string.ach_title_overwhelming_victory, R.string.ach_desc_overwhelming_victory, 11, 1);
	public final static Achievement VETERAN = new Achievement(
			R.string.ach_title_veteran, R.string.ach_desc_veteran, 13, 10);
	public final static Achievement LIGHTNING_PLAY = new Achievement(
			R.string.ach_title_lightning_play, R.string.ach_desc_lightning_play, 14, 1);
	
	/**
	 * BIG_CAPTURE through LIGHTNING_PLAY appear here in declaration order.
	 */
	public final static Achievement[] achievements = { BIG_CAPTURE, MEGA_CAPTURE,
			SHORT_RAMPAGE, LONG_RAMPAGE, EASY_WIN, MEDIUM_WIN, HARD_WIN, VERY_HARD_WIN,
			STRONG_VICTORY, DECISIVE_VICTORY, OVERWHELMING_VICTORY, VETERAN, LIGHTNING_PLAY };
	
	public static interface IAchievementListener {
		public void onAchievementAchieved(Context context, Achievement achievement);
	}
	
	private Context context;
	private IAchievementListener achievementListener = null;
	public Achievements(Context _context) {
		context = _context;
	}
	public void setAchievementListener(IAchievementListener _achievementListener) {
		achievementListener = _achievementListener;
	}

	/**
	 * The earned state is read before incrementing so the listener fires exactly once. For
	 * VETERAN, with a threshold of 10, going from 9 to 10 notifies, while going from 10 to 11 does
	 * not.
	 */
	public void incrAchievementCounter(Achievement achievement) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean achievedBefore = achievement.achieved(prefs);
		int counter = achievement.getCounter(prefs);
		achievement.setCounter(prefs, counter + 1);
		if (!achievedBefore) {
			boolean achievedAfter = achievement.achieved(prefs);
			if (achievedAfter) {
				achievementListener.onAchievementAchieved(context, achievement);
			}
		}
	}
}

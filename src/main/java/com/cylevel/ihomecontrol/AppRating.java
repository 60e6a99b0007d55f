/*
 * Decides when to ask the user to rate the app or to ask for help. It combines flags held in
 * memory with counters and dates kept in the "AppRater" shared preferences. Setting up a rule, the
 * second visit to the partner page, or didSetupNest raises flagShouldShowAlert. checkShowAlert
 * later reads the stored state and shows at most one prompt, and each button press returns through
 * handleAlertSelection, which saves the user's choice. Only the preferences outlast the process;
 * both flags start false again after a restart.
 */
package com.cylevel.ihomecontrol;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

class AppRating {
	/**
	 * Set by didSetupRule and cleared by setNumberOfRules, so a change in the rule count only
	 * counts when it follows a rule setup in this process.
	 */
	private static boolean flagDidSetupRule = false;
	private static boolean flagShouldShowAlert = false;
	
	private static final String kRulesNum       = "numberOfRules";
	private static final String kPartnersVisits = "partnerPageVisits";
	private static final String kDontShowAgain = "dontShowAgain";
	private static final String kAlertDate = "alertDate";
	private static final String kRemindDate = "remindDate";
	
	private static final int remindDays = 30;
	private static final int delayDays = 30;
	
	private static final String prefsName = "AppRater";

	private static final String rateOption = "Rate the app";
	private static final String remindOption = "Remind me later";
	private static final String noThanksOption = "No Thanks";
	private static final String satisfiedOption = "I'm Satisfied";
	private static final String helpOption = "Help Please";

	static void setNumberOfRules(int rules) {
		SharedPreferences prefs = HomeCenter.getSharedPreferences(prefsName);

		int previous = prefs.getInt(kRulesNum, 0);		
		prefs.edit().putInt(kRulesNum, rules).apply();
		
		// Prompts after the first rule (0 to 1) and the third (2 to 3). Other steps, or count
		// changes with no prior didSetupRule, only update the stored number.
		if (flagDidSetupRule && ((previous == 0 && rules == 1) || (previous == 2 && rules == 3))) {
			flagDidSetupRule = false;
			flagShouldShowAlert = true;
		}
	}
	
	static void didSetupRule() {
		flagDidSetupRule = true;
	}
	
	static void didVisitPartnersPage() {
		SharedPreferences prefs = HomeCenter.getSharedPreferences(prefsName);

		// The count is stored across launches, so the second visit ever raises the flag, not the
		// second of each session; later visits do not.
		int visits = prefs.getInt(kPartnersVisits, 0) + 1;
		prefs.edit().putInt(kPartnersVisits, visits).apply();
		
		if (visits == 2) {
			flagShouldShowAlert = true;
		}
	}
	
	static void didSetupNest() {
		flagShouldShowAlert = true;
	}
	
	/**
	 * Checks run in order. A stored "don't show again" stops everything. A help-delay date that
	 * has not yet passed blocks all prompts. A reminder date holds back the first prompt and shows
	 * the rating reminder once it has passed.
	 */
	static void checkShowAlert(final Context ctx) {
		SharedPreferences prefs = HomeCenter.getSharedPreferences(prefsName);

		boolean dontShowAgain = prefs.getBoolean(kDontShowAgain, false);
		if (dontShowAgain) {
			return;
		}
		
		long alertDate = prefs.getLong(kAlertDate, 0);		
		long now = System.currentTimeMillis()/1000;

		// Dates are epoch seconds. Once the help delay has passed it is removed and forces a
		// prompt, but a reminder date below can still hold that prompt back.
		if (alertDate > 0) {
			if (now > alertDate) {
				prefs.edit().remove(kAlertDate).apply();				
				flagShouldShowAlert = true;				
			} else {
				return;
			}
		}
		
		long remindDate = prefs.getLong(kRemindDate, 0);
		if (remindDate > 0) {
			if (now > remindDate) {
				prefs.edit().remove(kRemindDate).apply();

				HomeCenter.alertWithCompletion(ctx, "How's it going?", "We hope your experience is still great. Please rate the app or let us know if you need help.", null, rateOption, helpOption, new CompletionHandler() {					
					@Override
					public void handle(Object data) {
						handleAlertSelection(ctx, (String) data);
					}
				});
			}
			// While any reminder date is stored, the first-time prompt never shows, even when a
			// flag is raised.
			return;
		}
	
		if (flagShouldShowAlert) {
			// Cleared before the alert is shown, so one trigger yields one prompt.
			flagShouldShowAlert = false;
			
			HomeCenter.alertWithCompletion(ctx, "Hi There!", "We hope you are enjoying your experience.\n\nIf not, we would love to help!", null, satisfiedOption, helpOption, new CompletionHandler() {					
				@Override
				public void handle(Object data) {
					handleAlertSelection(ctx, (String) data);
				}
			});
		}
	}

	/**
	 * Receives the title of the pressed button; null ends prompting for good. Help and Remind
	 * store a date 30 days ahead (30*24*60*60 = 2,592,000 seconds). Satisfied opens the rating
	 * question, and Rate or No Thanks end prompting.
	 */
	private static void handleAlertSelection(final Context ctx, String title) {
		SharedPreferences prefs = HomeCenter.getSharedPreferences(prefsName);
		SharedPreferences.Editor prefsEditor = prefs.edit();		
		
		if (title == null) {
			
			prefsEditor.putBoolean(kDontShowAgain, true).apply();
			
		} else if (title.equals(helpOption)) {
			
			long now = System.currentTimeMillis()/1000;				
			prefsEditor.putLong(kAlertDate, now + delayDays*24*60*60).apply();
			
			// Requires ctx to be a MainActivity; the direct onResume call lets it act on the
			// requested support action.
			MainActivity.requestedAction = RequestedAction.Support;
			((MainActivity) ctx).onResume();

		} else if (title.equals(satisfiedOption)) {
			HomeCenter.alertWithCompletion(ctx, "Glad to hear it!", "Would you mind taking a moment to rate the app?\n\nOur team really appreciates hearing great feedback!", noThanksOption, rateOption, remindOption, new CompletionHandler() {					
				@Override
				public void handle(Object data) {
					handleAlertSelection(ctx, (String) data);
				}
			});

		} else if (title.equals(rateOption)) {
			Context context = ctx.getApplicationContext();
			String appPackageName = context.getPackageName();

			// A phone without an app store has nothing to open the link with.
			try {
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			
			// Set even when no store app could open the link, so the prompt does not come back.
			prefsEditor.putBoolean(kDontShowAgain, true).apply();
		
		} else if (title.equals(remindOption)) {

			long now = System.currentTimeMillis()/1000;				
			prefsEditor.putLong(kRemindDate, now + remindDays*24*60*60).apply();

		} else if (title.equals(noThanksOption)) {

			prefsEditor.putBoolean(kDontShowAgain, true).apply();

		}
	}
}

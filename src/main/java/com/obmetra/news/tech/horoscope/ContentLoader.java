/*
 * Runs on a worker thread to load the daily screen. It reads the saved sign, name and birth date
 * into the owning fragment, then fetches today's or tomorrow's text and waits for it. It puts the
 * user's first name into that text, then posts two UI-thread steps in order: EntityBindRunnable
 * fills the views, then ViewBindRunnable wires the buttons. ContentCallback also writes the raw
 * text into the shared one-slot results array on the UI thread, so the slot's value when binding
 * runs depends on which write came last.
 */
package com.obmetra.news.tech.horoscope;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.HoroscopeFetcher;

import java.util.Calendar;
import java.util.Date;

import bolts.Task;

class ContentLoader implements Runnable {

    final DailyContentFragment owner;

    ContentLoader(DailyContentFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Stops before touching preferences when the fragment has no activity or the activity is
        // closing.
        if (owner.activity == null ||owner.activity.isFinishing()) return;
        owner.isTomorrow = ((DailyContentActivity)owner.activity).isTomorrow();
        final SharedPreferences preferences = owner.getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        owner.zodiacSign = preferences.getString("Zodiac", "");
        owner.userName = preferences.getString("astroUserName", "");
        owner.dateOfBirth = preferences.getString("DateOfBirth", "");
        Date now = new Date();
        // now feeds only the entity and the date title; the fetch below uses its own Calendar,
        // shifted by the same day.
        if(owner.isTomorrow)
            now = new Date(now.getTime() + DateUtils.DAY_IN_MILLIS);
        DailyContentEntity entity;
        final String[] results = new String[1];
        try {
            try {
                final Calendar c = Calendar.getInstance();
                if(owner.isTomorrow)
                    c.add(Calendar.DATE, 1);
                // Calendar.MONTH is zero-based, so for 5 March the call gets day 5 and month 2.
                Task<String> task = HoroscopeFetcher.fetchHoroscope(
                        c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), owner.getContext(), preferences);

                // Registered before the wait, so ContentCallback also runs once the task finishes
                // and posts the raw text separately from the binding posted below.
                task.continueWith(new ContentCallback(this, results, preferences));
                // This is a worker thread: the text is awaited, so the entity and its bind have it.
                task.waitForCompletion();
                results[0] = task.getResult();

                // The placeholder "<Zodiac>" is replaced with the first word of the name, so "Ana
                // Maria" gives "Ana"; an empty name replaces it with an empty string.
                if(results[0] != null && owner.userName != null) {
                    String name = owner.userName;
                    if(owner.userName != null && owner.userName.length() > 0)
                        name = owner.userName.split(" ")[0];
                    results[0] = results[0].replace("<Zodiac>", name);
                }

            } catch(Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e, owner.getActivity());
            }

            // Built even when the fetch failed, in which case results[0] is null.
            entity = new DailyContentEntity(owner.dateOfBirth, now, owner.userName, results[0]);

            if(owner.activity != null && !owner.activity.isFinishing()) {
                try {
                    owner.activity.runOnUiThread(new EntityBindRunnable(this, entity, results, now));
                }catch(Exception e){
                    ErrorReporter.reportException(e, owner.getActivity());
                }
            }

            // Posted after the bind runnable, so the buttons are wired once the content binding
            // has been queued.
            owner.activity.runOnUiThread(new ViewBindRunnable(this));
        } catch(Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, owner.getContext());
        }
    }
}

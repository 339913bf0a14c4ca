/*
 * Runs on the UI thread to bind the loader's entity and date into the fragment's root view. The
 * text is read from the shared slot when the runnable runs, not when it is posted, so it sees the
 * latest write.
 */
package com.obmetra.news.tech.horoscope;

import java.util.Date;

class EntityBindRunnable implements Runnable {
    final ContentLoader loader;
    final DailyContentEntity entity;
    final String[] results;
    final Date date;

    EntityBindRunnable(ContentLoader loader, DailyContentEntity entity, String[] results,
                       Date date) {
        this.loader = loader;
        this.entity = entity;
        this.results = results;
        this.date = date;
    }

    @Override
    public void run() {
        loader.owner.bindContent(entity, results[0], date, loader.owner.rootView);
    }
}

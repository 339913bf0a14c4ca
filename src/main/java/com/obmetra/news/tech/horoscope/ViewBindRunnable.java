/*
 * Runs on the UI thread, posted last by ContentLoader, to attach the fragment's button click
 * handlers.
 */
package com.obmetra.news.tech.horoscope;

class ViewBindRunnable implements Runnable {
    final ContentLoader loader;

    ViewBindRunnable(ContentLoader loader) {
        this.loader = loader;
    }
    @Override
    public void run() {
        loader.owner.setupButtons(loader.owner.rootView);
    }
}

/*
 * Shows a compatibility score and text for two zodiac signs, one for the user and one for a
 * partner, and lets either sign be changed through a shared picker dialog. onCreateView inflates
 * the layout and calls bindViews, which looks up the views, loads the icon ids, reads both saved
 * signs from the "data" preferences and draws the start state through updateZodiacViews(3).
 * Tapping either half of the screen loads the sign grid into one Dialog, and each sign's listener
 * saves the choice under "YourZodiac" or "PartnerZodiac", rereads it into its field and redraws.
 * updateZodiacViews keeps the score hidden until a partner sign exists, then looks up the
 * description and score string resources for the pair in either order. A broadcast receiver
 * registered in onCreateView and unregistered in onDestroy turns the displayed texts into a
 * plain-text share.
 */
package com.obmetra.news.tech.horoscope;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.NetworkChecker;
import com.obmetra.news.tech.ads.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * State lives in the view fields bound by bindViews and in the two sign strings, which mirror the
 * "data" preferences; the picker listeners, updateZodiacViews and the share receiver all read
 * fields that bindViews sets.
 */
public class compatibilityMatchFragment extends Fragment {

    ImageView yourSignImage, partnerSignImage;
    TextView youText, yourPartnerText, scoreText, descriptionText, titleText;
    /**
     * Sign names as saved in preferences, such as "Leo"; "Default" is the fallback when nothing
     * was saved. Each picker listener writes the preference first and then rereads it into one of
     * these.
     */
    String yourZodiac, partnerZodiac;
    /**
     * Points at the "data" preferences file; the editor below is created once in bindViews and
     * reused by every picker listener.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * One Dialog serves both pickers: each open replaces its content view, so the sign listeners
     * have to be bound again after that.
     */
    Dialog dialog;
    LinearLayout partnerCompatLayout, yourCompatLayout;
    Button yourZodiacButton, partnerZodiacButton;
    /**
     * Used only for the internet status put into the event field maps in updateZodiacViews.
     */
    NetworkChecker networkChecker;
    /**
     * Captured in bindViews; the listeners use it for the Application passed to AnalyticsTracker.
     */
    Activity activity;
    /**
     * Holds the receiver made by the most recent onCreateView, which is the one onDestroy
     * unregisters.
     */
    private ShareReceiver shareReceiver;
    /**
     * Raw map from sign name to drawable id, filled in bindViews. updateZodiacViews casts get()
     * results to int, so a sign looked up there has to be a key here, because a null result cannot
     * be unboxed.
     */
    Map zodiacIcons = new HashMap();

    //now we will bind the partner zodiac dialog
    private void bindPartnerZodiacDialog() {
        // Must run after dialog.setContentView(R.layout.changezodiaclayout), because findViewById
        // searches the dialog's current content. Each call replaces the listener on the twelve
        // sign views, so running it again on a later open just rebinds them.
        dialog.findViewById(R.id.Aries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved under "PartnerZodiac" in the "data" file, the key bindViews reads at
                // start-up, so the pick is still there when the screen is built again.
                preferencesEditor.putString("PartnerZodiac", "Aries");
                // commit() writes synchronously, so the reread on the next line sees the new
                // value.
                preferencesEditor.commit();
                // The field is refreshed from preferences rather than set directly, so it equals
                // what was saved; updateZodiacViews reads the field, so this step has to come
                // before the redraw.
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                // Flag 2 marks a partner change; with a real sign now saved, the full score branch
                // of updateZodiacViews runs.
                updateZodiacViews(2);
                // Cancelled after the redraw, so the new result is already on screen when the
                // picker closes.
                dialog.cancel();
                // A new AnalyticsTracker per tap; the label is the chosen sign, under the
                // Compatibility_Partner_Dialog name.
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Aries");
            }
        });

        // Each following handler repeats the Aries steps with its own name. The saved string has
        // to match a zodiacIcons key and a resource-name prefix exactly, letter case included, or
        // the redraw's lookups fail.
        dialog.findViewById(R.id.Taurus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Taurus");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Taurus");
            }
        });

        dialog.findViewById(R.id.Gemini).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Gemini");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Gemini");
            }
        });

        dialog.findViewById(R.id.Cancer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Cancer");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Cancer");
            }
        });

        dialog.findViewById(R.id.Leo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Leo");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Leo");
            }
        });

        dialog.findViewById(R.id.Virgo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Virgo");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Virgo");
            }
        });

        dialog.findViewById(R.id.Libra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Libra");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Libra");
            }
        });

        dialog.findViewById(R.id.Scorpio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Scorpio");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Scorpio");
            }
        });

        dialog.findViewById(R.id.Sagittarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Sagittarius");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Sagittarius");
            }
        });

        dialog.findViewById(R.id.Capricorn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Capricorn");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Capricorn");
            }
        });

        dialog.findViewById(R.id.Aquarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Aquarius");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Aquarius");
            }
        });

        dialog.findViewById(R.id.Pisces).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("PartnerZodiac", "Pisces");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                updateZodiacViews(2);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog", "Pisces");
            }
        });
    }


    //now we will bind your zodiac dialog
    private void bindYourZodiacDialog() {
        // Same pattern as bindPartnerZodiacDialog, but it writes "YourZodiac", passes flag 1 and
        // logs under Compatibility_You_Dialog. Both pickers use the same sign ids in
        // changezodiaclayout, so whichever bind method ran last decides what a tap does.
        dialog.findViewById(R.id.Aries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Aries");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                // Flag 1: if no partner sign is saved yet, only the user's icon and button text
                // change, and the score stays hidden.
                updateZodiacViews(1);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Aries");
            }
        });

        dialog.findViewById(R.id.Taurus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Taurus");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Taurus");
            }
        });

        dialog.findViewById(R.id.Gemini).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Gemini");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Gemini");
            }
        });

        dialog.findViewById(R.id.Cancer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Cancer");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Cancer");
            }
        });

        dialog.findViewById(R.id.Leo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Leo");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Leo");
            }
        });

        dialog.findViewById(R.id.Virgo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Virgo");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Virgo");
            }
        });

        dialog.findViewById(R.id.Libra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Libra");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Libra");
            }
        });

        dialog.findViewById(R.id.Scorpio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Scorpio");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Scorpio");
            }
        });

        dialog.findViewById(R.id.Sagittarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Sagittarius");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);
                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Sagittarius");
            }
        });

        dialog.findViewById(R.id.Capricorn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Capricorn");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);

                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Capricorn");
            }
        });

        dialog.findViewById(R.id.Aquarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Aquarius");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);

                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Aquarius");
            }
        });

        dialog.findViewById(R.id.Pisces).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor.putString("YourZodiac", "Pisces");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                updateZodiacViews(1);

                dialog.cancel();
                new AnalyticsTracker().sendEventWithLabel((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog", "Pisces");
            }
        });
    }

    /**
     * This runs super.onDestroy() first and then drops the receiver that onCreateView registered through
     * getActivity().
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(shareReceiver);
        } catch (Exception e) {
            // the receiver may not be registered
        }
    }

    /**
     * Listens for the custom action android.intent.action.SHARE_COMPATIBILITY, so a share starts
     * from a broadcast of that action rather than from a view in this fragment.
     */
    private class ShareReceiver extends BroadcastReceiver {
        //for sharing the compatibility check
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Any exception other than ActivityNotFoundException ends in the empty outer catch, so
            // the broadcast is dropped without any message.
            try {
                // descriptionText is only filled in the partner branch of updateZodiacViews, so
                // empty text means no pair has been shown yet and there is nothing to share.
                if (descriptionText.getText() == null || descriptionText.getText().length() == 0) {
                    Toast.makeText(getActivity(), "Please select your partner zodiac", Toast.LENGTH_SHORT).show();
                } else {
                    // Five lines in screen order: the title, the user's sign name, the partner's
                    // sign name, the score with its percent sign, then the description.
                    String shareText = titleText.getText() + "\n" + yourZodiacButton.getText() + "\n" + partnerZodiacButton.getText() + "\n" + scoreText.getText() + "\n" + descriptionText.getText();
                    // A plain-text ACTION_SEND, so any app that accepts text can appear in the
                    // chooser.
                    Intent whatsAppIntent = new Intent();
                    whatsAppIntent.setAction(Intent.ACTION_SEND);
                    whatsAppIntent.setType("text/plain");
                    whatsAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    whatsAppIntent.putExtra(Intent.EXTRA_SUBJECT, "AstroGuru!\n");
                    // The link comes from the shareUrl preference when it is set, otherwise from
                    // the built-in default, and it is appended after a blank line.
                    String shareUrl = preferences.getString("shareUrl", "https://play.google.com/store/apps/details?id=com.fortune.astroguru");
                    shareText += "\n\n";
                    shareText += shareUrl;
                    whatsAppIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    try {
                        // createChooser lets the user pick the target app; the share event is
                        // logged only when starting the chooser did not throw.
                        startActivity(Intent.createChooser(whatsAppIntent, "Share Compatibility Match"));
                        AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                        analyticsTracker.sendUserEvent((com.obmetra.news.tech.Application) getActivity().getApplication(), "Compatibility Match Share");
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "No App Available", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    //show/hide and fill the sign images, buttons, score and description; flag 1 = your zodiac changed, 2 = partner zodiac changed, 3 = initial load
    public void updateZodiacViews(int flag) {
        // Compares, ignoring case, against "Default", the preference fallback, and against the
        // literal text "null"; either means no partner yet. Then only the user's side is drawn,
        // and the score, title and description are hidden with INVISIBLE, which keeps their space
        // in the layout.
        if (partnerZodiac.equalsIgnoreCase("null") || partnerZodiac.equalsIgnoreCase("Default")) {
            // The int cast unboxes the map value, so yourZodiac has to be one of the twelve sign
            // keys at this point.
            yourSignImage.setImageResource((int) zodiacIcons.get(yourZodiac));
            // getZodiacName turns the sign into its display string, e.g. "Leo" reads the string
            // resource named leo.
            yourZodiacButton.setText(getZodiacName(yourZodiac, getActivity()));
            yourSignImage.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.INVISIBLE);
            scoreText.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.INVISIBLE);
        } else {
            // Partner branch: everything is made visible, and both icons and both button texts are
            // refreshed, whichever flag triggered the call.
            descriptionText.setVisibility(View.VISIBLE);
            scoreText.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            partnerSignImage.setImageResource((int) zodiacIcons.get(partnerZodiac));
            partnerSignImage.setVisibility(View.VISIBLE);
            partnerZodiacButton.setText(getZodiacName(partnerZodiac, getActivity()));
            yourSignImage.setImageResource((int) zodiacIcons.get(yourZodiac));
            yourZodiacButton.setText(getZodiacName(yourZodiac, getActivity()));
            yourSignImage.setVisibility(View.VISIBLE);
            // Colours the partner button's text and outline with the sign's colour; setStroke
            // takes a width in pixels, here 5. The cast requires the button background to be a
            // GradientDrawable. A name outside the twelve leaves the previous colour in place.
            switch (partnerZodiac) {
                case "Aries":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aries));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.aries));
                    break;
                case "Taurus":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.taurus));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.taurus));
                    break;
                case "Gemini":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.gemini));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.gemini));
                    break;
                case "Cancer":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.cancer));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.cancer));
                    break;
                case "Leo":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.leo));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.leo));
                    break;
                case "Virgo":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.virgo));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.virgo));
                    break;
                case "Libra":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.libra));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.libra));
                    break;
                case "Scorpio":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.scorpio));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.scorpio));
                    break;
                case "Sagittarius":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.sagittarius));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.sagittarius));
                    break;
                case "Capricorn":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.capricorn));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.capricorn));
                    break;
                case "Aquarius":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aquarius));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.aquarius));
                    break;
                case "Pisces":
                    partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.pisces));
                    ((GradientDrawable) partnerZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.pisces));
                    break;
                default:
                    break;
            }

            // The same colouring for the user's button, done on every redraw in this branch, so
            // both buttons match their current signs.
            switch (yourZodiac) {
                case "Aries":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aries));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.aries));
                    break;
                case "Taurus":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.taurus));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.taurus));
                    break;
                case "Gemini":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.gemini));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.gemini));
                    break;
                case "Cancer":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.cancer));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.cancer));
                    break;
                case "Leo":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.leo));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.leo));
                    break;
                case "Virgo":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.virgo));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.virgo));
                    break;
                case "Libra":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.libra));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.libra));
                    break;
                case "Scorpio":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.scorpio));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.scorpio));
                    break;
                case "Sagittarius":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.sagittarius));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.sagittarius));
                    break;
                case "Capricorn":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.capricorn));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.capricorn));
                    break;
                case "Aquarius":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aquarius));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.aquarius));
                    break;
                case "Pisces":
                    yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.pisces));
                    ((GradientDrawable) yourZodiacButton.getBackground()).setStroke(5, getActivity().getResources().getColor(R.color.pisces));
                    break;
                default:
                    break;
            }

            // Resource names are built in both orders because a pair may be defined only once. For
            // you Leo and partner Aries the names are Leo_Aries_desc and Aries_Leo_desc, and the
            // score names follow the same pattern ending in _score.
            String keyForDescription = yourZodiac + "_" + partnerZodiac + "_desc";
            String keyForReverseDescription = partnerZodiac + "_" + yourZodiac + "_desc";
            String keyForScore = yourZodiac + "_" + partnerZodiac + "_score";
            String keyForReverseScore = partnerZodiac + "_" + yourZodiac + "_score";

            // getIdentifier returns 0 when no string resource of that name exists in the app
            // package.
            int resId = getActivity().getResources().getIdentifier(keyForDescription, "string", getActivity().getPackageName());
            int reverseResId = getActivity().getResources().getIdentifier(keyForReverseDescription, "string", getActivity().getPackageName());
            int scoreResId = getActivity().getResources().getIdentifier(keyForScore, "string", getActivity().getPackageName());
            int reverseScoreResId = getActivity().getResources().getIdentifier(keyForReverseScore, "string", getActivity().getPackageName());

            String description = "";
            // The user-first name wins, and the reverse one is used only when the forward lookup
            // returned 0. If both are 0, getString throws Resources.NotFoundException, so every
            // pair needs at least one of its two orders defined.
            if (resId == 0) {
                description = getActivity().getResources().getString(reverseResId);
            } else {
                description = getActivity().getResources().getString(resId);
            }

            String score = "";
            if (scoreResId == 0) {
                // The percent sign is added here, so a score string of 85 is shown as 85%; the
                // same fallback rule as the description applies.
                score = getActivity().getResources().getString(reverseScoreResId) + "%";
            } else {
                score = getActivity().getResources().getString(scoreResId) + "%";
            }

            descriptionText.setText(description);
            scoreText.setText(score);
        }

        // case 1 and case 2 have no break: flag 1 runs the user block, falls into the partner
        // block, and both reach the return under case 3. Flag 2 runs only the partner block, and
        // flag 3 returns at once. Any other flag skips the switch.
        switch (flag) {
            case 1:
                //your part
                HashMap<String, Object> yourParams = new HashMap<>();
                yourParams.put("buttonName", "Set your zodiac");
                yourParams.put("internet", networkChecker.getInternetStatus(activity));
                // Day-month-year with a 24-hour clock, taken from the device's default time zone.
                yourParams.put("timeStamp", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
                yourParams.put("zodiac", yourZodiac);
                // Both signs joined by three spaces, giving the pair as it stands after the
                // change.
                yourParams.put("zodiac changes", yourZodiac + "   " + partnerZodiac);
                try {
                    // The user id comes from the same "data" file. A failure here is reported as
                    // non-fatal, and the rest of the map is still filled.
                    SharedPreferences pref = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
                    yourParams.put("userId", pref.getString("UserId", "defaultUser"));
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.reportExceptionWithFatal(e, getActivity(), false);
                }
                yourParams.put("pageName", "Compatibility Match");
            case 2:
                // partner part
                HashMap<String, Object> partnerParams = new HashMap<>();
                partnerParams.put("buttonName", "Set your partner's zodiac");
                partnerParams.put("internet", networkChecker.getInternetStatus(activity));
                partnerParams.put("timeStamp", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
                // In this block the zodiac field also holds the user's sign, and the partner's
                // sign appears only in the zodiac changes field.
                partnerParams.put("zodiac", yourZodiac);
                partnerParams.put("zodiac changes", yourZodiac + "   " + partnerZodiac);
                try {
                    SharedPreferences pref = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
                    partnerParams.put("userId", pref.getString("UserId", "defaultUser "));
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.reportExceptionWithFatal(e, getActivity(), false);
                }
                partnerParams.put("pageName", "Compatibility Match");
            case 3:
                // Flag 3 is the first draw from bindViews, which builds no event fields.
                return;
        }
    }

    //onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_compatibility_match, container, false);
        // bindViews has to come first: it creates the dialog and sets the fields that the
        // listeners and the receiver read.
        bindViews(view);
        // onCreateView registers a fresh ShareReceiver every time it runs. Each one must be
        // unregistered in onDestroy() with the same getActivity(), or it stays registered.
        IntentFilter filter = new IntentFilter("android.intent.action.SHARE_COMPATIBILITY");
        shareReceiver = new ShareReceiver();
        getActivity().registerReceiver(shareReceiver, filter);
        // Tapping the partner area loads the picker layout into the shared dialog, shows it, logs
        // the tap and then binds the partner handlers to the fresh views.
        partnerCompatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.setTitle(getText(R.string.your_partner_zodiac));
                // Replacing the content view discards the old sign views and their listeners,
                // which is why bindPartnerZodiacDialog runs again on every open.
                dialog.setContentView(R.layout.changezodiaclayout);
                dialog.show();
                AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                analyticsTracker.sendEventSafely((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner");
                // Binding after show() still reaches the new views because the content view is
                // already set, and taps are only handled after this callback returns.
                bindPartnerZodiacDialog();
            }
        });

        // Mirror of the partner handler: the same layout, the your_zodiac title, the
        // Compatibility_You event and bindYourZodiacDialog.
        yourCompatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.setTitle(getText(R.string.your_zodiac));
                dialog.setContentView(R.layout.changezodiaclayout);
                dialog.show();
                AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                analyticsTracker.sendEventSafely((com.obmetra.news.tech.Application) activity.getApplication(), "ClickEvent", "Compatibility_You");
                bindYourZodiacDialog();
            }
        });

        return view;
    }

    //simply bind all the views
    public void bindViews(View view) {
        // The two clickable halves of the screen that onCreateView attaches the pickers to.
        partnerCompatLayout = view.findViewById(R.id.partnercompatibilityclickable);
        yourCompatLayout = view.findViewById(R.id.yourcompatibilityclickable);
        // The single Dialog both pickers reuse, made with the host activity as its context.
        dialog = new Dialog(getActivity());
        youText = view.findViewById(R.id.youText);
        yourPartnerText = view.findViewById(R.id.yourPartnerText);
        yourSignImage = view.findViewById(R.id.sign1);
        partnerSignImage = view.findViewById(R.id.sign2);
        yourZodiacButton = view.findViewById(R.id.yourzodiacbutton);
        partnerZodiacButton = view.findViewById(R.id.partnerZodiacButton);
        // Keys have to match the sign names the pickers save, letter case included, since
        // updateZodiacViews looks them up directly. A later bindViews call puts the same twelve
        // keys again and overwrites them.
        zodiacIcons.put("Taurus", R.drawable.taurus);
        zodiacIcons.put("Aries", R.drawable.aries);
        zodiacIcons.put("Gemini", R.drawable.gemini);
        zodiacIcons.put("Cancer", R.drawable.cancer);
        zodiacIcons.put("Leo", R.drawable.leo);
        zodiacIcons.put("Virgo", R.drawable.virgo);
        zodiacIcons.put("Libra", R.drawable.libra);
        zodiacIcons.put("Scorpio", R.drawable.scorpio);
        zodiacIcons.put("Sagittarius", R.drawable.sagittarius);
        zodiacIcons.put("Capricorn", R.drawable.capricorn);
        zodiacIcons.put("Aquarius", R.drawable.aquarius);
        zodiacIcons.put("Pisces", R.drawable.pisces);
        // The same "data" file that the picker listeners write to and the share receiver reads
        // shareUrl from.
        preferences = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Both signs fall back to "Default", which updateZodiacViews treats as no partner chosen.
        yourZodiac = preferences.getString("YourZodiac", "Default");
        partnerZodiac = preferences.getString("PartnerZodiac", "Default");
        scoreText = view.findViewById(R.id.compatscore);
        titleText = view.findViewById(R.id.compatTitle);
        descriptionText = view.findViewById(R.id.activity_main_jtv_text);
        descriptionText.setGravity(Gravity.LEFT);
        // fonts
        Typeface textfont = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Lato-Regular.ttf");
        Typeface largetextfont = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Medium.ttf");
        youText.setTypeface(textfont);
        yourPartnerText.setTypeface(textfont);
        descriptionText.setTypeface(textfont);
        partnerZodiacButton.setTypeface(textfont);
        yourZodiacButton.setTypeface(textfont);
        scoreText.setTypeface(largetextfont);
        titleText.setTypeface(largetextfont);
        // networkChecker and activity have to be set before any picker tap reaches flag 1 or 2 of
        // updateZodiacViews.
        networkChecker = new NetworkChecker();
        activity = getActivity();
        // Flag 3 draws the saved state and builds no event fields. It has to stay last, after
        // every view it touches and both sign fields are set.
        updateZodiacViews(3);
    }


    /**
     * Static lookup of a sign's display name: the sign is lowercased and used as a string resource
     * name, so "Sagittarius" reads the string named sagittarius.
     */
    private static String getZodiacName(String zodiac, Context ctx) {
        String name = "";
        try {
            zodiac = zodiac.toLowerCase();
            int nameId = ctx.getResources().getIdentifier(zodiac, "string", ctx.getPackageName());
            // A missing resource gives 0, and the empty name is returned. A null sign throws in
            // toLowerCase, which is reported through ErrorReporter and also ends with the empty
            // name.
            if (nameId != 0) {
                name = ctx.getResources().getString(nameId);
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, ctx);
        }
        return name;
    }
}

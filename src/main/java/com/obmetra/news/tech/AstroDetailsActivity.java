/*
 * Two listeners share the dateOfBirth and sign fields: the date dialog sets both and shows them on
 * screen, and the continue button refuses to go on until a date and a non-blank name exist. It
 * then commits everything in one synchronous write, schedules the horoscope alarm and replaces
 * itself with the daily screen.
 */
package com.obmetra.news.tech;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.horoscope.DailyContentActivity;
import com.obmetra.news.tech.horoscope.DailyContentEntity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * First visit to the astrology corner: asks the name and the date of birth, works out the sign,
 * stores them in the "data" preferences, sets the daily horoscope alarm and opens the daily
 * horoscope.
 */
public class AstroDetailsActivity extends AppCompatActivity {

    /** The chosen date of birth; null until one is picked. */
    private Calendar dateOfBirth;
    /**
     * Set together with dateOfBirth in onDateSet, so it is non-null whenever dateOfBirth is; the
     * continue handler relies on that after its date check.
     */
    private DailyContentEntity.Sign sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_astro_details);
        final Button dateButton = findViewById(R.id.astroDateButton);
        final TextView signText = findViewById(R.id.astroSignText);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date already chosen, or on today for the first tap.
                Calendar shown = dateOfBirth != null ? dateOfBirth : Calendar.getInstance();
                new DatePickerDialog(AstroDetailsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // A fresh Calendar keeps the current time of day; only year, month and day
                        // are replaced, with the zero-based month DatePicker gives, so 15 March
                        // arrives as month 2.
                        dateOfBirth = Calendar.getInstance();
                        dateOfBirth.set(year, month, dayOfMonth);
                        // fromBirthday receives that zero-based month unchanged.
                        sign = DailyContentEntity.Sign.fromBirthday(month, dayOfMonth);
                        dateButton.setText(formatDate());
                        int nameId = getResources().getIdentifier(sign.name().toLowerCase(Locale.US), "string", getPackageName());
                        signText.setText(getString(nameId));
                    }
                }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        findViewById(R.id.astroContinueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateOfBirth == null) {
                    Toast.makeText(AstroDetailsActivity.this, R.string.astro_no_birth_date, Toast.LENGTH_SHORT).show();
                    return;
                }
                // trim makes a name of spaces alone count as empty.
                String name = ((EditText) findViewById(R.id.astroNameInput)).getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(AstroDetailsActivity.this, R.string.astro_no_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences.Editor editor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                editor.putString("astroUserName", name);
                editor.putString("DateOfBirth", formatDate());
                // The daily horoscope reads "Zodiac", the compatibility screen starts from "YourZodiac".
                editor.putString("Zodiac", sign.displayName());
                editor.putString("YourZodiac", sign.displayName());
                editor.putBoolean("AstroInitialised", true);
                // commit writes synchronously, so the daily screen started just below reads the
                // saved values.
                editor.commit();

                // Scheduled before the daily screen opens, so the alarm exists even if the user
                // leaves from there.
                AppUtils.scheduleHoroscopeAlarm(getApplicationContext(), 8, 0, false);
                startActivity(new Intent(AstroDetailsActivity.this, DailyContentActivity.class));
                // finish takes this form off the back stack, so Back from the daily horoscope does
                // not return to it.
                finish();
            }
        });
    }

    /**
     * The button label and the stored DateOfBirth use this one format, under Locale.US so the text
     * does not change with the device locale; dateOfBirth must already be set.
     */
    private String formatDate() {
        return new SimpleDateFormat(DailyContentEntity.DATE_OF_BIRTH_FORMAT, Locale.US).format(dateOfBirth.getTime());
    }
}

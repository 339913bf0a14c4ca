/*
 * Turns a birth date, a day and a name into one seed, then draws the lucky numbers, colours,
 * stones and two compatible signs from a Random on that seed in a fixed order. The sign comes from
 * the parsed birthday, or from the same Random if parsing fails. The three percentage getters each
 * start their own Random from the seed, so they can be called in any order or repeatedly without
 * changing each other's values.
 */
package com.obmetra.news.tech.horoscope;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * The lucky items and ratings of one day. Everything is worked out from the birth date, the day,
 * the name and the horoscope text, so the same inputs always give the same content. The lower-cased
 * enum names are the names of the colour ("redL"), drawable and string resources that
 * DailyContentFragment looks up.
 */
public class DailyContentEntity {

    /** The format AstroDetailsActivity stores "DateOfBirth" in. */
    public static final String DATE_OF_BIRTH_FORMAT = "dd/MM/yyyy";

    enum LuckyColor {RED, ORANGE, YELLOW, GREEN, BLUE, PURPLE, PINK, WHITE, SILVER, GOLD, BROWN, BLACK}

    enum LuckyStone {RUBY, EMERALD, SAPPHIRE, DIAMOND, PEARL, TOPAZ, AMETHYST, GARNET, OPAL, CORAL, JADE, AQUAMARINE}

    public enum Sign {
        ARIES, TAURUS, GEMINI, CANCER, LEO, VIRGO, LIBRA, SCORPIO, SAGITTARIUS, CAPRICORN, AQUARIUS, PISCES;

        // The day of each month (January first) on which the next sign begins.
        private static final int[] FIRST_DAYS = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};

        /** The sun sign of a birthday; month is zero-based as in Calendar. */
        public static Sign fromBirthday(int month, int dayOfMonth) {
            // The sign that begins in January is Aquarius, ten places after Aries.
            int index = dayOfMonth >= FIRST_DAYS[month] ? month + 10 : month + 9;
            // Example: 25 March is month 2 and 25 >= 21, so index 12 wraps to 0, Aries; 10 March
            // gives 11, Pisces.
            return values()[index % 12];
        }

        /** The name as stored under "Zodiac" and "YourZodiac", e.g. "Aries". */
        public String displayName() {
            return name().charAt(0) + name().substring(1).toLowerCase(Locale.US);
        }
    }

    int luckyNumber1, luckyNumber2, luckyNumber3, luckyNumber4, luckyNumber5;
    LuckyColor luckyColor1, luckyColor2;
    LuckyStone luckyStone1, luckyStone2;
    Sign compatibleSign1, compatibleSign2;

    /**
     * Kept after construction because the percentages are derived from it later.
     */
    private final long seed;

    /**
     * The text is null when the fetch failed; only the percentages read it, when they are asked
     * with the text they are shown beside.
     */
    public DailyContentEntity(String dateOfBirth, Date date, String name, String text) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar birth = Calendar.getInstance();
        Sign sign = null;
        try {
            birth.setTime(new SimpleDateFormat(DATE_OF_BIRTH_FORMAT, Locale.US).parse(dateOfBirth));
            sign = Sign.fromBirthday(birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            // Without a birth date the day and the name still decide.
        }
        // Year times 400 plus day of year keeps each calendar day distinct, since day of year is
        // at most 366; String.valueOf turns a null name into the text "null" rather than throwing.
        seed = 31L * (31L * (day.get(Calendar.YEAR) * 400L + day.get(Calendar.DAY_OF_YEAR))
                + String.valueOf(dateOfBirth).hashCode()) + String.valueOf(name).hashCode();
        Random random = new Random(seed);
        // This draw happens only without a parsed sign, so it consumes one value and every later
        // item comes from the next position in the sequence.
        if (sign == null)
            sign = Sign.values()[random.nextInt(12)];

        // Each number is 1 to 99; nothing stops two numbers, the two colours or the two stones
        // from repeating.
        luckyNumber1 = 1 + random.nextInt(99);
        luckyNumber2 = 1 + random.nextInt(99);
        luckyNumber3 = 1 + random.nextInt(99);
        luckyNumber4 = 1 + random.nextInt(99);
        luckyNumber5 = 1 + random.nextInt(99);

        LuckyColor[] colors = LuckyColor.values();
        luckyColor1 = colors[random.nextInt(colors.length)];
        luckyColor2 = colors[random.nextInt(colors.length)];
        LuckyStone[] stones = LuckyStone.values();
        luckyStone1 = stones[random.nextInt(stones.length)];
        luckyStone2 = stones[random.nextInt(stones.length)];

        // Signs of the same element (four places apart) and of the friendly element (two places
        // apart) suit the sign; two of these four are the day's.
        int[] offsets = {4, 8, 2, 10};
        // For Aries (ordinal 0) the offsets give Leo, Sagittarius, Gemini or Aquarius; the two
        // picks are independent, so both may be the same sign.
        compatibleSign1 = Sign.values()[(sign.ordinal() + offsets[random.nextInt(4)]) % 12];
        compatibleSign2 = Sign.values()[(sign.ordinal() + offsets[random.nextInt(4)]) % 12];
    }

    public int getLovePercentage(String text) {
        return percentage(text, 1, "love", "heart", "partner", "romance", "relationship");
    }

    public int getHealthPercentage(String text) {
        return percentage(text, 2, "health", "energy", "rest", "body", "mind");
    }

    public int getCareerPercentage(String text) {
        return percentage(text, 3, "career", "work", "money", "job", "success");
    }

    /**
     * A base of 40 to 84 from the day's seed, plus 5 for each time the text names the area,
     * at most 99.
     */
    private int percentage(String text, int area, String... words) {
        // Mixing the area into the seed gives each area its own base for the same day. Example:
        // with a base of 60, a text containing "work" twice and "money" once scores 75.
        int value = 40 + new Random(seed * 7 + area).nextInt(45);
        if (text != null) {
            String lower = text.toLowerCase(Locale.US);
            for (String word : words) {
                // indexOf matches inside longer words and, stepping by one, counts overlapping
                // hits, so "working" counts for "work" and "interest" for "rest".
                for (int i = lower.indexOf(word); i >= 0; i = lower.indexOf(word, i + 1))
                    value += 5;
            }
        }
        return Math.min(value, 99);
    }
}

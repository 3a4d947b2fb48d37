package xyz.midezo.kyvereco.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Formats amounts as config.yml's number-format says, and reads typed amounts back.
 */
public final class NumberFormatting {

    /**
     * Suffix position plus one is the power of 1000: K=1, M=2, B=3, T=4.
     */
    private static final String SUFFIXES = "KMBT";
    // Digits with optional thousands separators and decimals, then an optional suffix
    private static final Pattern AMOUNT = Pattern.compile("(\\d{1,3}(?:,\\d{3})+|\\d*)(\\.\\d+)?([kmbtKMBT]?)");

    private static String pattern = "#,##0.00";
    private static boolean compact = false;

    private NumberFormatting() {
    }

    public static void loadConfig(JavaPlugin plugin) {
        int decimalPlaces = plugin.getConfig().getInt("number-format.decimal-places", 2);
        // 0 places gives "#,##0", and 3 gives "#,##0.000".
        pattern = "#,##0" + (decimalPlaces > 0 ? "." + "0".repeat(decimalPlaces) : "");
        compact = plugin.getConfig().getBoolean("number-format.compact", false);
    }

    public static String formatNum(double amount) {
        int tier = 0;
        // Compact mode turns 1,250,000 into "1.25M". It stops at T, so 5e15 becomes "5,000.00T".
        while (compact && Math.abs(amount) >= 1000 && tier < SUFFIXES.length()) {
            amount /= 1000;
            tier++;
        }
        // DecimalFormat is not thread-safe, and amounts are formatted off the main thread
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(amount) + (tier > 0 ? SUFFIXES.charAt(tier - 1) : "");
    }

    /**
     * Reads an amount as formatNum writes it ("1,250.50", "1.5K") or as a plain number.
     *
     * @throws NumberFormatException for anything else, a negative, NaN or an infinite amount
     */
    public static double reverseFormatNum(String text) {
        Matcher matcher = AMOUNT.matcher(text == null ? "" : text.trim());
        // Rejects digitless input such as "" or "K". ".5" passes with an empty whole part. A minus
        // sign never matches.
        if (!matcher.matches() || (matcher.group(1).isEmpty() && matcher.group(2) == null)) {
            throw new NumberFormatException("Invalid amount: " + text);
        }
        String number = matcher.group(1).replace(",", "") + (matcher.group(2) == null ? "" : matcher.group(2));
        int tier = matcher.group(3).isEmpty() ? 0 : SUFFIXES.indexOf(matcher.group(3).toUpperCase(Locale.ROOT)) + 1;
        // BigDecimal scales exactly before converting: "1.5K" gives 1500.0.
        double amount = new BigDecimal(number).movePointRight(3 * tier).doubleValue();
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            throw new NumberFormatException("Invalid amount: " + text);
        }
        return amount;
    }
}

package com.aldatix.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Keyword review parser for financial-related SMS content.
 * Uses keyword matching to identify and flag financial transactions in
 * previously parsed SMS records — a review aid, not proof of any transaction.
 */
@Component
public class FinancialReviewParser implements ArtifactParser {

    private static final String[] FINANCIAL_KEYWORDS = {
            "bank", "transfer", "deposit", "withdrawal", "payment", "transaction",
            "credit", "debit", "balance", "account", "otp", "pin", "cvv", "upi",
            "imps", "neft", "rtgs", "atm", "pos", "card", "loan", "emi", "interest",
            "salary", "refund", "cashback", "wallet", "paytm", "phonepe", "gpay",
            "google pay", "paypal", "razorpay", "stripe", "invoice", "bill",
            "recharge", "topup"
    };

    /**
     * The currency may come before or after the number, with up to two decimals: "₹1,200.50" and
     * "250 USD" both match.
     */
    private static final Pattern AMOUNT_PATTERN = Pattern.compile(
            "(?:rs|inr|\\$|₹|usd|eur|gbp)\\s*[0-9,]+(?:\\.[0-9]{1,2})?|" +
            "[0-9,]+(?:\\.[0-9]{1,2})?\\s*(?:rs|inr|\\$|₹|usd|eur|gbp)",
            Pattern.CASE_INSENSITIVE
    );

    @Override
    public String parserId() {
        return "financial-review";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public String description() {
        return "Reviews parsed SMS records for financial keywords and transaction patterns (keyword review only, matches are leads not proof).";
    }

    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // This parser does not read source files directly. It is meant to be used
        // on already-parsed artifact records (e.g. android-sms-mms results).
        // We emit a single informational record explaining how to use this parser.

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", "info");
        data.put("message", "Financial review runs over parsed SMS records. " +
                "Run 'android-sms-mms' parser first, then use the examination UI to review SMS for financial content.");
        data.put("keywords", FINANCIAL_KEYWORDS);
        data.put("note", "This parser does not read files directly. It is designed to filter existing SMS artifact records by financial keywords.");

        // The record has a null file id because it is not tied to any source file.
        records.add(new ParsedArtifact(parserId(), data, null, "info", "LOW"));
        warnings.add("Financial review requires parsed SMS records. Run the 'android-sms-mms' parser first, then use the examination workspace to filter SMS by financial keywords.");

        return new ParseResult(List.copyOf(records), List.copyOf(warnings), 0, 1, 0);
    }

    /**
     * Check if SMS text contains financial indicators.
     */
    public static boolean isFinancialSms(String text) {
        // Null or blank text is never financial.
        if (text == null || text.isBlank()) return false;
        String lower = text.toLowerCase(Locale.ROOT);

        // The test is a substring match on lower-cased text, so a keyword inside a longer word
        // also counts: "pin" hits "shopping".
        for (String kw : FINANCIAL_KEYWORDS) {
            if (lower.contains(kw)) return true;
        }

        // Falls back to the amount pattern on the original text. The pattern itself ignores case.
        return AMOUNT_PATTERN.matcher(text).find();
    }

    /**
     * Extract structured financial data from SMS text.
     */
    public static Map<String, Object> extractTransactionDetails(String text) {
        Map<String, Object> details = new LinkedHashMap<>();
        if (text == null) return details;

        Matcher matcher = AMOUNT_PATTERN.matcher(text);
        List<String> amounts = new ArrayList<>();
        // Every match is kept in text order, including repeats.
        while (matcher.find()) {
            amounts.add(matcher.group());
        }
        // Absent indicators leave their key out rather than storing false or an empty list. Null
        // text gives an empty map.
        if (!amounts.isEmpty()) {
            details.put("amounts", amounts);
        }

        // matches() must cover the whole text, and (?s) lets ".*" cross line breaks in a
        // multi-line SMS. The "." in "one.time.password" accepts any single character, so
        // "one-time password" also matches.
        if (text.matches("(?is).*\\b(otp|one.time.password|verification.code)\\b.*")) {
            details.put("hasOtp", true);
        }

        if (text.matches("(?is).*\\b(balance|bal|avail|available)\\b.*")) {
            details.put("hasBalance", true);
        }

        return details;
    }
}

package com.aldatix.service;

import java.util.Locale;

/**
 * The one canonical shortcut form: {@code Modifier+...+Key}, modifiers sorted
 * Ctrl, Alt, Shift, Meta, key last — {@code "Ctrl+Shift+L"}.
 *
 * <p>Normalising means "Ctrl+l", "ctrl+L" and "ctrl + L" compare as the same
 * binding.
 */
public final class ShortcutFormat {

    private ShortcutFormat() {
    }

    /**
     * Canonical form, or null when the input carries no usable key or no
     * modifier.
     */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        boolean ctrl = false;
        boolean alt = false;
        boolean shift = false;
        boolean meta = false;
        String key = null;
        // Splitting on '+' means '+' itself cannot be the key. "Ctrl++" has only empty tokens
        // after Ctrl, so it yields null.
        for (String part : raw.split("\\+")) {
            // Locale.ROOT keeps case mapping independent of the default locale.
            String token = part.trim().toLowerCase(Locale.ROOT);
            if (token.isEmpty()) {
                continue;
            }
            switch (token) {
                case "ctrl", "control" -> ctrl = true;
                case "alt", "option" -> alt = true;
                case "shift" -> shift = true;
                case "meta", "cmd", "command", "super", "win" -> meta = true;
                // Each non-modifier token overwrites the key, so the last one wins: "Ctrl+A+B"
                // gives "Ctrl+B".
                default -> key = normaliseKey(part.trim());
            }
        }
        if (key == null) {
            return null;
        }
        // A bare key with no modifier is refused.
        if (!(ctrl || alt || shift || meta)) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        if (ctrl) {
            out.append("Ctrl+");
        }
        if (alt) {
            out.append("Alt+");
        }
        if (shift) {
            out.append("Shift+");
        }
        if (meta) {
            out.append("Meta+");
        }
        out.append(key);
        return out.toString();
    }

    /** Single letters and digits and F-keys are upper-cased; anything else is title-cased. */
    private static String normaliseKey(String token) {
        if (token.isEmpty()) {
            return null;
        }
        String lower = token.toLowerCase(Locale.ROOT);
        // isLetterOrDigit also accepts non-ASCII letters and digits.
        if (lower.length() == 1 && Character.isLetterOrDigit(lower.charAt(0))) {
            return lower.toUpperCase(Locale.ROOT);
        }
        // Any one- or two-digit F-key matches, so "f99" gives "F99".
        if (lower.matches("f\\d{1,2}")) {
            return lower.toUpperCase(Locale.ROOT);
        }
        // Only the first character keeps upper case: "pageUp" and "PAGEUP" both give "Pageup".
        return token.substring(0, 1).toUpperCase(Locale.ROOT) + token.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Ctrl+A, C, V, X, S, F, P, W and T are reserved. */
    public static boolean isReserved(String normalised) {
        if (normalised == null) {
            return false;
        }
        // Matching ignores case, but spaces are not stripped, so the input is expected to be
        // normalised. Only a bare Ctrl plus one of these keys is reserved; "Ctrl+Shift+S" is not.
        String value = normalised.toLowerCase(Locale.ROOT);
        return value.equals("ctrl+a") || value.equals("ctrl+c") || value.equals("ctrl+v")
                || value.equals("ctrl+x") || value.equals("ctrl+s") || value.equals("ctrl+f")
                || value.equals("ctrl+p") || value.equals("ctrl+w") || value.equals("ctrl+t");
    }
}

package com.britenia.sunday.plugin.base;

public class Numbers {
    /**
     * The decimal value of text, or defValue for null or text that is not a whole number.
     */
    public static long parseLong(String text, long defValue) {
        if (text == null) {
            return defValue;
        }
        try {
            // Surrounding whitespace is ignored. "+5" parses, but "1.0" or a value beyond long's
            // range gives defValue.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}

package ru.zendavex.utill;

import java.util.regex.Pattern;

/**
 * Checks of user input before it is sent to the server.
 */
public class ValidationHelper {

    /**
     * Letters of any alphabet (with their combining marks), digits, spaces and the signs . _ ' -
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^[\\p{L}\\p{M}\\p{Nd} ._'\\-]*$");

    /**
     * Whether the name holds only allowed symbols. Length is checked by the callers, so an empty
     * name is valid here; null is not.
     */
    public static boolean isValidName(String name) {
        return name != null && NAME_PATTERN.matcher(name).matches();
    }
}

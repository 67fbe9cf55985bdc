/*
 * Checks phone strings against two regexes: an optional leading plus followed only by digits, at
 * least one digit or at least ten.
 */
package com.belsarex.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * validate phone number input
 */
public final class PhoneValidator {

    public static boolean isAlmostNumber(String phone){
        if( phone.trim().contains(" ") ) return false;
        Pattern p = Pattern.compile("^\\+?\\d{1,}$");
        Matcher m = p.matcher( phone );
        return m.find();
    }

    public static boolean isNumber(String phone){
        if( phone.trim().contains(" ") ) return false;

        // Requires ten or more digits after an optional plus: "+1234567890" passes, "123456789"
        // fails.
        Pattern p = Pattern.compile("^\\+?\\d{10,}$");
        Matcher m = p.matcher( phone );
        return m.find();
    }
}

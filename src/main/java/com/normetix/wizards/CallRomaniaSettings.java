/*
 * Holds a single static build-type string, set to "GOOGLE".
 */
package com.normetix.wizards;

public class CallRomaniaSettings {

    public static String BUILD_TYPE = "GOOGLE";
}

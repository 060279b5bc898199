package com.bellenor.liban.utils;

/**
 * Base of the app's StringUtils, which adds its own helpers.
 */
public class StringUtils {
}

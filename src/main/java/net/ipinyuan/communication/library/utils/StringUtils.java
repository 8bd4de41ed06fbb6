/*
 * Provides emptiness checks that accept null: null and "" count as empty, but a string of only
 * spaces does not.
 */
package net.ipinyuan.communication.library.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}

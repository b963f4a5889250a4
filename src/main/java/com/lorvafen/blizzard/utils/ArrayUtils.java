/*
 * Linear searches that return the first index holding the value; with no match, or with an empty
 * array, both return 0.
 */
package com.lorvafen.blizzard.utils;

public class ArrayUtils {

    public static int indexOf(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++)
            if (arr[i] == value)
                return i;
        return 0;
    }

    public static int indexOf(String[] arr, int value) {
        for (int i = 0; i < arr.length; i++)
            if (arr[i].equals(String.valueOf(value)))
                return i;
        return 0;
    }
}

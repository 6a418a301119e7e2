/*
 * Holds a single compile-time debug switch, set to false.
 */
package com.velratra.config;

public class PostUpConfiguration {
    public static final boolean ENABLE_DEBUG	= false;
}

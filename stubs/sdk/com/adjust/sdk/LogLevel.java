// Stand-in for the Adjust SDK: its log levels.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, ERROR, ASSERT
}

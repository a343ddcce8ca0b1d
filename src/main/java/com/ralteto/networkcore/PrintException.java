/*
 * Logs an exception's full stack trace as one debug message under the tag "test". A static lock
 * serializes the log calls across threads.
 */
package com.ralteto.networkcore;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PrintException {
    static Lock exceptionLock = new ReentrantLock();

    public static void printException(Exception e) {
        String exceptionString;
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // Renders the trace into an in-memory string instead of standard error.
        e.printStackTrace(printWriter);
        exceptionString = result.toString();
        exceptionLock.lock();
        Log.d("test", "Exception : " + exceptionString);
        exceptionLock.unlock();
    }
}

/*
 * An immutable outcome value. Each factory fixes the status string, and only failed keeps a
 * Throwable, which failureType and backtrace read to classify and print the failure.
 */
package com.browserstack.testOps;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

/**
 * The outcome of a test or hook event, with the failure that ended it.
 */
public class Result {
    private final String result;
    private final Throwable throwable;

    private Result(String result, Throwable throwable) {
        this.result = result;
        this.throwable = throwable;
    }

    public static Result passed() {
        return new Result("passed", null);
    }

    public static Result failed(Throwable throwable) {
        return new Result("failed", throwable);
    }

    public static Result skipped() {
        return new Result("skipped", null);
    }

    public String getResult() {
        return result;
    }

    public String failureType() {
        // Only an AssertionError counts as an assertion failure. TestNG's Assert.fail gives
        // "AssertionError", while a NullPointerException gives "UnhandledError", as does a null
        // throwable.
        return throwable instanceof AssertionError ? "AssertionError" : "UnhandledError";
    }

    /**
     * Needs a non-null throwable, so call it only on a failed result. Each line of the printed
     * stack trace becomes one list element.
     */
    public List<String> backtrace() {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        return Arrays.asList(trace.toString().split("\\R"));
    }
}

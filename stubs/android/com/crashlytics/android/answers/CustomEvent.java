/*
 * Stand-in for com.crashlytics.android.answers.CustomEvent (Fabric Answers is not served here):
 * builder-style event whose put methods record attributes for Answers' log line.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String eventName) {
        super(eventName);
    }
}

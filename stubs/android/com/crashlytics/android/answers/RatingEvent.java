/*
 * Stand-in for com.crashlytics.android.answers.RatingEvent (Fabric Answers is not served here):
 * builder-style event whose put methods record attributes for Answers' log line.
 */
package com.crashlytics.android.answers;

public class RatingEvent extends AnswersEvent<RatingEvent> {

    public RatingEvent() {
        super("rating");
    }

    public RatingEvent putRating(int value) {
        return put("rating", value);
    }

    public RatingEvent putContentName(String value) {
        return put("contentName", value);
    }
}

/*
 * Stand-in for com.crashlytics.android.answers.LoginEvent (Fabric Answers is not served here):
 * builder-style event whose put methods record attributes for Answers' log line.
 */
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {

    public LoginEvent() {
        super("login");
    }

    public LoginEvent putMethod(String value) {
        return put("method", value);
    }

    public LoginEvent putSuccess(boolean value) {
        return put("success", value);
    }
}

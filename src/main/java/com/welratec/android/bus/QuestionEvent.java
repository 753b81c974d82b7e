/*
 * Bus event carrying one questions string, set once and read through its getter.
 */
package com.welratec.android.bus;

public class QuestionEvent {

    private final String questions;

    public QuestionEvent(String questions) {
        this.questions = questions;
    }

    public String getQuestions() {
        return questions;
    }
}

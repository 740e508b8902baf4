/*
 * Bean for one question, tied to its exam by exam_id, with four option strings, correct_answer,
 * hint and selected_answer, all kept as Strings. Unlike Exam it does not implement Serializable,
 * so it cannot be passed as a Serializable extra in an Intent or Bundle.
 */
package com.garvitro.model;

/**
 * Only the implicit no-argument constructor exists; every field reads null until its setter runs.
 */
public class ExamQns {

    private String idn;
    private String exam_id;
    private String qn_type;
    private String question;
    private String ans_type;
    private String option_a;
    private String option_b;
    private String option_c;
    private String option_d;
    /**
     * correct_answer and selected_answer are both plain Strings, so any comparison between them is
     * left to the caller, which must allow for null when either was never set.
     */
    private String correct_answer;
    private String hint;
    private String selected_answer;

    public String getIdn() {
        return idn;
    }

    public void setIdn(String idn) {
        this.idn = idn;
    }

    public String getExam_id() {
        return exam_id;
    }

    public void setExam_id(String exam_id) {
        this.exam_id = exam_id;
    }

    public String getQn_type() {
        return qn_type;
    }

    public void setQn_type(String qn_type) {
        this.qn_type = qn_type;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAns_type() {
        return ans_type;
    }

    public void setAns_type(String ans_type) {
        this.ans_type = ans_type;
    }

    public String getOption_a() {
        return option_a;
    }

    public void setOption_a(String option_a) {
        this.option_a = option_a;
    }

    public String getOption_b() {
        return option_b;
    }

    public void setOption_b(String option_b) {
        this.option_b = option_b;
    }

    public String getOption_c() {
        return option_c;
    }

    public void setOption_c(String option_c) {
        this.option_c = option_c;
    }

    public String getOption_d() {
        return option_d;
    }

    public void setOption_d(String option_d) {
        this.option_d = option_d;
    }

    public String getCorrect_answer() {
        return correct_answer;
    }

    public void setCorrect_answer(String correct_answer) {
        this.correct_answer = correct_answer;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getSelected_answer() {
        return selected_answer;
    }

    public void setSelected_answer(String selected_answer) {
        this.selected_answer = selected_answer;
    }
}

/*
 * Collects per-view rules through chained calls and evaluates them in check. Each Rule pairs a
 * type code with its view, an expected length (used only by LENGTH_EQUAL) and a message resource.
 * The text rules read the trimmed text of the view.
 */
package com.ss.union.gamecommon.util;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent form check. Rules run in the order they were added; the first failing one shows its
 * message and takes the focus.
 */
public class Validator {

    /**
     * Type codes that Rule.passes switches on; an unknown code always passes.
     */
    private static final int NOT_EMPTY = 0;
    private static final int LENGTH_EQUAL = 1;
    private static final int NO_CHINESE_CHAR = 2;
    private static final int AGREE = 3;

    private final Context context;
    private final List<Rule> rules = new ArrayList<Rule>();

    private Validator(Context context) {
        this.context = context;
    }

    public static Validator with(Context context) {
        return new Validator(context);
    }

    public Validator notEmpty(TextView view, int msgRes) {
        rules.add(new Rule(NOT_EMPTY, view, 0, msgRes));
        return this;
    }

    public Validator lengthEqual(TextView view, int length, int msgRes) {
        rules.add(new Rule(LENGTH_EQUAL, view, length, msgRes));
        return this;
    }

    public Validator noChineseChar(TextView view, int msgRes) {
        rules.add(new Rule(NO_CHINESE_CHAR, view, 0, msgRes));
        return this;
    }

    public Validator agree(CompoundButton view, int msgRes) {
        rules.add(new Rule(AGREE, view, 0, msgRes));
        return this;
    }

    public boolean check() {
        for (Rule rule : rules) {
            if (!rule.passes()) {
                // A msgRes of 0 shows no toast, because displayToast ignores it, but focus still
                // moves to the view.
                UIUtils.displayToast(context, rule.msgRes);
                rule.view.requestFocus();
                return false;
            }
        }
        // Having no rules, or all rules passing, gives true.
        return true;
    }

    private static class Rule {
        final int type;
        final View view;
        final int length;
        final int msgRes;

        Rule(int type, View view, int length, int msgRes) {
            this.type = type;
            this.view = view;
            this.length = length;
            this.msgRes = msgRes;
        }

        boolean passes() {
            switch (type) {
                case NOT_EMPTY:
                    // The text is trimmed, so input of only spaces fails.
                    return text().length() > 0;
                case LENGTH_EQUAL:
                    // The length is compared after trimming, so "123456 " passes a length of 6.
                    return text().length() == length;
                case NO_CHINESE_CHAR:
                    String value = text();
                    for (int i = 0; i < value.length(); i++) {
                        char c = value.charAt(i);
                        if (c >= '\u4e00' && c <= '\u9fa5') {
                            return false;
                        }
                    }
                    return true;
                case AGREE:
                    // Only agree registers this type, and it takes a CompoundButton, so this cast
                    // matches what was added.
                    return ((CompoundButton) view).isChecked();
                default:
                    return true;
            }
        }

        private String text() {
            // Every text rule is registered with a TextView, and a CompoundButton is itself a
            // TextView, so this cast matches every rule that reaches it.
            CharSequence text = ((TextView) view).getText();
            return text == null ? "" : text.toString().trim();
        }
    }
}

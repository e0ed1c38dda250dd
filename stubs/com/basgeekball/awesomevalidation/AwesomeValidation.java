// Stand-in for AwesomeValidation: regex rules (the whole text must match) and Range rules on an activity's fields; validate() sets each failing field's error.
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.widget.TextView;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {

    private final ValidationStyle style;
    private final List<Rule> rules = new ArrayList<>();

    public AwesomeValidation(ValidationStyle style) {
        this.style = style;
    }

    public void addValidation(Activity activity, int viewId, String regex, int errMsgId) {
        rules.add(new Rule(activity, viewId, Pattern.compile(regex), null, errMsgId));
    }

    public void addValidation(Activity activity, int viewId, Range<Integer> range, int errMsgId) {
        rules.add(new Rule(activity, viewId, null, range, errMsgId));
    }

    public boolean validate() {
        boolean valid = true;
        for (Rule rule : rules) {
            TextView field = rule.activity.findViewById(rule.viewId);
            String text = field.getText().toString();
            boolean passed;
            if (rule.pattern != null) {
                passed = rule.pattern.matcher(text).matches();
            } else {
                try {
                    passed = rule.range.contains(Integer.valueOf(text.trim()));
                } catch (NumberFormatException e) {
                    passed = false;
                }
            }
            if (passed) {
                field.setError(null);
            } else {
                field.setError(rule.activity.getString(rule.errMsgId));
                valid = false;
            }
        }
        return valid;
    }

    private static class Rule {
        final Activity activity;
        final int viewId;
        final Pattern pattern;
        final Range<Integer> range;
        final int errMsgId;

        Rule(Activity activity, int viewId, Pattern pattern, Range<Integer> range, int errMsgId) {
            this.activity = activity;
            this.viewId = viewId;
            this.pattern = pattern;
            this.range = range;
            this.errMsgId = errMsgId;
        }
    }
}

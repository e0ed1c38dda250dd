// Stand-in for TapTargetView's TapTargetSequence: shows its targets one after another, advancing on a target tap.
package com.getkeepsafe.taptargetview;

import android.app.Activity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public class TapTargetSequence {

    private final Activity activity;
    private final Queue<TapTarget> targets = new LinkedList<>();
    private Listener listener;
    private boolean active;

    public TapTargetSequence(Activity activity) {
        this.activity = activity;
    }

    public TapTargetSequence targets(TapTarget... targets) {
        Collections.addAll(this.targets, targets);
        return this;
    }

    public TapTargetSequence listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        // A start with no targets calls onSequenceFinish at once here. The library's start returns
        // without doing anything when its queue is empty.
        if (active) {
            return;
        }
        active = true;
        showNext();
    }

    private void showNext() {
        final TapTarget target = targets.poll();
        if (target == null) {
            active = false;
            if (listener != null) {
                listener.onSequenceFinish();
            }
            return;
        }
        TapTargetView.showFor(activity, target, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                if (listener != null) {
                    listener.onSequenceStep(target, true);
                }
                showNext();
            }

            @Override
            public void onTargetCancel(TapTargetView view) {
                // A cancel always ends the sequence here. There is no continueOnCancel, which in
                // the library lets the sequence go on to the next target.
                super.onTargetCancel(view);
                active = false;
                if (listener != null) {
                    listener.onSequenceCanceled(target);
                }
            }
        });
    }

    public interface Listener {
        void onSequenceFinish();

        void onSequenceStep(TapTarget lastTarget, boolean targetClicked);

        void onSequenceCanceled(TapTarget lastTarget);
    }
}

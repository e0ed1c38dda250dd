// Stand-in for android-about-page Element: one row of the about page (title, icon with its tints, gravity, intent or click listener).
package mehdi.sakout.aboutpage;

import android.content.Intent;
import android.view.View;

/**
 * Holds what the setters give it but has no getters, unlike the library's Element, whose getters
 * the library's AboutPage reads.
 */
public class Element {

    String title;
    Integer iconDrawable;
    Integer iconTint;
    Integer iconNightTint;
    Integer gravity;
    Intent intent;
    View.OnClickListener onClickListener;

    public Element() {
    }

    public Element(String title, Integer iconDrawable) {
        this.title = title;
        this.iconDrawable = iconDrawable;
    }

    public Element setTitle(String title) {
        this.title = title;
        return this;
    }

    public Element setIconDrawable(Integer iconDrawable) {
        this.iconDrawable = iconDrawable;
        return this;
    }

    public Element setIconTint(Integer color) {
        this.iconTint = color;
        return this;
    }

    public Element setIconNightTint(Integer color) {
        this.iconNightTint = color;
        return this;
    }

    public Element setGravity(Integer gravity) {
        this.gravity = gravity;
        return this;
    }

    public Element setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public Element setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}

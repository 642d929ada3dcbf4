/*
 * Small working replacement of the fancybuttons library's FancyButton (served by no registry
 * here), written from the app's calls: a button with text, click listener and visibility.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

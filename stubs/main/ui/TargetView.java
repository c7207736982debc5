// Stand-in for the UI engine's view.
package ui;

import android.content.Context;
import android.view.View;

public class TargetView extends View {
    public TargetView(Context context) {
        super(context);
    }
}

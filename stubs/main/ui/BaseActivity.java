// Stand-in for the UI engine's host activity (the engine is not part of this project): it creates
// the engine when the activity is created and hands it to one hook, where the app registers its
// handlers.
package ui;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {
    public ConnectionHolder connectionHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionHolder = new ConnectionHolder();
        configureEngine(connectionHolder);
    }

    /** Called once the engine exists. */
    public void configureEngine(ConnectionHolder engine) {}
}

/*
 * Shows the help layout under the default toolbar, titled with the help string and passed true; it
 * keeps no state and does nothing after creation.
 */
package cab.shashki.app.ui.help;

import android.os.Bundle;

import cab.shashki.app.R;
import cab.shashki.app.ThemedActivity;

import java.util.LinkedHashMap;

public final class HelpActivity extends ThemedActivity {

    public HelpActivity() {
      // Unused view cache
      new LinkedHashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.help_activity);
      initDefaultToolbar(R.string.help, true);
    }

}

/*
 * Base activity that applies the user's stored theme, language and keep-screen-on choice from the
 * default shared preferences, and keeps them in step while the activity lives. attachBaseContext
 * loads the preferences and wraps the context in the chosen locale. onCreate then applies night
 * mode and the screen flag and registers as a preference listener, which onDestroy undoes. Later
 * preference changes recreate or restart the activity, or toggle the flag. A static set shared by
 * all subclasses holds each instance between onResume and onPause, and subclasses call
 * initDefaultToolbar to send titles to a text view inside a custom toolbar.
 */
package cab.shashki.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public abstract class ThemedActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final Companion Companion = new Companion(null);

    /**
     * Theme value last applied by applyTheme; onSharedPreferenceChanged compares the stored value
     * against it to decide whether a theme change needs a recreate.
     */
    private String currentTheme;

    /**
     * Static and shared by all subclasses: holds each instance from onResume until onPause, in
     * insertion order.
     */
    private static final Set<ThemedActivity> resumedActivities = new LinkedHashSet();
    protected SharedPreferences preferences;

    /**
     * Set by initDefaultToolbar and left null when the layout has no toolbar; setToolbarTitle and
     * setTitle then do nothing.
     */
    private TextView titleView;

    private final void applyTheme(String theme) {
        if (Build.VERSION.SDK_INT < 29) {
            // Night mode is forced only below API 29: theme "0" gives MODE_NIGHT_YES (2) and any
            // other value gives MODE_NIGHT_NO (1). On API 29 and up, only currentTheme changes.
            AppCompatDelegate.setDefaultNightMode(Intrinsics.areEqual(theme, "0") ? 2 : 1);
        }
        this.currentTheme = theme;
    }

    // Default-argument bridge: bit 2 of the mask selects the default value of showBack.
    public static void initDefaultToolbar$default(ThemedActivity themedActivity, int title, boolean showBack, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: initDefaultToolbar");
        }
        themedActivity.initDefaultToolbar(title, (mask & 2) != 0 ? true : showBack);
    }

    private final Context applyLanguage(Context baseContext, boolean attachBaseContext) {
        // With no stored language the context comes back unchanged, so the system locale stays in
        // force.
        String string = getAppPreferences().getString(baseContext.getString(R.string.key_lang), null);
        return string == null ? baseContext : createLocaleContext(baseContext, string, attachBaseContext);
    }

    public static final Set<ThemedActivity> getResumedActivities() {
        return resumedActivities;
    }
    
    
    public final void setToolbarTitle(String title) {
    	if (titleView != null) { titleView.setText(title); }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Preferences must be stored before applyLanguage runs, because it reads them through
        // getAppPreferences, which throws while they are unset.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(base);

        setAppPreferences(defaultPreferences);

        super.attachBaseContext(applyLanguage(base, true));
    }

    protected final SharedPreferences getAppPreferences() {
        SharedPreferences preferences = this.preferences;
        if (preferences != null) {
            return preferences;
        }
        // Throws when called before attachBaseContext has stored the preferences.
        Intrinsics.throwUninitializedPropertyAccessException("mPreferences");
        throw null;
    }

    protected final TextView getTitleView() {
        return this.titleView;
    }

    protected final void initDefaultToolbar(int title, boolean showBack) {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        this.titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setText(title);
        }
        setSupportActionBar(toolbar);
        // the toolbar's own title view shows the title: the action bar's would add the app's name beside it
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (showBack) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
            ActionBar supportActionBar2 = getSupportActionBar();
            if (supportActionBar2 != null) {
                supportActionBar2.setHomeAsUpIndicator(R.drawable.ic_action_back);
            }
        }
    }

    protected final void setAppPreferences(SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme defaults to "2" when unset, which gives day mode below API 29. The theme is
        // applied before super.onCreate, so the night mode is already set when AppCompat sets up
        // the activity.
        applyTheme(getAppPreferences().getString(getString(R.string.key_theme), "2"));
        // The result is discarded: the call is made for its side effects, which set the default
        // locale and update this activity's resources in place.
        applyLanguage(this, false);
        super.onCreate(savedInstanceState);
        if ((getAppPreferences().getBoolean(getString(R.string.key_keep_screen), false))) {
            // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
            getWindow().addFlags(128);
        }
        getAppPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAppPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow that initDefaultToolbar shows when showBack is set; it
        // behaves like the back button.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumedActivities.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedActivities.add(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Recreates only when the stored theme differs from the applied one, for example stored
        // "0" with currentTheme "2". Writing the same value again is ignored.
        if (Intrinsics.areEqual(key, getString(R.string.key_theme)) && !Intrinsics.areEqual(sharedPreferences.getString(key, "2"), this.currentTheme)) {
            recreate();
        }
        if (Intrinsics.areEqual(key, getString(R.string.key_lang))) {
            String string = sharedPreferences.getString(key, Locale.getDefault().getLanguage());
            if (string == null) {
                return;
            }
            // Updates the locale and resources, then relaunches this activity with its own intent
            // so that its views are rebuilt in the new language.
            createLocaleContext(this, string, false);
            finish();
            startActivity(getIntent());
        }
        if (Intrinsics.areEqual(key, getString(R.string.key_keep_screen))) {
            if (sharedPreferences.getBoolean(key, false)) {
                getWindow().addFlags(128);
            }
            else {
                getWindow().clearFlags(128);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setText(titleId);
        }
    }

    public static final class Companion {

        
        private Companion() {}
        
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * True while at least one ThemedActivity is between onResume and onPause.
         */
        public final boolean hasResumedActivities() {
            return !ThemedActivity.getResumedActivities().isEmpty();
        }
    }

    public ThemedActivity() {
        new LinkedHashMap();
    }

    /**
     * Changes the process default locale and this context's resources in place. A new context is
     * returned only when attachBaseContext is set and the API is 17 or higher; otherwise the same context comes
     * back.
     */
    private final Context createLocaleContext(Context context, String language, boolean attachBaseContext) {

            Locale locale;
            // forLanguageTag parses a BCP 47 tag such as "pt-BR" into a language and a region; the
            // older constructor takes the whole string as a language code.
            if (Build.VERSION.SDK_INT >= 21) {
                locale = Locale.forLanguageTag(language);
            }
            else {
                locale = new Locale(language);
            }
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration configuration = new Configuration();

            if (Build.VERSION.SDK_INT >= 17) {
                configuration.setLocale(locale);
            }
            else {
                configuration.locale = locale;
            }
            // Applies the new configuration to the context's existing Resources in place, which is
            // what callers passing attachBaseContext=false depend on.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            if (attachBaseContext && Build.VERSION.SDK_INT >= 17) {
                context = context.createConfigurationContext(configuration);
            }

        return context;
    }
}

/*
 * A settings screen on androidx preferences that shows or hides piece-set options by game type,
 * switches between time and difficulty settings, keeps the rotate checkbox in step with the engine
 * mode, and routes custom preferences to their own dialogs or activities. onCreate resolves the
 * key strings, then setupPreferences inflates the XML and caches references to individual
 * preferences; reloadPreferences clears the screen and repeats that step. While the fragment is
 * resumed, a SharedPreferences listener reacts to changes of game type, engine state and clock
 * visibility. It is registered in onResume and removed in onPause, so changes made while paused
 * are not seen.
 */
package cab.shashki.app.ui.boardcolors

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView
import cab.shashki.app.R
import cab.shashki.app.ShashkiApp
import cab.shashki.app.game.AndroidUtils
import cab.shashki.app.preference.AboutPreference
import cab.shashki.app.preference.BoardColorsPreference
import cab.shashki.app.preference.PieceCollectionPreference
import cab.shashki.app.preference.SeekPreference
import cab.shashki.app.preference.TimePreference
import cab.shashki.app.service.EngineRegistry
import cab.shashki.app.service.EnginesInteractor
import cab.shashki.app.service.UpdateEventBus
import cab.shashki.app.ui.donation.DonationActivity
import cab.shashki.app.ui.help.HelpActivity

class SettingsFragment : PreferenceFragmentCompat() {
    private lateinit var adapter: RecyclerView.Adapter<*>
    /**
     * Resolved from string resources in onCreate before setupPreferences runs; reading these
     * lateinit keys any earlier throws.
     */
    private lateinit var engineKey: String
    private var engineType: String? = null
    private lateinit var timeControlKey: String
    private lateinit var engineStateKey: String
    /**
     * Integer form of the engine state ListPreference string; setupPreferences defaults it to 2
     * when the preference or its value is missing, and syncRotatePreference treats 0 and 1
     * specially.
     */
    private var engineState = 0


    private var timePreference: Preference? = null
    private var difficultyPreference: Preference? = null
    private var rotatePreference: CheckBoxPreference? = null
    private var enginePreference: ListPreference? = null
    private var engineStatePreference: ListPreference? = null

    private var themePreference: Preference? = null

    private var chessPiecesPreference: Preference? = null
    private var shogiPiecesPreference: Preference? = null
    private var cornersPiecesPreference: Preference? = null
    private var othelloPiecesPreference: Preference? = null
    private var xiangqiPiecesPreference: Preference? = null
    private var checkersPiecesPreference: Preference? = null
    private var donatePreference: Preference? = null


    /**
     * Held in a field so the very same listener object is passed to register in onResume and to
     * unregister in onPause.
     */
    private val preferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener(::onPreferenceChanged)

    /**
     * Only the game type and engine state keys fall through to syncRotatePreference; the clock key
     * emits an update and returns, and every other key, including a null key, is ignored.
     */
    private fun onPreferenceChanged(sharedPrefs: SharedPreferences, key: String?) {
        when (key) {
            engineKey -> {
                engineType = sharedPrefs.getString(key, null)
                updatePieceVisibility(engineType)
            }
            engineStateKey -> {
               // A missing value returns before the rotate sync and leaves engineState as it was.
               engineState = sharedPrefs.getString(key, null)?.toInt() ?: return
            }
            // the clocks are shown or hidden by MainActivity.refreshSettings, which runs on this event
            getString(R.string.key_show_time) -> return UpdateEventBus.INSTANCE.emitUpdateSettings()
            else -> return
        }

        syncRotatePreference()
    }

    // Engine state 0 leaves rotation alone; otherwise it follows the game type, inverted for state 1
    private fun syncRotatePreference() {
        if (engineState == 0) {
            return
        }
        rotatePreference?.let {
            // Example: with state 1 and a rotatable type, true == (1 != 1) gives false, so the box
            // is cleared; with state 2 the same type gives true and the box is checked.
            it.setChecked(EngineRegistry.isRotatable(engineType) == (engineState != 1))
        }
    }

    /**
     * Inflates the XML onto the current screen and re-resolves every cached preference, so it must
     * follow the key setup in onCreate; keys absent from the XML give null, and the ?. calls below
     * then skip them.
     */
    private fun setupPreferences() {
        addPreferencesFromResource(R.xml.preferences)
        timePreference = findPreference(getString(R.string.key_time))
        difficultyPreference = findPreference(getString(R.string.key_diff))
        chessPiecesPreference = findPreference(getString(R.string.key_chess_pieces))
        shogiPiecesPreference = findPreference(getString(R.string.key_shogi_pieces))
        cornersPiecesPreference = findPreference(getString(R.string.key_corners_pieces))
        othelloPiecesPreference = findPreference(getString(R.string.key_othello_pieces))
        xiangqiPiecesPreference = findPreference(getString(R.string.key_xiangqi_pieces))
        checkersPiecesPreference = findPreference(getString(R.string.key_checkers_pieces))
        themePreference = findPreference(getString(R.string.key_theme))
        donatePreference = findPreference(getString(R.string.key_donate))

        // The as? cast leaves rotatePreference null when the key maps to some other preference
        // type.
        rotatePreference= findPreference<Preference>(getString(R.string.key_rotate)) as? CheckBoxPreference

        // Applies the stored time-control checkbox state once, so time and difficulty start with
        // the right enabled flags.
        findPreference<Preference>(timeControlKey)?.also {
            updateTimeVisibility(it)
        }


        enginePreference = findPreference<Preference>(engineKey) as? ListPreference
        engineStatePreference = findPreference<Preference>(engineStateKey) as? ListPreference

        engineType = enginePreference?.value
        // Engine state is stored as a string and parsed here; 2 is used when no value exists.
        engineState = engineStatePreference?.value?.toInt() ?: 2

        updatePieceVisibility(engineType)

        // Any game type pick re-enables the engine state option; the validate result is returned,
        // so a false result rejects the new value and only an accepted one emits a settings
        // update.
        enginePreference?.setOnPreferenceChangeListener { _, newValue ->
            engineStatePreference?.setEnabled(true)
            EnginesInteractor.validate(newValue as String).also { if (it) UpdateEventBus.INSTANCE.emitUpdateSettings() }
        }
    }

    /**
     * Each piece-set option is shown only when the type's name resource is in its list. The six
     * lists share no entry, so at most one piece set is visible, and a type found in none of them
     * hides them all.
     */
    private fun updatePieceVisibility(engineType: String?) {
        chessPiecesPreference?.setVisible(EngineRegistry.getTypeNameRes(engineType) in arrayOf(
            R.string.type_chess,
            R.string.type_antichess,
            R.string.type_horde,
            R.string.type_amazon,
            R.string.type_shatar,
            R.string.type_chaturanga,
            R.string.type_nightrider,
            R.string.type_minichess,
            R.string.type_jesonmor,
            R.string.type_capablanca,
            R.string.type_bt_chess
        ))
        shogiPiecesPreference?.setVisible(EngineRegistry.getTypeNameRes(engineType) == R.string.type_shogi)
        xiangqiPiecesPreference?.setVisible(EngineRegistry.getTypeNameRes(engineType) in arrayOf(
            R.string.type_xiangqi,
            R.string.type_janggi
        ))
        othelloPiecesPreference?.setVisible(EngineRegistry.getTypeNameRes(engineType) in arrayOf(
            R.string.type_reversi,
            R.string.type_c4
        ))
        cornersPiecesPreference?.setVisible(EngineRegistry.getTypeNameRes(engineType) in arrayOf(
            R.string.type_ugolki_3x3,
            R.string.type_ugolki_3x4,
            R.string.type_ugolki_4x4,
            R.string.type_ugolki_10,
            R.string.type_ugolki_mini
        ))
        checkersPiecesPreference?.setVisible(EngineRegistry.getTypeNameRes(engineType) in arrayOf(
            R.string.type_russian_draughts,
            R.string.type_brazil,
            R.string.type_turkish,
            R.string.type_checkers,
            R.string.type_pool_checkers,
            R.string.type_poddavki,
            R.string.type_international,
            R.string.type_bt,
            R.string.type_frisian,
            R.string.type_killer,
            R.string.type_antidraughts,
            R.string.type_thai,
            R.string.type_greek,
            R.string.type_armenian,
            R.string.type_gothic,
            R.string.type_spanish,
            R.string.type_italian,
            R.string.type_jamaican,
            R.string.type_argentinian,
            R.string.type_filipino,
            R.string.type_mozambican,
            R.string.type_czech,
            R.string.type_portugal,
            R.string.type_tanzanian,
            R.string.type_stavropol
        ))
    }

    /**
     * Expects the time-control preference to be a CheckBoxPreference, and the cast throws
     * otherwise; checked enables time and disables difficulty, unchecked does the reverse.
     */
    private fun updateTimeVisibility(p: Preference) {
        val enabled = (p as CheckBoxPreference).isChecked
        timePreference?.setEnabled(enabled)
        difficultyPreference?.setEnabled(!enabled)
    }

    override fun onPreferenceTreeClick(p: Preference): Boolean {
        // By the time this click callback runs, the checkbox has already flipped, so
        // updateTimeVisibility reads the new state.
        if (timeControlKey == p.key) {
            updateTimeVisibility(p)
        }
        return super.onPreferenceTreeClick(p)
    }

    /**
     * Nothing is inflated here; the XML is added in onCreate through setupPreferences, after
     * super.onCreate.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engineKey = getString(R.string.key_type)
        engineStateKey = getString(R.string.key_state)
        timeControlKey = getString(R.string.key_time_control)
        setupPreferences()
    }

    /**
     * Does nothing while no screen exists; otherwise removes every preference and rebuilds,
     * replacing all cached references. Theme and donate visibility are set again only on the next
     * onResume.
     */
    fun reloadPreferences() {
        val manager = preferenceManager
        val preferenceScreen = manager?.preferenceScreen
        if (preferenceScreen != null) {
            preferenceScreen.removeAll()
            setupPreferences()
        }
    }

    override fun onPause() {
        super.onPause()
        val p: SharedPreferences? = preferenceManager.sharedPreferences
        p?.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onResume() {
        super.onResume()
        // Masking uiMode leaves only the night bits, which are YES, NO or undefined.
        val nightMode = resources.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        // The theme choice is only offered when the system reports no day/night mode
        themePreference?.setVisible((Build.VERSION.SDK_INT) < 29 || nightMode != Configuration.UI_MODE_NIGHT_YES && nightMode != Configuration.UI_MODE_NIGHT_NO)
        // Donation is offered only when Play services are available.
        donatePreference?.setVisible(ShashkiApp.isPlayServicesAvailable())
        val p: SharedPreferences? = preferenceManager.sharedPreferences
        p?.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // Preference classes are tested before keys, so a custom preference class wins over any
        // key branch that also matches.
        var d: PreferenceDialogFragmentCompat? = null
        if (preference is TimePreference) {
            d = TimePreferenceDialog.newInstance(preference.getKey())
        } else if (preference is SeekPreference) {
            d = SeekDialog.factory.newInstance(preference.getKey())
        } else if (preference is PieceCollectionPreference) {
            d = CollectionDialog.factory.newInstance(preference.getKey())
        } else if (preference is AboutPreference) {
            d = AboutDialog.newInstance(preference.getKey())
        } else if (preference is BoardColorsPreference) {
            d = BoardColorsDialogFragment.newInstance(preference.getKey())
        } else if (preference.key == getString(R.string.key_state)) {
            d = ModeDialog.factory.newInstance(preference.getKey())
        } else if (preference.key == getString(R.string.key_board)) {
            // Passes the theme's current value, or null when the theme preference is not a
            // ListPreference.
            d = BoardPickerDialog.FACTORY.newInstance(preference.getKey(), (themePreference as? ListPreference)?.value)
        } else if (preference.key == getString(R.string.key_privacy)) {
            // Privacy, help and donate open something other than a dialog and return at once;
            // without a context the privacy branch returns and shows nothing.
            AndroidUtils.INSTANCE.showPrivacyDialog(context ?: return)
            return
        } else if (preference.key == getString(R.string.key_help)) {
            startActivity(Intent(context, HelpActivity::class.java))
            return
        } else if (preference.key == getString(R.string.key_donate)) {
            startActivity(Intent(context, DonationActivity::class.java))
            return
        }
        // Preferences with no custom dialog fall back to the default androidx handling.
        if (d == null) {
            super.onDisplayPreferenceDialog(preference)
            return
        }
        // setTargetFragment links the dialog back to this fragment, which
        // PreferenceDialogFragmentCompat uses to find its preference by key.
        d.setTargetFragment(this, 0)
        d.show(parentFragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
    }

    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        // Keeps the adapter built by the base class in a field and returns it unchanged.
        adapter = super.onCreateAdapter(preferenceScreen)
        return adapter
    }

}

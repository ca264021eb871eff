package cab.shashki.app.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cab.shashki.app.BaseActivity;
import cab.shashki.app.R;
import cab.shashki.app.game.AndroidUtils;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.game.InviteManager;
import cab.shashki.app.ui.boardcolors.SettingsFragment;
import cab.shashki.app.ui.boardcolors.TypeSelectionSheet;
import cab.shashki.app.ui.game.ShashkiFragment;
import cab.shashki.app.ui.historyscreen.HistoryFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import kotlin.Unit;

/** The start: the game type's title and clocks over the game screen. */
public final class MainActivity extends BaseActivity<MainPresenter> {

    @Override
    protected MainPresenter createPresenter() {
        return new MainPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        initDefaultToolbar(R.string.app_name, false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findViewById(R.id.donate).setOnClickListener(v -> openDonation());
        // the title names the game type: a tap on it chooses another
        findViewById(R.id.toolbar_title).setOnClickListener(v -> new TypeSelectionSheet().show(getSupportFragmentManager(), "TypeSelectionSheet"));
        // a tap on the settings sheet pulls it half up, or lets it down again
        findViewById(R.id.settings).setOnClickListener(new AndroidUtils.SheetToggleListener(BottomSheetBehavior.from(findViewById(R.id.settings))));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ShashkiFragment(), "ShashkiFragment")
                    .add(R.id.history, new HistoryFragment(), "HistoryFragment")
                    .add(R.id.settings, new SettingsFragment(), "SettingsFragment").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPresenter().attachView(this);
        int gameId = getIntent().getIntExtra("load_game", -1);
        if (gameId != -1) {
            getIntent().removeExtra("load_game");
            getPresenter().openGame(gameId);
        }
        // an opened link: an invite to an online game is offered to join, a game link is shown
        String link = getIntent().getDataString();
        if (link != null) {
            getIntent().setData(null);
            if (link.startsWith("http://match.example/")) InviteManager.INSTANCE.openInviteLink(this, link, false, () -> {
                getPresenter().requestLinkToken(link);
                return Unit.INSTANCE;
            });
            else getPresenter().openLink(link);
        }
    }

    @Override
    protected void onPause() {
        getPresenter().detachView(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /** A scanned invite (the game screen's QR scan, request code 8) joins that game. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // only the scan's result carries data: another request (enable Bluetooth) may answer with none
        IntentResult scan = requestCode == 8 ? IntentIntegrator.parseActivityResult(resultCode, data) : null;
        if (resultCode == RESULT_OK && scan != null && scan.getContents() != null) {
            getPresenter().requestLinkToken(scan.getContents());
        }
    }

    /** Seconds used by white and by black. */
    public void setTimes(int[] times) {
        ((TextView) findViewById(R.id.whiteTime)).setText(DeviceInfoFormatter.formatTime(times[0], false));
        ((TextView) findViewById(R.id.blackTime)).setText(DeviceInfoFormatter.formatTime(times[1], false));
    }

    public void showSnackbar(int text) {
        Snackbar.make(findViewById(R.id.container), text, Snackbar.LENGTH_SHORT).show();
    }

    /** The game is hidden while the engine restarts. */
    public void setBoardVisible(boolean waiting) {
        findViewById(R.id.container).setVisibility(waiting ? View.INVISIBLE : View.VISIBLE);
    }

    public void setTimeVisible(boolean visible) {
        findViewById(R.id.times).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Settings changed: the clock preference, and a new game type restarts the engine. */
    public void refreshSettings() {
        getPresenter().setShowTime(getAppPreferences().getBoolean(getString(R.string.key_show_time), true));
        getPresenter().restartIfEngineChanged(getAppPreferences().getString(getString(R.string.key_type),
                getString(R.string.pref_ai_type_default)));
        SettingsFragment settings = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        if (settings != null) settings.reloadPreferences();
    }

    public void setDonateIconVisible(boolean visible) {
        findViewById(R.id.donate).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void openDonation() {
        startActivity(new Intent().setClassName(this, "cab.shashki.app.ui.donation.DonationActivity"));
    }

    public void showDonateDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.donate_text)
                .setPositiveButton(R.string.donate, (dialog, which) -> getPresenter().restartGame())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> getPresenter().stopGame()).show();
    }
}

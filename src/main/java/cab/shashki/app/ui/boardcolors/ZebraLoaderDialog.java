/*
 * Bottom sheet that, when its button is tapped, either fetches evaluation data through EvalManager
 * for one of five engine types or downloads two data files into a "reversi" folder, showing
 * progress on a bar. onViewCreated reads the "engine" argument and picks the action; the button
 * handler hides the button, shows the bar and runs that action. Each download is an Rx
 * subscription held in disposables and cancelled in onDestroyView. On completion the sheet
 * dismisses itself; on error the button returns and a snackbar appears.
 */
package cab.shashki.app.ui.boardcolors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import cab.shashki.app.R;
import cab.shashki.app.game.AndroidUtils;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.EvalManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.DisposableKt;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ZebraLoaderDialog extends BottomSheetDialogFragment {
	/**
	 * Shared entry point that builds the sheet with its "engine" argument.
	 */
	public static final Factory FACTORY = new Factory(null);
	/**
	 * Filled lazily by findViewCached and emptied in onDestroyView, so views of a destroyed layout
	 * are not handed back.
	 */
	public Map<Integer, View> viewCache = new LinkedHashMap<Integer, View>();
	private final CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Looks up the id in the cache first and otherwise searches the root view, storing any hit. It
	 * returns null when there is no view yet or the id is absent; a null result is not cached, so
	 * a later call searches again.
	 */
	public View findViewCached(int n) {
		Map<Integer, View> cache = this.viewCache;
		View view = cache.get(n);
		if (view == null) {
			View root = getView();
			if (root != null) {
				view = root.findViewById(n);
				if (view != null) {
					cache.put(n, view);
					return view;
				}
			}
			view = null;
		}
		return view;
	}

	public void clearViewCache() {
		viewCache.clear();
	}

	public static final class Factory {
		private Factory() {
		}

		public final ZebraLoaderDialog newInstance(final String engine) {
			Intrinsics.checkNotNullParameter(engine, "engine");
			final ZebraLoaderDialog scanEvalLoaderDialog = new ZebraLoaderDialog();
			final Bundle arguments = new Bundle();
			arguments.putString("engine", engine);
			scanEvalLoaderDialog.setArguments(arguments);
			return scanEvalLoaderDialog;
		}

		public Factory(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Style 0 is DialogFragment.STYLE_NORMAL, combined with the app's bottom sheet theme.
		setStyle(0, R.style.MyBottomSheetStyle);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
		View view = layoutInflater.inflate(R.layout.zebra_loader_dialog, viewGroup, false);
		Intrinsics.checkNotNullExpressionValue(view, "inflater.inflate(R.layou\u2026dialog, container, false)");
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels running downloads so their callbacks cannot touch views after the layout is
		// gone.
		disposables.clear();
		clearViewCache();
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		String string;
		Intrinsics.checkNotNullParameter(view, "view");
		super.onViewCreated(view, bundle);
		Bundle bundle2 = getArguments();
		if (bundle2 == null) {
			string = null;
		} else {
			string = bundle2.getString("engine");
		}
		// A missing argument becomes "", which matches none of the five types and so leads to the
		// file download.
		String str = (string == null) ? "" : string;
		// True only when the engine argument equals one of these five type strings.
		boolean zA = Intrinsics.areEqual(str, getString(R.string.pref_ai_type_international)) || Intrinsics.areEqual(str, getString(R.string.pref_ai_type_killer)) || Intrinsics.areEqual(str, getString(R.string.pref_ai_type_bt)) || Intrinsics.areEqual(str, getString(R.string.pref_ai_type_antidraughts)) || Intrinsics.areEqual(str, getString(R.string.pref_ai_type_frisian));
		Function0<Unit> function0;
		if (!zA) {
			final class BookDownloadAction extends Lambda<Unit> implements Function0<Unit> {
				BookDownloadAction() {
					super(0);
				}

				public final void run() {
					ZebraLoaderDialog.startBookDownload(ZebraLoaderDialog.this);
				}

				@Override
				public Unit invoke() {
					run();
					return Unit.INSTANCE;
				}
			}
			function0 = new BookDownloadAction();
		} else {
			((TextView)view.findViewById(R.id.description)).setText(getString(R.string.scan_eval_recommend));
			final class ScanEvalAction extends Lambda<Unit> implements Function0<Unit> {
				ScanEvalAction() {
					super(0);
				}

				public final void run() {
					// Captures the engine string so the evaluation download runs for that engine.
					ZebraLoaderDialog.runScanEval(ZebraLoaderDialog.this, str);
				}

				@Override
				public Unit invoke() {
					run();
					return Unit.INSTANCE;
				}
			}
			function0 = new ScanEvalAction();
		}
		((AppCompatButton)findViewCached(R.id.download)).setOnClickListener(
				clicked -> onStartClicked(this, function0, clicked));
	}

	/**
	 * Progress and the final signal are delivered on the main thread, where they update the bar or
	 * dismiss the sheet.
	 */
	private void downloadScanEval(String engine) {
		Disposable disposable = EvalManager.INSTANCE.downloadByEngine(engine).observeOn(AndroidSchedulers.mainThread())
				.doOnComplete(() -> ZebraLoaderDialog.onScanDone(ZebraLoaderDialog.this))
				.subscribe(num -> ZebraLoaderDialog.onScanProgress(ZebraLoaderDialog.this, num),
						th -> ZebraLoaderDialog.onScanError(ZebraLoaderDialog.this, th));
		Intrinsics.checkNotNullExpressionValue(disposable, "ScanEvalRepository.downl\u2026RT).show()\n            })");
		DisposableKt.addTo(disposable, disposables);
	}

	private void downloadBooks() {
		// Creates the folder on first use.
		File file = new File(requireContext().getFilesDir(), "reversi");
		if (!file.exists()) {
			file.mkdir();
		}
		// tmp1 and tmp2 are passed to the two downloads alongside their target files book.bin and
		// coeffs2.bin.
		File file2 = new File(file, "tmp1");
		File file3 = new File(file, "tmp2");
		File file4 = new File(file, "book.bin");
		File file5 = new File(file, "coeffs2.bin");
		AndroidUtils androidUtils = AndroidUtils.INSTANCE;
		// Both files download in parallel; progress is the sum of both, and a failure is reported once both have ended
		Disposable disposable = Flowable.combineLatestDelayError(values -> sumProgress((Integer) values[0], (Integer) values[1]), androidUtils.startDownload(CollectionsKt.listOf(new String[]{"https://mirror.example/zebra/book.bin", "https://files.example/zebra/book.bin"}), file2, file4, 8958698).subscribeOn(Schedulers.io()), androidUtils.startDownload(CollectionsKt.listOf(new String[]{"https://mirror.example/zebra/coeffs2.bin", "https://files.example/zebra/coeffs2.bin"}), file3, file5, 1336662).subscribeOn(Schedulers.io()))
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.doOnComplete(() -> ZebraLoaderDialog.onBooksDone(ZebraLoaderDialog.this))
				.subscribe(num -> ZebraLoaderDialog.onBooksProgress(ZebraLoaderDialog.this, num),
						th -> ZebraLoaderDialog.onBooksError(ZebraLoaderDialog.this, th));
		Intrinsics.checkNotNullExpressionValue(disposable, "combineLatest(\n         \u2026show()\n                })");
		DisposableKt.addTo(disposable, disposables);
	}

	/**
	 * Combines the latest value from each download, e.g. 30 and 45 set the bar to 75; nothing is
	 * shown until both have sent a value.
	 */
	private static final Integer sumProgress(final int first, final int second) {
		return first + second;
	}

	/**
	 * 8 is View.GONE and 0 is View.VISIBLE; hiding the button keeps the action from being started
	 * twice while it runs.
	 */
	private static final void onStartClicked(final ZebraLoaderDialog dialog, final Function0 function0, final View view) {
		Intrinsics.checkNotNullParameter(dialog, "this$0");
		Intrinsics.checkNotNullParameter(function0, "$action");
		view.setVisibility(8);
		((ProgressBar)dialog.findViewCached(R.id.progress)).setVisibility(0);
		function0.invoke();
	}

	public static final void runScanEval(final ZebraLoaderDialog zebraLoaderDialog, final String s) {
		zebraLoaderDialog.downloadScanEval(s);
	}

	/**
	 * Stops the running engine and then closes the sheet.
	 */
	private static final void onScanDone(final ZebraLoaderDialog zebraLoaderDialog) {
		Intrinsics.checkNotNullParameter(zebraLoaderDialog, "this$0");
		// The engine manager is reloaded before dismiss runs, while the dialog is still attached.
		EngineManager.INSTANCE.stopEngine();
		zebraLoaderDialog.dismiss();
	}

	private static final void onScanProgress(final ZebraLoaderDialog zebraLoaderDialog, final Integer n) {
		Intrinsics.checkNotNullParameter(zebraLoaderDialog, "this$0");
		((ProgressBar)zebraLoaderDialog.findViewCached(R.id.progress)).setProgress(n.intValue() * 2);
	}

	/**
	 * Brings the button back so the user can retry; -1 is Snackbar.LENGTH_SHORT.
	 */
	private static final void onScanError(final ZebraLoaderDialog zebraLoaderDialog, final Throwable t) {
		Intrinsics.checkNotNullParameter(zebraLoaderDialog, "this$0");
		t.printStackTrace();
		((ProgressBar)zebraLoaderDialog.findViewCached(R.id.progress)).setVisibility(8);
		((AppCompatButton)zebraLoaderDialog.findViewCached(R.id.download)).setVisibility(0);
		Snackbar.make(zebraLoaderDialog.requireView(), R.string.error, -1).show();
	}

	public static final void startBookDownload(final ZebraLoaderDialog zebraLoaderDialog) {
		zebraLoaderDialog.downloadBooks();
	}

	/**
	 * Closes the sheet without stopping the engine.
	 */
	private static final void onBooksDone(final ZebraLoaderDialog zebraLoaderDialog) {
		Intrinsics.checkNotNullParameter(zebraLoaderDialog, "this$0");
		zebraLoaderDialog.dismiss();
	}

	private static final void onBooksProgress(final ZebraLoaderDialog zebraLoaderDialog, final Integer n) {
		Intrinsics.checkNotNullParameter(zebraLoaderDialog, "this$0");
		final ProgressBar progressBar2 = (ProgressBar)zebraLoaderDialog.findViewCached(R.id.progress);
		kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(n, "it");
		// The summed value from sumProgress is shown as is.
		progressBar2.setProgress(n.intValue());
	}

	/**
	 * Same recovery as onScanError: bar hidden, button shown again, short error snackbar.
	 */
	private static final void onBooksError(final ZebraLoaderDialog zebraLoaderDialog, final Throwable t) {
		Intrinsics.checkNotNullParameter(zebraLoaderDialog, "this$0");
		t.printStackTrace();
		((ProgressBar)zebraLoaderDialog.findViewCached(R.id.progress)).setVisibility(8);
		((AppCompatButton)zebraLoaderDialog.findViewCached(R.id.download)).setVisibility(0);
		Snackbar.make(zebraLoaderDialog.requireView(), R.string.error, -1).show();
	}
}

package cab.shashki.app.ui.boardcolors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.game.AndroidUtils;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.ScanEvalRepository;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import h.a.a0.Schedulers;
import h.a.f_2;
import h.a.t.b.AndroidSchedulers;
import h.a.u.CompositeDisposable;
import h.a.u.Disposable;
import h.a.z.DisposableKt;

import j.Unit;
import j.t.CollectionsKt;
import j.y.b.Function0;
import j.y.c.DefaultConstructorMarker;
import j.y.c.Intrinsics;
import j.y.c.Lambda;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bottom sheet that downloads engine data. It fetches ScanEval data for the engine types listed in
 * g2 and the book files for any other engine.
 */
public final class ZebraLoaderDialog extends BottomSheetDialogFragment {
	public static final Factory FACTORY = new Factory(null);
	public Map<Integer, View> viewCache = new LinkedHashMap<Integer, View>();
	private final CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Caches lookups under the root view j1(). Before the view exists it returns null, and misses
	 * are never cached, so a later call can still succeed.
	 */
	public View findViewCached(int n) {
		Map<Integer, View> cache = this.viewCache;
		View view = cache.get(n);
		if (view == null) {
			View root = j1();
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
			Intrinsics.e(engine, "engine");
			final ZebraLoaderDialog scanEvalLoaderDialog = new ZebraLoaderDialog();
			final Bundle arguments = new Bundle();
			arguments.putString("engine", engine);
			scanEvalLoaderDialog.T2(arguments);
			return scanEvalLoaderDialog;
		}

		public Factory(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}
	}

	@Override
	public void H1(Bundle bundle) {
		super.H1(bundle);
		w3(0, R.style.MyBottomSheetStyle);
	}

	@Override
	public View L1(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		Intrinsics.e(layoutInflater, "inflater");
		View view = layoutInflater.inflate(R.layout.zebra_loader_dialog, viewGroup, false);
		Intrinsics.d(view, "inflater.inflate(R.layou\u2026dialog, container, false)");
		return view;
	}

	@Override
	public void O1() {
		super.O1();
		// Downloads are disposed here, so no progress or completion callback reaches views that no
		// longer exist. The cache is cleared so stale views are not reused.
		disposables.d();
		clearViewCache();
	}

	@Override
	public void g2(View view, Bundle bundle) {
		String string;
		Intrinsics.e(view, "view");
		super.g2(view, bundle);
		Bundle bundle2 = E0();
		if (bundle2 == null) {
			string = null;
		} else {
			string = bundle2.getString("engine");
		}
		// A missing "engine" argument becomes "", which matches none of the ScanEval types and so
		// leads to the book download.
		String str = (string == null) ? "" : string;
		boolean zA = Intrinsics.a(str, g1(R.string.pref_ai_type_international)) || Intrinsics.a(str, g1(R.string.pref_ai_type_killer)) || Intrinsics.a(str, g1(R.string.pref_ai_type_bt)) || Intrinsics.a(str, g1(R.string.pref_ai_type_antidraughts)) || Intrinsics.a(str, g1(R.string.pref_ai_type_frisian));
		Function0<Unit> function0;
		if (!zA) {
			final class BookDownloadAction extends Lambda implements Function0<Unit> {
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
			((TextView)view.findViewById(ResourceIds.description)).setText(g1(R.string.scan_eval_recommend));
			final class ScanEvalAction extends Lambda implements Function0<Unit> {
				ScanEvalAction() {
					super(0);
				}

				public final void run() {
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
		((AppCompatButton)findViewCached(ResourceIds.download)).setOnClickListener(
				clicked -> onStartClicked(this, function0, clicked));
	}

	private void downloadScanEval(String engine) {
		Disposable disposable = ScanEvalRepository.INSTANCE.download(engine).L(AndroidSchedulers.a())
				.o(() -> ZebraLoaderDialog.onScanDone(ZebraLoaderDialog.this))
				.U(num -> ZebraLoaderDialog.onScanProgress(ZebraLoaderDialog.this, num),
						th -> ZebraLoaderDialog.onScanError(ZebraLoaderDialog.this, th));
		Intrinsics.d(disposable, "ScanEvalRepository.downl\u2026RT).show()\n            })");
		DisposableKt.a(disposable, disposables);
	}

	private void downloadBooks() {
		// mkdir's result is not checked; a failure shows up later as a download error.
		File file = new File(L2().getFilesDir(), "reversi");
		if (!file.exists()) {
			file.mkdir();
		}
		// Each download goes to its own tmp file, paired with its final name.
		File file2 = new File(file, "tmp1");
		File file3 = new File(file, "tmp2");
		File file4 = new File(file, "book.bin");
		File file5 = new File(file, "coeffs2.bin");
		AndroidUtils androidUtils = AndroidUtils.INSTANCE;
		// Both files download in parallel; progress is the sum of both
		Disposable disposable = f_2.d(androidUtils.createDownload(CollectionsKt.f(new String[]{"https://mirror.example/zebra/book.bin", "https://files.example/zebra/book.bin"}), file2, file4, 8958698).Y(Schedulers.d()), androidUtils.createDownload(CollectionsKt.f(new String[]{"https://mirror.example/zebra/coeffs2.bin", "https://files.example/zebra/coeffs2.bin"}), file3, file5, 1336662).Y(Schedulers.d()),
				(first, second) -> sumProgress(first, second))
				.Y(Schedulers.c()).L(AndroidSchedulers.a())
				.o(() -> ZebraLoaderDialog.onBooksDone(ZebraLoaderDialog.this))
				.U(num -> ZebraLoaderDialog.onBooksProgress(ZebraLoaderDialog.this, num),
						th -> ZebraLoaderDialog.onBooksError(ZebraLoaderDialog.this, th));
		Intrinsics.d(disposable, "combineLatest(\n         \u2026show()\n                })");
		DisposableKt.a(disposable, disposables);
	}

	/**
	 * Combined progress of both downloads, e.g. 40 and 25 show as 65.
	 */
	private static final Integer sumProgress(final int first, final int second) {
		return first + second;
	}

	/**
	 * Hides the start button (GONE) and shows the progress bar (VISIBLE) before starting, so the
	 * action cannot be started twice from the same button.
	 */
	private static final void onStartClicked(final ZebraLoaderDialog dialog, final Function0 function0, final View view) {
		Intrinsics.e(dialog, "this$0");
		Intrinsics.e(function0, "$action");
		view.setVisibility(8);
		((ProgressBar)dialog.findViewCached(ResourceIds.progress)).setVisibility(0);
		function0.invoke();
	}

	public static final void runScanEval(final ZebraLoaderDialog zebraLoaderDialog, final String s) {
		zebraLoaderDialog.downloadScanEval(s);
	}

	private static final void onScanDone(final ZebraLoaderDialog zebraLoaderDialog) {
		Intrinsics.e(zebraLoaderDialog, "this$0");
		// The engine manager is reloaded before l3 runs, while the dialog is still attached.
		EngineManager.INSTANCE.reload();
		zebraLoaderDialog.l3();
	}

	private static final void onScanProgress(final ZebraLoaderDialog zebraLoaderDialog, final Integer n) {
		Intrinsics.e(zebraLoaderDialog, "this$0");
		((ProgressBar)zebraLoaderDialog.findViewCached(ResourceIds.progress)).setProgress(n.intValue() * 2);
	}

	private static final void onScanError(final ZebraLoaderDialog zebraLoaderDialog, final Throwable t) {
		Intrinsics.e(zebraLoaderDialog, "this$0");
		t.printStackTrace();
		((ProgressBar)zebraLoaderDialog.findViewCached(ResourceIds.progress)).setVisibility(8);
		((AppCompatButton)zebraLoaderDialog.findViewCached(ResourceIds.download)).setVisibility(0);
		Snackbar.X(zebraLoaderDialog.M2(), R.string.error, -1).N();
	}

	public static final void startBookDownload(final ZebraLoaderDialog zebraLoaderDialog) {
		zebraLoaderDialog.downloadBooks();
	}

	private static final void onBooksDone(final ZebraLoaderDialog zebraLoaderDialog) {
		Intrinsics.e(zebraLoaderDialog, "this$0");
		zebraLoaderDialog.l3();
	}

	private static final void onBooksProgress(final ZebraLoaderDialog zebraLoaderDialog, final Integer n) {
		Intrinsics.e(zebraLoaderDialog, "this$0");
		final ProgressBar progressBar2 = (ProgressBar)zebraLoaderDialog.findViewCached(ResourceIds.progress);
		j.y.c.Intrinsics.d(n, "it");
		progressBar2.setProgress(n.intValue());
	}

	private static final void onBooksError(final ZebraLoaderDialog zebraLoaderDialog, final Throwable t) {
		Intrinsics.e(zebraLoaderDialog, "this$0");
		t.printStackTrace();
		((ProgressBar)zebraLoaderDialog.findViewCached(ResourceIds.progress)).setVisibility(8);
		((AppCompatButton)zebraLoaderDialog.findViewCached(ResourceIds.download)).setVisibility(0);
		Snackbar.X(zebraLoaderDialog.M2(), R.string.error, -1).N();
	}
}

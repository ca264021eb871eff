/*
 * Downloads evaluation data files for the engines into a scan folder under the app's files
 * directory, and gives their paths. A request by engine id or by file name is mapped to an
 * EvalType, whose ordered links and file name go to AndroidUtils.startDownload; a tmp_ file is
 * renamed to the final name once complete. An id or name that matches no EvalType needs no
 * download and gets a stream holding only 100.
 */
package cab.shashki.app.service;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.game.AndroidUtils;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

public final class EvalManager {
    public static final EvalManager INSTANCE = new EvalManager();
    private EvalManager(){}
    /**
     * Built at class load, so ShashkiApp must already have an instance when EvalManager is first
     * used.
     */
    private static final File scanDir =
            new File(ShashkiApp.Companion.getInstance().getFilesDir(), "scan");

    public File getAntiDraughtsFile() {return new File(scanDir, EvalType.AntiDraughts.getFileName());}
    public File getFrisianFile() {return new File(scanDir, EvalType.Frisian.getFileName());}
    public File getInternationalFile() {return new File(scanDir, EvalType.International.getFileName());}
    public File getKillerFile() {return new File(scanDir, EvalType.Killer.getFileName());}
    public File getBreakthroughFile() {return new File(scanDir, EvalType.Breakthrough.getFileName());}

    public Flowable<Integer> downloadByEngine(String engineId){
        EvalType evalType = null;
        // Engine ids are compared with the values of the preference string resources, and the
        // first equal one picks the type.
        if (engineId.equals(ShashkiApp.Companion.getInstance().getString(R.string.pref_ai_type_international))){
            evalType = EvalType.International;
        } else if (engineId.equals(ShashkiApp.Companion.getInstance().getString(R.string.pref_ai_type_killer))){
            evalType = EvalType.Killer;
        } else if (engineId.equals(ShashkiApp.Companion.getInstance().getString(R.string.pref_ai_type_bt))){
            evalType = EvalType.Breakthrough;
        } else if (engineId.equals(ShashkiApp.Companion.getInstance().getString(R.string.pref_ai_type_frisian))){
            evalType = EvalType.Frisian;
        } else if (engineId.equals(ShashkiApp.Companion.getInstance().getString(R.string.pref_ai_type_antidraughts))){
            evalType = EvalType.AntiDraughts;
        }
        if (evalType != null){
            return downloadEval(evalType);
        }
        return Flowable.just(100);
    }

    public Flowable<Integer> downloadByName(String fileName){
        EvalType evalType = null;
        // Matches the stored file name exactly; for example, eval_bt gives Breakthrough.
        for (EvalType t: EvalType.values()){
            if (t.getFileName().equals(fileName)){
                evalType = t;
                break;
            }
        }
        if (evalType != null){
            return downloadEval(evalType);
        }
        return Flowable.just(100);
    }

    private Flowable<Integer> downloadEval(EvalType evalType){
        // mkdir creates only the scan folder itself, which is enough because getFilesDir returns
        // an existing parent. Its result is not checked.
        if (!scanDir.exists()) {
            scanDir.mkdir();
        }
        File tmp = new File(scanDir, "tmp_"+evalType.getFileName());
        File result = new File(scanDir, evalType.getFileName());
        // 8503280 is used for progress only when the server reports no length. subscribeOn moves
        // the blocking download onto a new thread for each subscription.
        return AndroidUtils.INSTANCE.startDownload(evalType.getUrls(), tmp, result, 8503280)
                .subscribeOn(Schedulers.newThread());
    }

    /**
     * Each constant pairs the file name stored in the scan folder with links that are tried first
     * to last until one answers.
     */
    public enum EvalType{
        International("eval", java.util.Arrays.asList(
                "https://drive.google.com/uc?export=download&id=1Jw-nZ7uu2GezLBvw3sxvYB9I0u4EVPNI",
                "https://github.com/example-user/scan-3.1/blob/master/data/eval?raw=true")
        ),
        Breakthrough("eval_bt", java.util.Arrays.asList(
                "https://drive.google.com/uc?export=download&id=1Hz7bL-qs-p3NWGn1rACzM8IH6hdCqHUP",
                "https://github.com/example-user/scan-3.1/blob/master/data/eval_bt?raw=true")
        ),
        Frisian("eval_frisian", java.util.Arrays.asList(
                "https://drive.google.com/uc?export=download&id=1VqI3hIkxODy5oKAWwYWG1nmv9kWSaXjw",
                "https://github.com/example-user/scan-3.1/blob/master/data/eval_frisian?raw=true")
        ),
        Killer("eval_killer", java.util.Arrays.asList(
                "https://drive.google.com/uc?export=download&id=14nA51fY5JPgYNDFMtCutnM4VQp-qHEKX",
                "https://github.com/sample-user/scan/blob/master/data/eval_killer?raw=true")
        ),
        AntiDraughts("eval_losing", java.util.Arrays.asList(
                "https://drive.google.com/uc?export=download&id=1VfPjKXihdx6tItuRpGRMq-MB0n2AdXfY",
                "https://github.com/example-user/scan-3.1/blob/master/data/eval_losing?raw=true")
        );
        private final String fileName;
        private final java.util.List<String> urls;
        EvalType(String fileName, java.util.List<String> urls){
            this.fileName = fileName;
            this.urls = urls;
        }
        /**
         * The list from Arrays.asList is fixed-size and is shared by every caller.
         */
        public List<String> getUrls() {return urls;}
        public String getFileName() {return fileName;}
    }
}

package cab.shashki.app.ui.chess.uci_storage;

import kotlin.jvm.functions.Function1;

import java.io.File;

/**
 * Function object that maps a File to whether it is a regular file; sorting puts false, such as
 * directories, before true.
 */
final class IsFileFunction implements Function1<File, Boolean> {
    public static final IsFileFunction INSTANCE = new IsFileFunction();

    IsFileFunction() {
    }

    @Override
    public final Boolean invoke(File file) {
        return file.isFile();
    }
}

package cab.shashki.app.ui.chess.uci_storage;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import java.io.File;

/**
 * First sort key for the listing. False sorts before true, so directories come first.
 */
final class IsFileFunction extends FunctionReferenceImpl implements Function1<File, Boolean> {
    public static final IsFileFunction INSTANCE = new IsFileFunction();

    IsFileFunction() {
        super(1, File.class, "isFile", "isFile()Z", 0);
    }

    @Override
    public final Boolean invoke(File p0) {
        return p0.isFile();
    }
}

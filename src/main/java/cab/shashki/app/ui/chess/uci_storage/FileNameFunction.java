package cab.shashki.app.ui.chess.uci_storage;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import java.io.File;

/**
 * Second sort key for the listing. String order is case-sensitive, so "Z" sorts before "a".
 */
final class FileNameFunction extends FunctionReferenceImpl implements Function1<File, String> {
    public static final FileNameFunction INSTANCE = new FileNameFunction();

    FileNameFunction() {
        super(1, File.class, "getName", "getName()Ljava/lang/String;", 0);
    }

    @Override
    public final String invoke(File p0) {
        return p0.getName();
    }
}

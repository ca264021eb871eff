/*
 * Function object that maps a File to its bare name, the secondary sort key for storage listings.
 */
package cab.shashki.app.ui.chess.uci_storage;

import kotlin.jvm.functions.Function1;

import java.io.File;

final class FileNameFunction implements Function1<File, String> {
    public static final FileNameFunction INSTANCE = new FileNameFunction();

    FileNameFunction() {
    }

    @Override
    public final String invoke(File file) {
        return file.getName();
    }
}

/*
 * Orders File arguments by modification time, oldest first, for listNetworkFiles; any other
 * argument type fails the cast.
 */
package cab.shashki.app.service;

import kotlin.comparisons.ComparisonsKt;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator<T> implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {
        File f1 = (File) t1;
        File f2 = (File) t2;
        return ComparisonsKt.compareValues(f1.lastModified(), f2.lastModified());
    }
}

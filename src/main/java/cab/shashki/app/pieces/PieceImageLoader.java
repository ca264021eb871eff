/*
 * Turns a piece map into the drawables used to paint its pieces. Laska gets four single-piece
 * tower drawables. A Variant from the chess, draughts or two-piece families is drawn from PNG
 * files under the app files directory at collections/<game>/<variant name>. Every other map,
 * including Variants of other families, uses Android drawable resources whose IDs come from
 * getPieceOrder. clearCollection deletes the same folder that getDrawables reads, using the same
 * game folder names. The singleton holds no state.
 */
package cab.shashki.app.pieces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import cab.shashki.app.game.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PieceImageLoader {
   public static final PieceImageLoader INSTANCE = new PieceImageLoader();

   private PieceImageLoader() {
   }

   /**
    * Appends the three segments below the files directory in order; game "chess" with name
    * "classic" gives <filesDir>/collections/chess/classic. The path is only built, never created
    * or checked.
    */
   private final File collectionDirectory(Context ctx, String gameName, String collectionName) {
      List<String> subDirs = kotlin.collections.CollectionsKt.listOf(new String[]{"collections", gameName, collectionName});
      File dir = ctx.getFilesDir();
      Iterator<String> iterator = subDirs.iterator();

      while(iterator.hasNext()) {
         dir = new File(dir, iterator.next());
      }

      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(dir, "dir");
      return dir;
   }

   private final List<Drawable> loadCheckersDrawables(Context ctx, File dir) {
      // The file order wm, wk, bm, bk matches the draughts letters wWbB, so drawable i belongs to
      // letter i. A missing or undecodable file still adds an entry wrapping a null bitmap, so the
      // result always has four items.
      List<String> fileNames = kotlin.collections.CollectionsKt.listOf(new String[]{"wm.png", "wk.png", "bm.png", "bk.png"});
      ArrayList<File> files = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(fileNames, 10));
      for (String fileName : fileNames) {
         files.add(new File(dir, fileName));
      }

      ArrayList<Bitmap> bitmaps = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(files, 10));
      Iterator<File> iterator = files.iterator();
      while(iterator.hasNext()) {
         bitmaps.add(BitmapFactory.decodeFile(iterator.next().getAbsolutePath()));
      }

      ArrayList<Drawable> drawables = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(bitmaps, 10));
      for (Bitmap bitmap : bitmaps) {
         drawables.add(new BitmapDrawable(ctx.getResources(), bitmap));
      }

      return drawables;
   }

   private final List<Drawable> loadChessDrawables(Context ctx, File dir) {
      // The twelve names follow the chess letters PNBRQKpnbrqk; index 4, wq.png, is 'Q'.
      // Undecodable files still keep their slot, so there are always twelve entries.
      List<String> fileNames = kotlin.collections.CollectionsKt.listOf(new String[]{"wp.png", "wn.png", "wb.png", "wr.png", "wq.png", "wk.png", "bp.png",
              "bn.png", "bb.png", "br.png", "bq.png", "bk.png"});
      ArrayList<File> files = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(fileNames, 10));
      for (String fileName : fileNames) {
         files.add(new File(dir, fileName));
      }

      ArrayList<Bitmap> bitmaps = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(files, 10));
      Iterator<File> iterator = files.iterator();
      while(iterator.hasNext()) {
         bitmaps.add(BitmapFactory.decodeFile(iterator.next().getAbsolutePath()));
      }

      ArrayList<Drawable> drawables = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(bitmaps, 10));
      for (Bitmap bitmap : bitmaps) {
         drawables.add(new BitmapDrawable(ctx.getResources(), bitmap));
      }

      return drawables;
   }

   private final List<Drawable> loadStoneDrawables(Context ctx, File dir) {
      // Two files in the order of the letters wb: w.png at index 0 and b.png at index 1.
      List<String> fileNames = kotlin.collections.CollectionsKt.listOf(new String[]{"w.png", "b.png"});
      ArrayList<File> files = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(fileNames, 10));
      for (String fileName : fileNames) {
         files.add(new File(dir, fileName));
      }

      ArrayList<Bitmap> bitmaps = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(files, 10));
      Iterator<File> iterator = files.iterator();
      while(iterator.hasNext()) {
         bitmaps.add(BitmapFactory.decodeFile(iterator.next().getAbsolutePath()));
      }

      ArrayList<Drawable> drawables = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(bitmaps, 10));
      for (Bitmap bitmap : bitmaps) {
         drawables.add(new BitmapDrawable(ctx.getResources(), bitmap));
      }

      return drawables;
   }

   private final List<Drawable> loadPieceDrawables(Context ctx, PieceMap pieceMap) {
      // Each value is used as a drawable resource ID. Skipped entries close up the list, so after
      // any failure a drawable's index can differ from indexOfPiece.
      Iterable<Integer> resourceIds = pieceMap.getPieceOrder();
      ArrayList<Drawable> drawables = new ArrayList<>();

      for (Integer resourceId : resourceIds) {
         Drawable drawable = ContextCompat.getDrawable(ctx, resourceId.intValue());
         // Resources that cannot be loaded are skipped
         if (drawable != null) {
            drawables.add(drawable);
         }
      }

      return drawables;
   }

   /**
    * Returns true once the delete is issued for a chess, draughts or two-piece Variant, without
    * checking what was removed. Any other map returns false, and no files are touched. The family
    * checks mirror getDrawables, so the deleted folder is the one that getDrawables reads.
    */
   public final boolean clearCollection(Context ctx, PieceMap collection) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "context");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(collection, "collection");
      if (collection instanceof Variant) {
         String collectionName;
         String gameName;
         if (collection instanceof ChessRules) {
            collectionName = ((Variant)collection).getName();
            gameName = "chess";
         } else if (collection instanceof DraughtsRules) {
            collectionName = ((Variant)collection).getName();
            gameName = "checkers";
         } else {
            if (!(collection instanceof TwoPieceRules)) {
               return false;
            }

            collectionName = ((Variant)collection).getName();
            gameName = "wb";
         }

         File dir = this.collectionDirectory(ctx, gameName, collectionName);
         AndroidUtils.INSTANCE.deleteRecursively(dir);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The Laska check runs before the Variant checks. A Variant with no matching family folder, or
    * a map that is not a Variant, falls through to the resource path at the end.
    */
   public final List<Drawable> getDrawables(Context ctx, PieceMap collection) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "context");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(collection, "collection");
      if (collection instanceof LaskaRules) {
         // Four single-piece towers in the draughts letter order w, W, b, B.
         return kotlin.collections.CollectionsKt.listOf(new TowerDrawable[]{
               new TowerDrawable("w"), new TowerDrawable("W"),
               new TowerDrawable("b"), new TowerDrawable("B")
         });
      } else {
         if (collection instanceof Variant) {
            File dir;
            if (collection instanceof ChessRules) {
               dir = this.collectionDirectory(ctx, "chess", ((Variant)collection).getName());
               return this.loadChessDrawables(ctx, dir);
            }

            if (collection instanceof DraughtsRules) {
               dir = this.collectionDirectory(ctx, "checkers", ((Variant)collection).getName());
               return this.loadCheckersDrawables(ctx, dir);
            }

            if (collection instanceof TwoPieceRules) {
               dir = this.collectionDirectory(ctx, "wb", ((Variant)collection).getName());
               return this.loadStoneDrawables(ctx, dir);
            }
         }

         return this.loadPieceDrawables(ctx, collection);
      }
   }
}

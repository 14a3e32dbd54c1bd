/*
 * Base for tile sources that read stubs through loadStub and build substitute bitmaps when a tile
 * has no bytes. createTile draws the four next-zoom children into an h-by-h bitmap and recurses
 * into children that are empty. createBitmapFor enlarges the matching quarter of the parent tile,
 * climbing zoom levels until it finds a parent with bytes.
 */
package app.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evdetor.mobile.lib.model.TileStub;

import java.io.IOException;

public abstract class TileSourceBase {
    protected abstract TileStub loadStub(int x, int y, int z) throws IOException;

    public abstract byte[] fetchTile(int x, int y, int z, boolean byPass);

    protected Bitmap createTile(int x, int y, int z, int h) throws IOException {
        return composeFromChildren(x, y, z, h, 0);
    }

    // Draws the four child tiles of the next zoom level into one bitmap, at most three levels down
    private Bitmap composeFromChildren(int x, int y, int z, int h, int depth) throws IOException {
        // The top call is depth 0 and loads zoom z+1, so stubs down to zoom z+4 are consulted
        // before depth 4 returns null.
        if (depth > 3) return null;
        Bitmap bitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Each child fills one quadrant; with h 256, child ix 1, iy 0 is drawn into Rect(128, 0,
        // 256, 128).
        int h2 = h / 2;

        for (int ix = 0; ix < 2; ix++) {
            for (int iy = 0; iy < 2; iy++) {
                Bitmap child = null;

                TileStub stub = loadStub(x * 2 + ix, y * 2 + iy, z + 1);
                if (stub.data != null) {
                    child = BitmapFactory.decodeByteArray(stub.data, 0, stub.data.length);
                } else {
                    // Below the depth limit a composed child is always an h-by-h bitmap,
                    // transparent where nothing was found.
                    child = composeFromChildren(x * 2 + ix, y * 2 + iy, z + 1, h, depth + 1);
                }
                if (child != null) {
                    canvas.drawBitmap(
                        child,
                        null,
                        new Rect(ix*  h2, iy*  h2, ix*  h2 + h2, iy*  h2 + h2),
                        paint
                    );
                    // Each child is recycled as soon as it is drawn, which frees its pixel memory.
                    child.recycle();
                }
            }
        }

        return bitmap;
    }

    Bitmap createBitmapFor(TileStub stub) throws IOException {
        return createParentTile(stub.x, stub.y, stub.z);
    }

    // Scales up the matching quarter of the parent tile
    protected Bitmap createParentTile(int x, int y, int z) throws IOException {
        Bitmap bitmap = null;
        // At zoom 3 and below no parent is tried and the result is null.
        if (z > 3) {
            TileStub stub = loadStub(x / 2, y / 2, z - 1);

            Bitmap parent = null;
            if (stub.data == null || stub.data.length <= 0) {
                // An empty parent is itself built from its own parent, so the climb continues
                // until bytes are found or zoom 3 is reached.
                parent = createBitmapFor(stub);
            } else {
                try {
                    parent = BitmapFactory.decodeByteArray(stub.data, 0, stub.data.length);
                } catch (Exception e) {
                    // A decode failure is only printed; parent stays null and so does the result.
                    e.printStackTrace();
                }
            }
            if (parent != null) {
                bitmap = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                int h2 = bitmap.getWidth() / 2;
                int v2 = bitmap.getHeight() / 2;
                // Odd coordinates pick the right or lower half; for tile x 5, y 2 of a 256-pixel
                // parent, dx is 128 and dy 0, so Rect(128, 0, 256, 128) is stretched over the
                // whole bitmap.
                int dx = (x % 2) > 0 ? h2 : 0;
                int dy = (y % 2) > 0 ? v2 : 0;
                canvas.drawBitmap(parent, new Rect(dx, dy, dx + h2, dy + v2), dst, null);
                parent.recycle();
            }
        }
        return bitmap;
    }
}

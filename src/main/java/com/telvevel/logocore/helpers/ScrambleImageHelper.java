package com.telvevel.logocore.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.Logger;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Cuts a bitmap into a grid and redraws the pieces in an order fixed by pidLidSum.
 */
public class ScrambleImageHelper {

    private static HashMap<String, String> shuffledKeys = new HashMap<>();
    private static int shuffleCounter = 0;

    public static Bitmap scrambleImage(Bitmap bitmap, int pidLidSum) {
        return scrambleImageGrid(bitmap, Config.scrambled_image_total_rows, Config.scrambled_image_total_cols,  pidLidSum);
    }

    public static Bitmap scrambleImageGrid(Bitmap bitmap, int rows, int cols, int pidLidSum) {

        // Will store the array of Pieces
        ArrayList<Rect> pieces =  new ArrayList<>(rows * cols);

        // Storing height and width of original Image
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();

        // Integer division: 100 px in 3 columns gives 33 px pieces, leaving the last pixel column
        // out of every piece.
        int chunkHeight = bitmapHeight / rows;
        int chunkWidth = bitmapWidth / cols;

        // x and y are the pixel positions of the image chunks
        for(int x = 0; x < rows*chunkHeight; x += chunkHeight) {
            for(int y = 0; y < cols*chunkWidth; y += chunkWidth) {
                // Initialize each piece of the Array
                pieces.add(new Rect(y, x, y+chunkWidth, x+chunkHeight));
            }
        }

        ArrayList<Rect> shuffledPieces =  new ArrayList<>(pieces);
        // Seeded Random, so the same pidLidSum always gives the same order.
        Collections.shuffle(shuffledPieces, new Random(pidLidSum));


        String key = null;
        // Keys rotate through shuffled_bitmap_1 to 3; a fourth new sum takes key 1 and replaces
        // the sum stored under it.
        if(!shuffledKeys.containsValue(String.valueOf(pidLidSum))) {
            // if the shuffled keys do no contain the pidLidSum create a new key for the shuffled bitmap
            shuffleCounter++;
            // at most 3 cached shuffled bitmaps are used
            if(shuffleCounter > 3) {
                shuffleCounter = 1;
            }
            key = "shuffled_bitmap_" + shuffleCounter;
            shuffledKeys.put(key, String.valueOf(pidLidSum));
        }
        else {
            for(Map.Entry<String, String> item : shuffledKeys.entrySet()) {
                if(item.getValue().equals(String.valueOf(pidLidSum))) {
                    key = item.getKey();
                }
            }
        }

        Logger.debug("ScrambleImageHelper", "Key: " + key);

        Bitmap bitmapToReturn;
        if(key == null && key.isEmpty()) {
            bitmapToReturn = null;
        } else {
            bitmapToReturn = ImageLoader.getInstance().getMemoryCache().get(key);
        }

        // A cached bitmap of another size belongs to another image and is replaced, not reused.
        if(bitmapToReturn == null || bitmapToReturn.getWidth() != bitmapWidth || bitmapToReturn.getHeight() != bitmapHeight) {
            bitmapToReturn = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            ImageLoader.getInstance().getMemoryCache().put(key, bitmapToReturn);
        }

        // Draws into the bitmap stored under the key, so an earlier result of the same size with
        // that key changes too.
        Canvas canvas = new Canvas(bitmapToReturn);

        for(int i = 0; i < pieces.size(); i++) {

            Rect srcRect = pieces.get(i);
            Rect dstRect = shuffledPieces.get(i);

            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }

        return bitmapToReturn;
    }

}

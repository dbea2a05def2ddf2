/*
 * Blurs a Bitmap, in place or on a mutable copy, by running blurLine over every row and then every
 * column of its ARGB int array. blurLine handles each 8-bit channel with a running weighted sum,
 * so the work per pixel does not grow with the radius.
 */
package com.landafen.mobile.util;

import android.graphics.Bitmap;

/**
 * Stack blur: each pixel becomes the mean of its neighbours within the radius, weighted by a
 * triangle (radius + 1 at the centre, 1 at the edge), across the rows and then down the columns.
 */
public class StackBlur {

    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        // With canReuseInBitmap the source itself changes and must be mutable; otherwise a mutable
        // copy is blurred and the source stays untouched.
        Bitmap bitmap = canReuseInBitmap ? source : source.copy(source.getConfig(), true);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // One scratch buffer, long enough for a row or a column, is shared by all blurLine calls.
        int[] line = new int[Math.max(width, height)];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            blurLine(pixels, y * width, 1, width, radius, line);
        }
        for (int x = 0; x < width; x++) {
            // The column pass reads the already row-blurred pixels, so the two passes together
            // give a 2D blur.
            blurLine(pixels, x, width, height, radius, line);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
     * Blurs count pixels from start, step apart, one 8-bit channel at a time. The weighted sum
     * moves one pixel on by losing the left half of the stack (sumOut) and gaining the next right
     * half (sumIn); pixels past either end repeat the end pixel.
     */
    private static void blurLine(int[] pixels, int start, int step, int count, int radius, int[] line) {
        for (int i = 0; i < count; i++) {
            // The line is copied first because pixels is overwritten channel by channel while
            // later positions still need the unblurred values.
            line[i] = pixels[start + i * step];
        }
        // This is the sum of the triangle weights: radius 2 gives 1+2+3+2+1 = 9 = 3². radius must
        // be 0 or more; radius 0 leaves the pixels unchanged.
        long divisor = (long) (radius + 1) * (radius + 1);

        // Shifts 0, 8, 16 and 24 take blue, green, red and alpha in turn.
        for (int shift = 0; shift < 32; shift += 8) {
            long sum = 0;
            long sumOut = 0;
            long sumIn = channel(line, radius + 1, count, shift);
            for (int k = -radius; k <= radius; k++) {
                int value = channel(line, k, count, shift);
                sum += (radius + 1 - Math.abs(k)) * value;
                if (k <= 0) {
                    sumOut += value;
                } else {
                    sumIn += value;
                }
            }

            for (int j = 0; j < count; j++) {
                int index = start + j * step;
                // Worked example with radius 1 and channel values 0, 9, 0. The first sum is
                // 0·1+0·2+9·1 = 9, and 9/4 = 2. The next sums are 18 and 9, so the line becomes 2,
                // 4, 2 (integer division truncates).
                pixels[index] = (pixels[index] & ~(0xFF << shift)) | ((int) (sum / divisor) << shift);

                sum += sumIn - sumOut;
                sumOut += channel(line, j + 1, count, shift) - channel(line, j - radius, count, shift);
                sumIn += channel(line, j + radius + 2, count, shift) - channel(line, j + 1, count, shift);
            }
        }
    }

    private static int channel(int[] line, int index, int count, int shift) {
        // Clamps the index into 0..count-1, so the end pixels repeat.
        return (line[Math.max(0, Math.min(count - 1, index))] >>> shift) & 0xFF;
    }
}

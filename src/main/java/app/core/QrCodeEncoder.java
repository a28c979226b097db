package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Hashtable;

public class QrCodeEncoder {

    public int margin = 128; // Default margin

    public QrCodeEncoder(final int margin) {
        this.margin = margin;
    }

    /**
     * Encodes a string into a QR code bitmap.
     * @param contents The string to encode.
     * @param side The size of each square "pixel" of the QR code.
     * @return A Bitmap containing the QR code image, or null if an error occurs.
     */
    public Bitmap encodeQr(final String contents, final int side) {
        // Returns null if encoding throws. A failure partway through drawing returns the partly
        // drawn bitmap.
        Bitmap bitmap = null;
        try {
            // Define encoding hints for the QR code generation.
            Hashtable<c.e.c.a_2, Object> hints = new Hashtable<>();
            hints.put(c.e.c.a_2.ERROR_CORRECTION, c.e.c.d.b.a_2.L);

            c.e.c.d.a_2 writer = new c.e.c.d.a_2();
            // Generate the QR code bit matrix.
            c.e.c.c.b_2 matrix = writer.a(contents, 12, margin, margin, hints);

            final int width = matrix.c;
            final int height = matrix.d;

            // Create a new bitmap to draw the QR code on.
            bitmap = Bitmap.createBitmap(width * side, height * side, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            // Iterate through the bit matrix and draw black/white squares on the canvas.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // White cells are painted too, so the bitmap has no transparent gaps.
                    paint.setColor(matrix.a(x, y) ? Color.BLACK : Color.WHITE);
                    canvas.drawRect(x * side, y * side, (x * side) + side, (y * side) + side, paint);
                }
            }
        } catch (Exception e) {
            // Log any errors that occur during QR code generation.
            AppUtils.logMessage(true, e.toString());
            e.printStackTrace();
        }
        return bitmap;
    }
}

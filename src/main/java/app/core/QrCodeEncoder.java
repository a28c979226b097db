package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Hashtable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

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
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

            QRCodeWriter writer = new QRCodeWriter();
            // Generate the QR code bit matrix.
            BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, margin, margin, hints);

            final int width = matrix.getWidth();
            final int height = matrix.getHeight();

            // Create a new bitmap to draw the QR code on.
            bitmap = Bitmap.createBitmap(width * side, height * side, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            // Iterate through the bit matrix and draw black/white squares on the canvas.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // White cells are painted too, so the bitmap has no transparent gaps.
                    paint.setColor(matrix.get(x, y) ? Color.BLACK : Color.WHITE);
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

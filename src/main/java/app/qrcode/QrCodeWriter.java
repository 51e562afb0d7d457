/*
 * Encodes text as a QR code and scales it into a bit matrix of at least the requested size. encode
 * checks its arguments and takes the error-correction level and quiet-zone width from the hints,
 * defaulting to L and 4 modules. It builds the symbol with QrEncoder and passes it to scaleMatrix.
 */
package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import correction.ErrorLevel;

import encoder.ModuleGrid;
import encoder.QrEncoder;
import encoder.QrSymbol;

import java.util.Map;

import matrix.QrMatrix;

public final class QrCodeWriter implements Writer {

  /**
   * Each module becomes a square whose side is the largest whole factor that fits the code plus
   * its quiet zone. Example: a 21-module grid with quiet zone 4 is 29 wide, so a 100 by 100
   * request uses factor 3, covers 63 pixels and is offset by 18 on each axis. A request smaller
   * than the code yields the code's own size at factor 1.
   */
  private static QrMatrix scaleMatrix(QrSymbol code, int width, int height, int quietZone) {
    ModuleGrid matrix = code.getModules();
    if (matrix == null) {
      throw new IllegalStateException();
    }

    int matrixWidth = matrix.getWidth();
    int matrixHeight = matrix.getHeight();
    int codeWidth = matrixWidth + (quietZone << 1);
    int codeHeight = matrixHeight + (quietZone << 1);
    int outputWidth = Math.max(width, codeWidth);
    int outputHeight = Math.max(height, codeHeight);

    int multiple = Math.min(outputWidth / codeWidth, outputHeight / codeHeight);
    // The padding centers only the grid, so any leftover space becomes extra margin.
    int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
    int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;

    QrMatrix output = new QrMatrix(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += multiple) {
        if (matrix.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }

    return output;
  }

  @Override
  public QrMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }
    if (format != BarcodeFormat.QR_CODE) {
      throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
    }
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
    }
    ErrorLevel errorCorrectionLevel = ErrorLevel.L;
    int quietZone = 4;
    if (hints != null) {
      EncodeHintType correctionKey = EncodeHintType.ERROR_CORRECTION;
      if (hints.containsKey(correctionKey)) {
        // Hint values are read through toString, so both enum values and their names work; an
        // unknown level or a non-numeric margin throws from valueOf or parseInt.
        errorCorrectionLevel = ErrorLevel.valueOf(hints.get(correctionKey).toString());
      }
      EncodeHintType marginKey = EncodeHintType.MARGIN;
      if (hints.containsKey(marginKey)) {
        quietZone = Integer.parseInt(hints.get(marginKey).toString());
      }
    }

    QrSymbol code = QrEncoder.encode(contents, errorCorrectionLevel, hints);
    return scaleMatrix(code, width, height, quietZone);
  }

}

/*
 * Turns text into a Data Matrix barcode image using ZXing's encoder pieces. The high-level encoder
 * packs the text into data codewords, and a symbol size is looked up that fits that count and the
 * shape and size hints. Error-correction codewords are then appended and the bits are laid out in
 * the data region. buildSymbol wraps each data region with its border rows and columns, and
 * renderMatrix scales the result by a whole-number factor and centres it in the output. Each step
 * consumes the previous step's output, so the order cannot change.
 */
package app.datamatrix;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Map;

public final class DataMatrixWriter implements Writer {

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    // Passing null hints leaves the shape at FORCE_NONE and applies no size limits.
    return encode(contents, format, width, height, null);
  }

  /**
   * Encodes the contents as a Data Matrix symbol and scales it into a
   * BitMatrix of the requested size, or of the symbol's own size if the
   * requested one is too small.
   */
  @Override
  public BitMatrix encode(String contents,
      BarcodeFormat format,
      int inWidth,
      int inHeight,
      Map<EncodeHintType,?> hints) {
    // A null string fails here with a NullPointerException before any other check.
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }
    if (format != BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }
    // Zero is accepted, and renderMatrix then returns the symbol at one pixel per module.
    if (inWidth < 0 || inHeight < 0) {
      throw new IllegalArgumentException(
          "Requested dimensions can't be negative: " + inWidth + 'x' + inHeight);
    }
    // Try to get force shape & min / max size
    SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
    // A null size means no bound; the same values go to both the encoder and the symbol lookup.
    Dimension minSize = null;
    Dimension maxSize = null;
    if (hints != null) {
      // A hint value of another type makes this cast throw ClassCastException.
      SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shape = requestedShape;
      }
      Dimension requestedMinSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
      if (requestedMinSize != null) {
        minSize = requestedMinSize;
      }
      Dimension requestedMaxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
      if (requestedMaxSize != null) {
        maxSize = requestedMaxSize;
      }
    }

    //1. step: Data encodation
    String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);

    // The same shape and size hints as the encoder keep the chosen symbol consistent with the
    // codeword count; with true, ZXing throws IllegalArgumentException when no symbol fits.
    SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);

    //2. step: ECC generation
    String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);

    //3. step: Module placement in Matrix
    DefaultPlacement placement = new DefaultPlacement(codewords,
                                        symbolInfo.getSymbolDataWidth(),
                                        symbolInfo.getSymbolDataHeight());
    // This fills the bit grid that buildSymbol reads through getBit, so it must run first.
    placement.place();

    //4. step: low-level encoding
    return buildSymbol(placement, symbolInfo, inWidth, inHeight);
  }

  /**
   * Copies the placed bits into a full-size ByteMatrix and surrounds every data region of
   * matrixWidth by matrixHeight modules with the border rows and columns. matrixX and matrixY
   * track the output position apart from the data coordinates x and y, because each region adds
   * two rows and two columns.
   */
  private static BitMatrix buildSymbol(DefaultPlacement placement,
                                       SymbolInfo symbolInfo,
                                       int width, int height) {
    int symbolWidth = symbolInfo.getSymbolDataWidth();
    int symbolHeight = symbolInfo.getSymbolDataHeight();

    // The symbol width includes the border modules, but the data width does not; a 10x10 symbol
    // has an 8x8 data region.
    ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

    int matrixY = 0;

    for (int y = 0; y < symbolHeight; y++) {
      // Fill the top edge with alternate 0 / 1
      int matrixX;
      // For a 10x10 symbol with matrixHeight 8, y=0 writes the top row at matrixY 0 and data row 0
      // at matrixY 1, and y=7 writes data at matrixY 8 and the bottom row at 9.
      if ((y % symbolInfo.matrixHeight) == 0) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          // Even x values are dark, so the top row starts with a dark module at the left corner.
          matrix.set(matrixX, matrixY, (x % 2) == 0);
          matrixX++;
        }
        matrixY++;
      }
      matrixX = 0;
      for (int x = 0; x < symbolWidth; x++) {
        // Fill the left edge with full 1
        if ((x % symbolInfo.matrixWidth) == 0) {
          // This module is written before the data bit, which shifts every data column in the
          // region right by one.
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrix.set(matrixX, matrixY, placement.getBit(x, y));
        matrixX++;
        // Fill the right edge with alternate 0 / 1
        if ((x % symbolInfo.matrixWidth) == (symbolInfo.matrixWidth - 1)) {
          // The alternation follows the data row index y, not matrixY.
          matrix.set(matrixX, matrixY, (y % 2) == 0);
          matrixX++;
        }
      }
      matrixY++;
      // Fill the bottom edge with full 1
      if ((y % symbolInfo.matrixHeight) == (symbolInfo.matrixHeight - 1)) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }
    return renderMatrix(matrix, width, height);
  }


  /**
   * Picks the largest integer scale at which the whole matrix fits in both dimensions and splits
   * the leftover space evenly as padding. For example, a 10x10 matrix in a 45x30 request gives
   * multiple = min(4, 3) = 3, leftPadding (45 - 30) / 2 = 7 and topPadding 0.
   */
  private static BitMatrix renderMatrix(ByteMatrix matrix, int width, int height) {
    int matrixWidth = matrix.getWidth();
    int matrixHeight = matrix.getHeight();
    int outputWidth = Math.max(width, matrixWidth);
    int outputHeight = Math.max(height, matrixHeight);

    int multiple = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
    int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
    int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;

    BitMatrix result;

    // remove padding if requested width and height are too small
    if (height < matrixHeight || width < matrixWidth) {
      // In this case one output dimension equals the matrix size, so multiple is already 1;
      // padding is zeroed because the other dimension may have produced a nonzero value.
      leftPadding = 0;
      topPadding = 0;
      result = new BitMatrix(matrixWidth, matrixHeight);
    } else {
      result = new BitMatrix(width, height);
    }

    result.clear();
    for (int matrixY = 0, outputY = topPadding; matrixY < matrixHeight; matrixY++, outputY += multiple) {
      for (int matrixX = 0, outputX = leftPadding; matrixX < matrixWidth; matrixX++, outputX += multiple) {
        // Only cells holding 1 are drawn, as multiple-by-multiple blocks; all other cells stay
        // light.
        if (matrix.get(matrixX, matrixY) == 1) {
          result.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }
    return result;
  }

}

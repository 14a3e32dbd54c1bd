/*
 * Encodes a string as an Aztec symbol and scales it into a bitmap of at least the requested size.
 * The hint-taking encode reads charset, error-correction percentage and layer count from the hints
 * map. buildAztec checks the format, turns the text into bytes and runs the library encoder.
 * renderMatrix then enlarges the encoder's module grid by a whole-number factor and centres it.
 * The four-argument encode passes null hints, so the defaults apply.
 */
package app.barcode.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;

import com.google.zxing.common.BitMatrix;

/**
 * This object renders an Aztec code as a BitMatrix 2D array.
 */
public final class AztecWriter implements Writer {

    private static BitMatrix buildAztec(String contents,
                                        BarcodeFormat  format,
                                        int            width,
                                        int            height,
                                        Charset        charset,
                                        int            eccPercent,
                                        int            layers) {

        // Checked first, so a wrong format fails with IllegalArgumentException before any encoding
        // work is done.
        if (format != BarcodeFormat.AZTEC)
            throw new IllegalArgumentException(
                    "Can only encode AZTEC, but got " + format
            );

        // String.getBytes replaces characters the charset cannot represent, so with the ISO-8859-1
        // default, non-Latin-1 text does not survive unchanged.
        byte[] safecode = contents.getBytes(charset);

        AztecCode safecodeAsAzcode

                = Encoder.encode(
                safecode, eccPercent, layers
        );

        BitMatrix bitMatrix

                = renderMatrix(safecodeAsAzcode, width, height
        );

        return bitMatrix;
    }

    private static BitMatrix renderMatrix(AztecCode code, int width, int height) {

        BitMatrix mtx = code.getMatrix();

        if (mtx == null)
            throw new IllegalStateException();

        int codeGridW = mtx.getWidth();
        int codeGridH = mtx.getHeight();

        // The output never shrinks below the symbol grid. A 100x100 request for a 23x23 symbol
        // gives scale 100 / 23 = 4, a 92-pixel drawing and (100 - 92) / 2 = 4 pixels of padding. A
        // 10x10 request gives a 23x23 output at scale 1 with no padding.
        int outputW = Math.max(width,  codeGridW);
        int outputH = Math.max(height, codeGridH);

        // size of each dot in pixels; the drawn code may
        // be slightly smaller than the output image
        int multiple

                = Math.min(
                outputW / codeGridW, outputH / codeGridH
        );

        // padding that centers the drawn code in the
        // output image, per direction
        int lPaddingW = (outputW - (codeGridW * multiple)) / 2;
        int lPaddingH = (outputH - (codeGridH * multiple)) / 2;

        BitMatrix renderedMatrix

                = new BitMatrix(outputW, outputH);

        // Each dark module becomes a multiple-by-multiple square; light modules are left unset
        // because a new BitMatrix starts all clear.
        for (int inputY = 0, outputY = lPaddingH;
             inputY < codeGridH;
             inputY++, outputY += multiple) {

            for (int inputX = 0, outputX = lPaddingW;
                 inputX < codeGridW;
                 inputX++, outputX += multiple) {

                if (mtx.get(inputX, inputY)) {

                    renderedMatrix.setRegion(
                            outputX, outputY, multiple, multiple
                    );
                }
            }
        }

        return renderedMatrix;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat  format, int width, int height,
                                               Map<EncodeHintType, ?> hints) {

        // Defaults used when no hint overrides them: 33 percent error correction, layer count 0
        // (the encoder picks the size) and ISO-8859-1 text.
        int zxingEcc = 33;
        int    layers = 0;

        Charset charset

                = StandardCharsets.ISO_8859_1;

        if (hints != null) {

            EncodeHintType encKey

                    = EncodeHintType.CHARACTER_SET;

            // Hint values are read through toString, so Integer and String values both work; an
            // unknown charset name or a non-numeric value makes Charset.forName or
            // Integer.parseInt throw.
            if (hints.containsKey(encKey))
                charset = Charset.forName(
                        hints.get(encKey).toString()
                );


            EncodeHintType eccKey

                    = EncodeHintType.ERROR_CORRECTION;

            if (hints.containsKey(eccKey))
                zxingEcc = Integer.parseInt(
                        hints.get(eccKey).toString()
                );


            EncodeHintType lKey

                    = EncodeHintType.AZTEC_LAYERS;

            if (hints.containsKey(lKey))
                layers = Integer.parseInt(
                        hints.get(lKey).toString()
                );
        }

        return buildAztec(
                contents, format, width, height, charset, zxingEcc, layers
        );
    }
}

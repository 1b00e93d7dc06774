/*
 * Turns blocks of int samples into output pixels through convertBlock, the only public method,
 * which picks a private writer from three codes. Every writer walks rows of width samples, begins
 * reading two input strides past inputIndex, and after each row skips to the next stride in input
 * and output. Modes 0 and 1 take three calls per block. The first two leave per-pixel values in
 * output, and the third reads them back with the input samples to compute the colour and
 * overwrites them. Mode 2 converts a single sample plane in one call. Each dithered writer
 * restarts its noise at 1 on every call, so each block gets the same dither pattern.
 */
package jp.co.telteno.android.bsreader.decoder;

/**
 * Converts blocks of decoded samples into packed pixels (ARGB8888, ARGB1555 or RGB565).
 * The dithered variants take their noise from a linear congruential generator.
 */
final class PixelConverter {
    /**
     * Each sample keeps the bits above its low 8, clamped at 0. It is dithered to 5 bits for red,
     * which also fills the blue field, and separately for green, and the top bit is set. For
     * example, val 100 with no dither gives r = g = 12 and color 45452. Two pixels share one int,
     * starting at pixelIndex halved, and outputGap counts ints.
     */
    private static void packArgb1555Dithered(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int noise = 1;
        int foldIndex = pixelIndex >> 1;
        // The input start lies two input strides past inputIndex, the same offset every writer in
        // this class uses.
        int inputIdx = (inputGap * 2) + inputIndex;
        int inputRemainder = inputGap - width;
        while (rows != 0) {
            int copied = width;
            while (copied != 0) {
                int src = inputIdx + 1;
                int val = input[inputIdx] >> 8;

                if (val < 0) {
                    val = 0;
                }

                // Only the top 15 bits of the generator state are used. Noise 1 gives dither 0 for
                // the first pixel. The next state gives 0x7FFFEF76, which adds 2 to red and 1 to
                // green here.
                int dither = (noise >> 17) & Integer.MAX_VALUE;
                int r = (val + (dither & 3)) >> 3;
                if (r > 31) {
                    r = 31;
                }

                int g = (val + ((dither >> 2) & 3)) >> 3;
                if (g > 31) {
                    g = 31;
                }

                int color = (r << 10) | (g << 5) | r | 32768;
                // copied counts down. An odd count replaces the word with the colour in its high
                // half, and an even count ORs the colour into the low half and moves on. With
                // width 3 the pixels go high, low, then high in the next word.
                if (((1 << 0) & copied) != 0) {
                    output[foldIndex] = color << 16;
                } else {
                    output[foldIndex] |= color;
                    foldIndex++;
                }
                noise = noise * -554899859 + 11;
                copied--;
                inputIdx = src;
            }
            // Half the width in words was used in this row, and the rest of outputGap is skipped.
            foldIndex += (outputGap - (width >> 1));
            inputIdx += inputRemainder;
            rows--;
        }
    }

    /**
     * Writes one opaque grey int per pixel from the sample bits above the low 8, clamped to
     * 0..255. A sample of 0x1234 gives 0xFF121212.
     */
    private static void packGrayArgb(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int src = (inputGap * 2) + inputIndex;
        int y = 0;
        while (y < rows) {
            for (int x = 0; x < width; x++) {
                int val = input[src + x] >> 8;

                if (val < 0) {
                    val = 0;
                }

                if (val > 255) {
                    val = 255;
                }

                output[pixelIndex] = -16777216 | (val << 16) | (val << 8) | val;
                pixelIndex++;
            }
            src += inputGap;
            pixelIndex += (outputGap - width);
            y++;
        }
    }

    /**
     * Writes one opaque int per pixel that keeps only 16-bit precision. Red, which is also copied
     * into blue, adds 0..3 of dither and is rounded down to a multiple of 8. Green adds 0..1 and
     * is rounded to a multiple of 4. With val 255 and red dither 3, red becomes 258 >> 3 << 3 =
     * 256 and is capped at 255.
     */
    private static void packArgbDithered(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int noise = 1;
        int inputRemainder = inputGap - width;
        int inputIdx = (inputGap * 2) + inputIndex;
        while (rows != 0) {
            int pixels = width;
            while (pixels != 0) {
                int src = inputIdx + 1;
                int val = input[inputIdx] >> 8;

                if (val < 0) {
                    val = 0;
                }

                int dither = (noise >> 17) & Integer.MAX_VALUE;
                int r = (val + (dither & 3)) >> 3 << 3;
                if (r > 255) {
                    r = 255;
                }

                int g = (val + ((dither >> 2) & 1)) >> 2 << 2;
                if (g > 255) {
                    g = 255;
                }

                output[pixelIndex++] = -16777216 | (r << 16) | (g << 8) | r;
                noise = noise * -554899859 + 11;
                pixels--;
                inputIdx = src;
            }
            pixelIndex += (outputGap - width);
            inputIdx += inputRemainder;
            rows--;
        }
    }

    /**
     * Uses the same walk, parity rule and red-into-blue copy as packArgb1555Dithered, but with red
     * at bit 11, green kept to 6 bits with a single dither bit, and no top bit. For example, val
     * 100 with no dither gives r = 12 and g = 25.
     */
    private static void packRgb565Dithered(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int foldIndex = pixelIndex >> 1;
        int noise = 1;
        int inputIdx = (inputGap * 2) + inputIndex;
        int inputRemainder = inputGap - width;
        while (rows != 0) {
            int pixels = width;
            while (pixels != 0) {
                int src = inputIdx + 1;
                int val = input[inputIdx] >> 8;

                if (val < 0) {
                    val = 0;
                }

                int dither = (noise >> 17) & Integer.MAX_VALUE;
                int r = (val + (dither & 3)) >> 3;
                if (r > 31) {
                    r = 31;
                }

                int g = (val + ((dither >> 2) & 1)) >> 2;
                if (g > 63) {
                    g = 63;
                }

                int color = (g << 5) | (r << 11) | r;
                if (((1 << 0) & pixels) != 0) {
                    output[foldIndex] = color << 16;
                } else {
                    output[foldIndex] |= color;
                    foldIndex++;
                }
                noise = noise * -554899859 + 11;
                pixels--;
                inputIdx = src;
            }
            foldIndex += (outputGap - (width >> 1));
            inputIdx += inputRemainder;
            rows--;
        }
    }

    /**
     * Fills bytes 16 and 0 of each packed word, for even and odd x, with samples clamped to
     * 0..2047 and shifted down by 3, so 2047 stores 255 and 1000 stores 125. It only ORs, so it
     * relies on packLowChannel having already replaced the word and left these bytes clear.
     * convertBlock runs it as channelMode 1.
     */
    private static void packHighChannel(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int inputIdx = (inputGap * 2) + inputIndex;
        int foldIndex = pixelIndex >> 1;
        int y = 0;
        while (y < rows) {
            for (int x = 0; x < width; x++) {
                int val = input[inputIdx + x];

                if (val < 0) {
                    val = 0;
                }

                if (val > 2047) {
                    val = 2047;
                }
                val >>= 3;

                // x counts up, so the first pixel of each row goes into the high byte pair of its
                // word.
                if ((x & 1) == 0) {
                    output[foldIndex] = output[foldIndex] | (val << 16);
                } else {
                    output[foldIndex] |= val;
                    foldIndex++;
                }
            }
            inputIdx += inputGap;
            foldIndex += (outputGap - (width >> 1));
            y++;
        }
    }

    /**
     * The first pass of the packed paths. An even x replaces the whole word with its byte at bit
     * 24, which clears the bytes that odd x and packHighChannel fill later, and an odd x ORs its
     * byte in at bit 8. Clamping and scaling match packHighChannel.
     */
    private static void packLowChannel(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int foldIndex = pixelIndex >> 1;
        int inputIdx = (inputGap * 2) + inputIndex;
        int y = 0;
        while (y < rows) {
            for (int x = 0; x < width; x++) {
                int val = input[inputIdx + x];
                if (val < 0) {
                    val = 0;
                }

                if (val > 2047) {
                    val = 2047;
                }

                val >>= 3;
                if ((x & 1) == 0) {
                    output[foldIndex] = (val << 8) << 16;
                } else {
                    output[foldIndex] |= val << 8;
                    foldIndex++;
                }
            }
            inputIdx += inputGap;
            foldIndex += (outputGap - (width >> 1));
            y++;
        }
    }

    /**
     * The third pass for 15-bit output. It reads back the byte pairs left by the two channel
     * passes and multiplies them by 8 to match the 0..2040 sample range, centring v and the input
     * sample on 1024. It then derives dithered 5-bit red, green and blue, each channel taking its
     * own two dither bits.
     */
    private static void packYuvPairs(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int foldIndex = pixelIndex >> 1;
        int noise = 1;
        int inputIdx = (inputGap * 2) + inputIndex;
        int inputRemainder = inputGap - width;

        while (rows != 0) {
            int pixels = 0;
            int pending = 0;
            while (pixels < width) {
                int u;
                int v;
                // Each packed word holds two chroma pairs, one per 16-bit half
                if ((pixels & 1) == 0) {
                    // The word is kept in pending because the even pixel's write below replaces
                    // it, while the odd pixel still needs its low half.
                    pending = output[foldIndex];
                    u = (pending >> 24 & 255) << 3;
                    v = ((pending >> 16) & 255) << 3;
                    v -= 1024;
                } else {
                    int half = pending & 65535;
                    v = (half & 255) << 3;
                    v -= 1024;
                    u = (half >> 8 & 255) << 3;
                }
                int src = inputIdx + 1;
                int luma = input[inputIdx];
                if (luma < 0) {
                    luma = 0;
                }
                luma -= 1024;

                // With both stored bytes at 128 and a sample of 1024, u becomes 1024, v 0, luma 0
                // and constant 4112. Red, green and blue all start at 4112 >> 5 = 128 and, with no
                // dither, become 16 of 31.
                int constant = (u << 2) + 16;
                int dither = (noise >> 17) & Integer.MAX_VALUE;

                int r = (constant + 6 * v) - luma;
                r >>= 5;
                if (r < 0) {
                    r = 0;
                }
                r += (dither & 3);
                r >>= 3;
                if (r > 31) {
                    r = 31;
                }

                // temp is shared: green subtracts luma from it, and blue adds seven times luma to
                // it.
                int temp = constant - (v << 1);
                int g = temp - luma;
                g >>= 5;
                if (g < 0) {
                    g = 0;
                }
                g += (dither >> 2 & 3);
                g >>= 3;
                if (g > 31) {
                    g = 31;
                }
                int gb = (g << 5) | (r << 10);

                temp += 7 * luma;
                int b = (temp >> 5);
                if (b < 0) {
                    b = 0;
                }
                b += (dither >> 4 & 3);
                b >>= 3;

                if (b > 31) {
                    b = 31;
                }
                int pixel15 = gb | b;
                // The first pixel of a pair replaces the word in its low half, and the second is
                // ORed into the high half before the index moves on.
                if ((pixels & 1) == 0) {
                    output[foldIndex] = pixel15 | '\u8000';
                } else {
                    output[foldIndex] |= ('\u8000' | pixel15) << 16;
                    foldIndex++;
                }
                noise *= -554899859;
                noise += 11;
                pixels++;
                inputIdx = src;
            }
            inputIdx += inputRemainder;
            foldIndex += (outputGap - (width >> 1));
            rows--;
        }
    }

    /**
     * The second pass for 32-bit output. It ORs each sample, clamped at 0, into the low bits of
     * the word that copyChannels wrote, so that the third pass can read both values back.
     */
    private static void orChannels(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int src = (inputGap * 2) + inputIndex;
        int y = 0;
        while (y < rows) {
            for (int x = 0; x < width; x++) {
                int val = input[src + x];
                if (val < 0) {
                    val = 0;
                }
                output[pixelIndex] = output[pixelIndex] | val;
                pixelIndex++;
            }
            src += inputGap;
            pixelIndex += (outputGap - width);
            y++;
        }
    }

    /**
     * The third pass for 32-bit output. It takes u from the high 16 bits and v from the low 16
     * bits of each word at full precision, combines them with the sample and overwrites the word
     * with an opaque pixel. For example, 1024 in both halves and a sample of 1024 give u 4112, v 0
     * and 128 in every channel, which is 0xFF808080.
     */
    private static void unpackYuvArgb(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int inputRemainder = inputGap - width;
        int inputIdx = (inputGap * 2) + inputIndex;
        while (rows != 0) {
            int pixels = width;
            while (pixels != 0) {
                int u;
                int v;
                u = (output[pixelIndex] >> 16 << 2) + 16;
                v = (output[pixelIndex] & 65535) - 1024;

                int src = inputIdx + 1;
                int luma = input[inputIdx];
                if (luma < 0) {
                    luma = 0;
                }
                luma -= 1024;
                int r = (u + 6 * v) - luma;
                r = r >> 5;
                if (r < 0) {
                    r = 0;
                }
                if (r > 255) {
                    r = 255;
                }
                r <<= 16;
                int temp = u - (v << 1);
                int g = temp - luma;
                g >>= 5;
                if (g < 0) {
                    g = 0;
                }
                if (g > 255) {
                    g = 255;
                }
                g <<= 8;
                int b = temp + luma * 7 >> 5;
                if (b < 0) {
                    b = 0;
                }
                if (b > 255) {
                    b = 255;
                }
                output[pixelIndex++] = r | g | b | -16777216;
                pixels--;
                inputIdx = src;
            }
            pixelIndex += (outputGap - width);
            inputIdx += inputRemainder;
            rows--;
        }
    }

    /**
     * Works like unpackYuvArgb, but it adds dither before rounding red and blue down to multiples
     * of 8 and green to a multiple of 4. This gives colorMode 1 the steps of a 16-bit pixel in
     * 32-bit form.
     */
    private static void unpackYuvArgbAlt(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int inputRemainder = inputGap - width;
        int inputIdx = (inputGap * 2) + inputIndex;
        int noise = 1;
        while (rows != 0) {
            int pixels = width;
            while (pixels != 0) {
                int u;
                int v;
                u = (output[pixelIndex] >> 16 << 2) + 16;
                v = (output[pixelIndex] & 65535) - 1024;

                int src = inputIdx + 1;
                int luma = input[inputIdx];
                if (luma < 0) {
                    luma = 0;
                }
                luma -= 1024;
                int dither = (noise >> 17) & Integer.MAX_VALUE;

                int r = (u + 6 * v) - luma;
                r >>= 5;
                if (r < 0) {
                    r = 0;
                }
                r += (dither & 3);
                r = r >> 3 << 3;
                if (r > 255) {
                    r = 255;
                }
                r <<= 16;
                int temp = u - (v << 1);
                int g = temp - luma;
                g >>= 5;
                if (g < 0) {
                    g = 0;
                }
                g += (dither >> 2 & 1);
                g = g >> 2 << 2;
                if (g > 255) {
                    g = 255;
                }
                // Green and the shifted red are merged here, so the final write only adds blue and
                // alpha.
                g = (g << 8) | r;
                int b = temp + luma * 7 >> 5;
                if (b < 0) {
                    b = 0;
                }
                b += (dither >> 3 & 3);
                b >>= 3;
                b = b << 3;
                if (b > 255) {
                    b = 255;
                }
                output[pixelIndex++] = g | b | -16777216;
                noise = noise * -554899859 + 11;
                pixels--;
                inputIdx = src;
            }
            pixelIndex += (outputGap - width);
            rows--;
            inputIdx = inputIdx + inputRemainder;
        }
    }

    /**
     * The first pass for 32-bit output. It replaces each word with the sample, clamped at 0,
     * shifted into the high 16 bits, leaving the low bits clear for orChannels.
     */
    private static void copyChannels(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int inputIdx = (inputGap * 2) + inputIndex;
        int y = 0;
        while (y < rows) {
            for (int x = 0; x < width; x++) {
                int val = input[inputIdx + x];

                if (val < 0) {
                    val = 0;
                }

                output[pixelIndex++] = val << 16;
            }
            inputIdx += inputGap;
            pixelIndex += (outputGap - width);
            y++;
        }
    }

    /**
     * The third pass for RGB565 output. It uses the same read-back and arithmetic as packYuvPairs,
     * but green keeps 6 bits with one dither bit, red sits at bit 11, and no top bit is set. The
     * example values given for packYuvPairs yield red 16, green 32 and blue 16 here.
     */
    private static void packYuvRgb565(int[] output, int outputGap, int pixelIndex, int width, int rows, int[] input,
            int inputGap, int inputIndex) {
        int inputRemainder = inputGap - width;
        int foldIndex = pixelIndex >> 1;
        int noise = 1;
        int inputIdx = (inputGap * 2) + inputIndex;
        while (rows != 0) {
            int pixels = 0;
            int pending = 0;
            while (pixels < width) {
                int u;
                int v;
                // Each packed word holds two chroma pairs, one per 16-bit half
                if ((pixels & 1) == 0) {
                    pending = output[foldIndex];
                    u = (pending >> 24 & 255) << 3;
                    v = ((pending >> 16) & 255) << 3;
                    v -= 1024;
                } else {
                    int half = pending & 65535;
                    v = (half & 255) << 3;
                    v -= 1024;
                    u = (half >> 8 & 255) << 3;
                }

                int src = inputIdx + 1;
                int luma = input[inputIdx];
                if (luma < 0) {
                    luma = 0;
                }

                luma -= 1024;

                int constant = (u << 2) + 16;
                int dither = (noise >> 17) & Integer.MAX_VALUE;

                int r = (constant + 6 * v) - luma;
                r = r >> 5;
                if (r < 0) {
                    r = 0;
                }

                r += (dither & 3);
                r = r >> 3;
                if (r > 31) {
                    r = 31;
                }

                r = r << 11;
                int temp = constant - (v << 1);
                int g = temp - luma;
                g >>= 5;
                if (g < 0) {
                    g = 0;
                }
                g += (dither >> 2 & 1);
                g >>= 2;
                if (g > 63) {
                    g = 63;
                }
                int gb = (g << 5) | r;

                int b = (temp + 7 * luma) >> 5;
                if (b < 0) {
                    b = 0;
                }
                b += (dither >> 4 & 3);
                b >>= 3;

                if (b > 31) {
                    b = 31;
                }
                int pixel16 = gb | b;
                if ((pixels & 1) == 0) {
                    // Plain assignment is safe to use here because the old word is already held in
                    // pending.
                    output[foldIndex] = pixel16;
                } else {
                    pixel16 <<= 16;
                    output[foldIndex] |= pixel16;
                    foldIndex++;
                }
                noise *= -554899859;
                noise += 11;
                pixels++;
                inputIdx = src;
            }
            inputIdx += inputRemainder;
            foldIndex += (outputGap - (width >> 1));
            rows--;
        }
    }

    /**
     * Any combination of codes not handled below returns without writing. Modes 0 and 1 behave
     * alike: colorMode 0 or 1 gives one int per pixel, and colorMode 2 or 3 gives two 16-bit
     * pixels per int. channelMode 2 reads what channelModes 0 and 1 stored in output, so for one
     * block the three calls must come in that order with the same geometry.
     */
    public static void convertBlock(int mode, int colorMode, int channelMode, int[] output, int outputGap, int pixelIndex,
            int width, int rows, int[] input, int inputGap, int inputIndex) {
        if (mode == 0 || mode == 1) {
            if (colorMode == 0 || colorMode == 1) {
                switch (channelMode) {
                case 0:
                    copyChannels(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                    return;
                case 1:
                    orChannels(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                    return;
                case 2:
                    // colorMode 1 selects the dithered variant.
                    if (colorMode == 1) {
                        unpackYuvArgbAlt(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                    } else {
                        unpackYuvArgb(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                    }
                    return;
                default:
                    return;
                }
            } else {
                if (colorMode == 2 || colorMode == 3) {
                    switch (channelMode) {
                    case 0:
                        packLowChannel(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                        return;
                    case 1:
                        packHighChannel(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                        return;
                    case 2:
                        // colorMode 2 gives 15-bit pixels with the top bit set, and colorMode 3
                        // gives RGB565.
                        if (colorMode == 2) {
                            packYuvPairs(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                        } else {
                            packYuvRgb565(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                        }
                        return;
                    default:
                        return;
                    }
                } else {
                    return;
                }
            }
        } else {
            // In mode 2, channelMode is ignored and colorMode alone picks the output format.
            if (mode == 2) {
                switch (colorMode) {
                case 0:
                    packGrayArgb(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                    return;
                case 1:
                    packArgbDithered(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                    return;
                case 2:
                    packArgb1555Dithered(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                    return;
                case 3:
                    packRgb565Dithered(output, outputGap, pixelIndex, width, rows, input, inputGap, inputIndex);
                    return;
                }
            }
            return;
        }
    }
}

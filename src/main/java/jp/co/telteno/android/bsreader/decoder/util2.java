/*
 * Decodes a compressed image stream into a caller's output buffer. All decoder state lives in
 * static fields, so the calls must run in order: init sizes the buffers, checkHeader attaches the
 * input and validates the header, decode produces pixels, and release drops the buffers. decode
 * runs up to three passes. Each pass reads Huffman-coded blocks into four coefficient ring queues,
 * then builds levels at 1/8, 1/4, 1/2 and full scale: the coarsest comes from DC values, and each
 * finer level expands 2x2 from the coarser one with three detail values and is then smoothed. Work
 * advances one 8-sample step at a time through small ring buffers, and each finished step is
 * handed to PixelConverter.convertBlock. When flagMode is nonzero, decode instead predicts
 * per-pixel indices and maps them through colorMap.
 */
package jp.co.telteno.android.bsreader.decoder;

final class util2 {
   /**
    * Input bytes; reads past inputLength yield zeros rather than failing.
    */
   private static byte[] inputData;
   private static int inputPos;
   private static int inputLength;
   /**
    * bitBuf keeps the unread bits left-aligned in its 32 bits, and bitCount says how many are
    * valid.
    */
   private static int bitBuf;
   private static int bitCount;
   private static int initialized = 0;
   /**
    * Sizes passed to init, rounded up to multiples of 8; readHeader rejects images larger than
    * these.
    */
   private static int allocWidth;
   private static int allocHeight;
   private static int imageWidth;
   private static int imageHeight;
   /**
    * Current pass, 0 to 2; predictY uses it to choose the start value of the first DC sample.
    */
   private static int pass;
   /**
    * Ring widths of the four levels. The low bits of an index (masked by width minus 1) choose a
    * slot, and multiples of the width walk along lines, with two padding lines before the data.
    * The masking needs powers of two.
    */
   private static int bandX = 16;
   private static int bandY = 16;
   private static int bandZ = 16;
   private static int bandA = 32;
   /**
    * Each queue holds seven steps. Priming in decodePassRows puts the writer seven steps ahead of
    * the finest reader, so a step's entries are consumed before the writer returns to them.
    */
   private static int codeSlots = 7;
   /**
    * Queue lengths: per block one step holds 1, 3, 12 and 48 entries for coefI to coefL, times
    * blockCols blocks, times codeSlots steps.
    */
   private static int sizeI;
   private static int sizeJ;
   private static int sizeK;
   private static int sizeL;
   /**
    * Write positions; writeM never wraps, because codeM keeps one marker per block for the whole
    * image and later passes read the markers again.
    */
   private static int writeI;
   private static int writeJ;
   private static int writeK;
   private static int writeL;
   private static int writeM;
   private static int readI;
   private static int readJ;
   private static int readK;
   private static int readL;
   private static int readM;
   /**
    * Step counters of the four levels, from bufX (stepE) to pixelBuf (stepH); once a level passes
    * blockRows it only repeats its last slot.
    */
   private static int stepE;
   private static int stepF;
   private static int stepG;
   private static int stepH;
   /**
    * In decode, blockRows is the number of steps (blocks across the width) and blockCols the
    * number of blocks along each line; threshold is the base smoothing limit.
    */
   private static int blockRows;
   private static int blockCols;
   private static int threshold;
   /**
    * Levels at 1/8, 1/4 and 1/2 scale, 16 slots wide each.
    */
   private static int[] bufX;
   private static int[] bufY;
   private static int[] bufZ;
   /**
    * Residual memories for reconstructCoeff. ctxB, ctxD and ctxF hold one pair per sub-slot from
    * the previous line position and are cleared every step. ctxC, ctxE and ctxG hold one pair per
    * line position and are cleared at each pass.
    */
   private static int[] ctxB;
   private static int[] ctxC;
   private static int[] ctxD;
   private static int[] ctxE;
   private static int[] ctxF;
   private static int[] ctxG;
   /**
    * Queues filled by storeCoeffs and drained by the level decoders: one DC per block, then 3, 12
    * and 48 detail values. codeM holds one marker per block.
    */
   private static short[] coefI;
   private static short[] coefJ;
   private static short[] coefK;
   private static short[] coefL;
   private static short[] codeM;
   /**
    * Full-scale level, 32 slots wide, read by convertBlock.
    */
   private static int[] pixelBuf;
   private static int[] coeffTmp;
   /**
    * Multipliers set by readTables. levelScale[16] is reached only with 64 values per block, where
    * it is 1.
    */
   private static int dcScale;
   private static int[] levelScale;
   /**
    * pendingSym holds the second half of a decoded symbol pair, or -1; toggle and pendingIdx do
    * the same for readSmallSymbol.
    */
   private static int pendingSym;
   private static int toggle;
   private static int pendingIdx;
   private static int flagMode;
   /**
    * Index mapping read by readColorMap; colorMapSize is also the modulus for predicted indices.
    */
   private static int[] colorMap;
   private static int colorMapSize;
   /**
    * Steps of input left in this pass; at zero decodePass does nothing.
    */
   private static int passesLeft;
   /**
    * Counts of further DC values (zeroRunA) and whole blocks (zeroRunB) that decode as zero
    * without reading input.
    */
   private static int zeroRunA;
   private static int zeroRunB;
   /**
    * Table, 6 or 7, used for the next symbol pair in readSymbol.
    */
   private static int codeBits;
   private static short[][] huffTables;
   /**
    * Per table: symbol count, lookup width, and the shift applied to the 12 peeked bits.
    * lookupBits plus lookupShift is 12 for every table.
    */
   private static final int[] tableBits = new int[]{9, 24, 32, 32, 32, 32, 36, 36};
   private static final int[] lookupBits = new int[]{9, 9, 12, 10, 12, 10, 10, 12};
   private static final int[] lookupShift = new int[]{3, 3, 0, 2, 0, 2, 2, 0};
   /**
    * Split a pair code 0..35 into two symbols 0..5: runIndex (code%6) is returned first and
    * runGroup (code/6) second. Code 13 gives 1, then 2.
    */
   private static final int[] runGroup = new int[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5};
   private static final int[] runIndex = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5};
   /**
    * Value classes: class g reads magBits[g] bits; the low bit is the sign and the rest is added
    * to magBase[g]. Classes 1 to 5 give ±g. Class 8 reads 4 bits, so 1011 gives -(12+5) = -17.
    */
   private static final int[] magBits = new int[]{0, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
   private static final int[] magBase = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 12, 20, 36, 68, 132, 260, 516, 1028};
   /**
    * Step sizes, indexed by a header byte in readTables.
    */
   private static final int[] scaleTable = new int[]{1, 2, 3, 4, 5, 6, 8, 10, 12, 16, 20, 24, 32, 40, 48, 64};
   private static int[] codeLens;
   private static int[] countX;
   private static int[] offsetY;
   private static int[] symbolsZ;
   /**
    * Scan orders: zigzagA places the 63 non-DC values. zigzagB and zigzagC place 64 values in
    * index mode; zigzagC maps i to (i%8)*8 + i/8.
    */
   private static final int[] zigzagA = new int[]{0, 1, 2, 3, 7, 11, 4, 8, 12, 6, 10, 14, 5, 9, 13, 15, 31, 47, 18, 34, 50, 19, 35, 51, 20, 36, 52, 16, 32, 48, 17, 33, 49, 22, 38, 54, 21, 37, 53, 29, 45, 61, 28, 44, 60, 23, 39, 55, 24, 40, 56, 30, 46, 62, 27, 43, 59, 26, 42, 58, 25, 41, 57};
   private static final int[] zigzagB = new int[]{0, 1, 14, 15, 16, 17, 21, 22, 3, 2, 13, 12, 18, 20, 23, 28, 4, 7, 8, 11, 19, 24, 27, 29, 5, 6, 9, 10, 25, 26, 30, 31, 54, 53, 49, 48, 47, 46, 33, 32, 60, 55, 52, 50, 44, 45, 34, 35, 61, 59, 56, 51, 43, 40, 39, 36, 63, 62, 58, 57, 42, 41, 38, 37};
   private static final int[] zigzagC = new int[]{0, 8, 16, 24, 32, 40, 48, 56, 1, 9, 17, 25, 33, 41, 49, 57, 2, 10, 18, 26, 34, 42, 50, 58, 3, 11, 19, 27, 35, 43, 51, 59, 4, 12, 20, 28, 36, 44, 52, 60, 5, 13, 21, 29, 37, 45, 53, 61, 6, 14, 22, 30, 38, 46, 54, 62, 7, 15, 23, 31, 39, 47, 55, 63};
   /**
    * Split a 0..8 symbol into i/3 and then i%3.
    */
   private static final int[] rowOfIndex = new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2};
   private static final int[] colOfIndex = new int[]{0, 1, 2, 0, 1, 2, 0, 1, 2};

   /**
    * Rounds both sizes up to a multiple of 8 (100 becomes 104) and reallocates every buffer for
    * them.
    */
   public static void init(int width, int height) {
      int aw = width + 7 & -8;
      int ah = height + 7 & -8;
      allocWidth = aw;
      allocHeight = ah;
      allocate(aw, ah);
   }

   /**
    * Runs at the start of each pass; the write side is reset separately in resetPass.
    */
   private static void resetIndices() {
      readI = 0;
      readJ = 0;
      readK = 0;
      readL = 0;
      readM = 0;
      stepE = 0;
      stepF = 0;
      stepG = 0;
      stepH = 0;
   }

   /**
    * Each step writes exactly one step's worth of entries, so this check after a step returns an
    * index to 0 only on a step boundary.
    */
   private static void wrapWriteIndices() {
      if(writeI >= sizeI) {
         writeI = 0;
      }

      if(writeJ >= sizeJ) {
         writeJ = 0;
      }

      if(writeK >= sizeK) {
         writeK = 0;
      }

      if(writeL >= sizeL) {
         writeL = 0;
      }

   }

   /**
    * Checked once per main-loop iteration. A step's reads never cross the end of a queue, because
    * every queue holds a whole number of steps.
    */
   private static void wrapReadIndices() {
      if(readI >= sizeI) {
         readI = 0;
      }

      if(readJ >= sizeJ) {
         readJ = 0;
      }

      if(readK >= sizeK) {
         readK = 0;
      }

      if(readL >= sizeL) {
         readL = 0;
      }

   }

   private static void resetWriteIndices() {
      writeI = 0;
      writeJ = 0;
      writeK = 0;
      writeL = 0;
      writeM = 0;
   }

   /**
    * Sizes the queues from blockCols, so it must run before any decoding in the pass.
    */
   private static void setGeometry(int rows, int cols, int thresh) {
      blockRows = rows;
      blockCols = cols;
      threshold = thresh;
      updateSizes();
   }

   private static void setInput(byte[] data) {
      inputData = data;
   }

   /**
    * Restarts at the first byte and preloads at least 24 bits.
    */
   private static void resetBits() {
      inputPos = 0;
      bitBuf = 0;
      bitCount = 0;
      refillBits();
   }

   /**
    * Each line position has two entries, plus two spare.
    */
   private static void clearCtxCEG() {
      int i = blockCols * 2 + 2;

      int j;
      for(j = 0; j < i; ++j) {
         ctxC[j] = 0;
      }

      i = blockCols * 2 * 2 + 2;

      for(j = 0; j < i; ++j) {
         ctxE[j] = 0;
      }

      i = blockCols * 4 * 2 + 2;

      for(j = 0; j < i; ++j) {
         ctxG[j] = 0;
      }

   }

   private static void clearCtxB() {
      for(int i = 0; i < 2; ++i) {
         ctxB[i] = 0;
      }

   }

   private static void clearCtxD() {
      for(int i = 0; i < 4; ++i) {
         ctxD[i] = 0;
      }

   }

   private static void clearCtxF() {
      for(int i = 0; i < 8; ++i) {
         ctxF[i] = 0;
      }

   }

   /**
    * Lines are sized from height: blockCols+4 lines per level (two padding lines at each end)
    * times the ring width. codeM is the only buffer that uses width. Each Huffman table gets
    * 2^lookupBits entries.
    */
   private static void allocate(int width, int height) {
      if(initialized == 1) {
         releaseBuffers();
      }

      bufX = new int[((height >> 3) + 4) * bandX];
      bufY = new int[((height >> 2) + 4) * bandY];
      bufZ = new int[((height >> 1) + 4) * bandZ];
      pixelBuf = new int[(height + 4) * bandA];
      ctxB = new int[2];
      ctxC = new int[2 * (height >> 3) + 2];
      ctxD = new int[4];
      ctxE = new int[2 * (height >> 2) + 2];
      ctxF = new int[8];
      ctxG = new int[2 * (height >> 1) + 2];
      coefI = new short[codeSlots * (height >> 3)];
      coefJ = new short[codeSlots * (height >> 3) * 3];
      coefK = new short[codeSlots * (height >> 3) * 12];
      coefL = new short[codeSlots * (height >> 3) * 48];
      codeM = new short[(width >> 3) * (height >> 3)];
      huffTables = new short[8][];

      for(int i = 0; i < 8; ++i) {
         huffTables[i] = new short[1 << lookupBits[i]];
      }

      coeffTmp = new int[64];
      levelScale = new int[17];
      codeLens = new int[36];
      countX = new int[13];
      offsetY = new int[13];
      symbolsZ = new int[36];
      colorMap = new int[256];
      initialized = 1;
   }

   private static void updateSizes() {
      sizeI = blockCols * codeSlots;
      sizeJ = blockCols * codeSlots * 3;
      sizeK = blockCols * codeSlots * 12;
      sizeL = blockCols * codeSlots * 48;
   }

   /**
    * Clearing initialized makes checkHeader return 5 until init runs again.
    */
   private static void releaseBuffers() {
      if(initialized != 0) {
         bufX = null;
         bufY = null;
         bufZ = null;
         pixelBuf = null;
         ctxB = null;
         ctxC = null;
         ctxD = null;
         ctxE = null;
         ctxF = null;
         ctxG = null;
         coefI = null;
         coefJ = null;
         coefK = null;
         coefL = null;
         codeM = null;

         for(int i = 0; i < 8; ++i) {
            huffTables[i] = null;
         }

         huffTables = null;
         coeffTmp = null;
         levelScale = null;
         codeLens = null;
         countX = null;
         offsetY = null;
         symbolsZ = null;
         colorMap = null;
         initialized = 0;
      }
   }

   public static int getWidth() {
      return imageWidth;
   }

   public static int getHeight() {
      return imageHeight;
   }

   private static int predictY(int horizFlag, int vertFlag, int ptr) {
      int low = bandX - 1;
      int prev = (ptr - 1 & low) + (~low & ptr);
      if(horizFlag != 0 && vertFlag != 0) {
         return bufX[ptr - bandX] + bufX[prev] + 1 >> 1;
      } else if(vertFlag != 0) {
         return bufX[ptr - bandX];
      } else if(horizFlag != 0) {
         return bufX[prev];
      } else {
         return pass == 0?0:1024;
      }
   }

   /**
    * Copies the first data line of these slots into the two padding lines before it, and the last
    * data line into the two after it, so reads one or two lines out of range see edge values.
    */
   private static void padBorder(int pitch, int[] buf, int channels, int start) {
      int base = (start & pitch - 1) + (pitch << 1);
      int rows = blockCols * channels;

      for(int x = 0; x < channels; ++x) {
         int p = base + x;
         buf[base - pitch + x] = buf[p];
         buf[base - (pitch << 1) + x] = buf[p];
         int q = base + (rows - 1) * pitch + x;
         buf[base + rows * pitch + x] = buf[q];
         buf[base + (rows + 1) * pitch + x] = buf[q];
      }

   }

   /**
    * Limits delta to plus or minus the smaller of |a| and |b|. With a=40 and b=-24 the bound is
    * 24: delta 30 gives 24, -30 gives -24, and 10 stays 10.
    */
   private static int clampDelta(int a, int b, int delta) {
      int left = a < 0?-a:a;
      int right = b < 0?-b:b;
      int small = left > right?right:left;
      return small < delta?small:(small < -delta?-small:delta);
   }

   // Expands one sample of the coarser level into a 2x2 block of the finer level.
   private static void reconstructCoeff(short[] coef, int base, int[] neighborsA, int[] cache, int[] ctx, int idx, int remain, int pitchA, int[] neighborsB, int pitchB, int ptrA, int ptrB, int mode) {
      // Works in sixteenths: the coarse sample is scaled by 16, so the detail values keep
      // fractional precision until the final >>4.
      int center = neighborsA[ptrA] << 4;
      int diff = pitchA << 1;
      int gradV = (neighborsA[ptrA + diff] - neighborsA[ptrA - diff]) * 3;
      int up = ptrA - pitchA;
      int upVal = neighborsA[up];
      int down = ptrA + pitchA;
      // Vertical detail is predicted from the coarse gradient across lines, (3*(a[+2]-a[-2]) +
      // 16*(a[-1]-a[+1])) * 13/64, rounded.
      int predV = (gradV + (upVal - neighborsA[down] << 4)) * 13 + 32 >> 6;
      int ctxIdx = remain << 1;
      int ctxIdx1 = ctxIdx + 1;
      int ctxVal = ctx[ctxIdx1];
      int cacheIdx = idx << 1;
      int cacheIdx1 = cacheIdx + 1;
      // Adds a quarter of the difference between two residuals: the one last stored at this line
      // position (ctx) and the one from the previous position for this sub-slot (cache).
      int dv = (ctxVal - cache[cacheIdx1] + 2 >> 2) + predV;
      int dh = 0;
      // Modes 1 and 2 keep the detail within the smaller step to the two line neighbours; mode 2
      // then drops the vertical prediction.
      if(mode != 0) {
         dv = clampDelta((neighborsA[up] << 4) - center, (neighborsA[down] << 4) - center, dv);
         if(mode == 2) {
            dv = 0;
         }
      }

      int vert = dv + coef[base + 1];
      // Stores the residual against the plain prediction in both memories, for the next sub-slot
      // and the next line position.
      ctx[ctxIdx1] = cache[cacheIdx1] = vert - predV;
      int low = pitchA - 1;
      // Slot neighbours wrap through the mask, so slot 0 reads the last ring slots, which padRows,
      // upsampleRows or the previous step filled.
      int rowBase = ptrA & ~low;
      int left = (ptrA - 1 & low) + rowBase;
      int right = (ptrA + 1 & low) + rowBase;
      int predH = ((neighborsA[(ptrA + 2 & low) + rowBase] - neighborsA[(ptrA - 2 & low) + rowBase]) * 3 + (neighborsA[left] - neighborsA[right] << 4)) * 13 + 32 >> 6;
      int hd = (cache[cacheIdx] - ctx[ctxIdx] + 2 >> 2) + predH;
      if(mode != 0) {
         hd = clampDelta((neighborsA[left] << 4) - center, (neighborsA[right] << 4) - center, hd);
         // In mode 2 the horizontal prediction is clamped but then not used.
         if(mode != 2) {
            dh = hd;
         }
      } else {
         dh = hd;
      }

      int horiz = dh + coef[base + 0];
      ctx[ctxIdx] = cache[cacheIdx] = horiz - predH;
      int lowB = pitchB - 1;
      int prevB = (ptrB - 1 & lowB) + (ptrB & ~lowB);
      // The diagonal is predicted from finer samples already written: the previous slot on this
      // line and the next, and the line above. It is bounded by twice the smaller of the other two
      // details.
      int lim = -(horiz + vert + 4 >> 3) + neighborsB[prevB] - neighborsB[prevB + pitchB] + neighborsB[ptrB - pitchB];
      int nextB = ptrB + 1;
      int diag = clampDelta(horiz << 1, vert << 1, lim - neighborsB[nextB - pitchB]) + coef[base + 2];
      // Adding 8 makes the >>4 below round to nearest.
      center += 8;
      int sumH = center + horiz;
      // Inverse 2x2 step: each output is center ± horiz ± vert ± diag, with the diagonal's sign
      // equal to the product of the other two signs. With center 100, horiz 32 and the rest 0, it
      // gives 102 and 98.
      neighborsB[ptrB] = sumH + vert + diag >> 4;
      int difH = center - horiz;
      neighborsB[nextB] = difH + vert - diag >> 4;
      neighborsB[ptrB + pitchB] = sumH - vert - diag >> 4;
      neighborsB[nextB + pitchB] = difH - vert + diag >> 4;
   }

   /**
    * A count byte plus one (1 to 256), then that many one-byte entries.
    */
   private static void readColorMap() {
      if(flagMode != 0) {
         colorMapSize = readBits(8) + 1;

         for(int i = 0; i < colorMapSize; ++i) {
            colorMap[i] = readBits(8);
         }

      }
   }

   /**
    * Each 8x8 block takes its prediction mode from codeM and its 64 residuals through nextCode in
    * order. Only the first slot of the image and the first line lack neighbours.
    */
   private static void predictAndStoreChroma(int startA) {
      int ia = startA;

      for(int block = 0; block < blockCols; ++block) {
         short mode = codeM[readM++];
         int ptr = 0;

         for(int yy = 0; yy < 8; ++yy) {
            for(int xx = 0; xx < 8; ++xx) {
               boolean leftEdge = stepH == 0 && xx == 0;
               boolean topEdge = block == 0 && yy == 0;
               int pos = ia + xx;
               int val = predictPixel(pixelBuf, pos, bandA, leftEdge?1:0, topEdge?1:0, mode) + nextCode(ptr);
               // With 16 entries, prediction 14 plus residual 5 gives 19, stored as 3.
               int sz = colorMapSize;

               // indices wrap around the palette size
               if(val >= sz) {
                  val -= sz;
               }

               if(val < 0) {
                  val += sz;
               }

               pixelBuf[pos] = val;
               ++ptr;
            }

            ia += bandA;
         }
      }

   }

   /**
    * Keeps each index in the low byte and ORs its mapped value into bits 8 to 15. It runs one step
    * behind prediction, so the next step's neighbour reads still see bare indices.
    */
   private static void applyColorMap(int start, int blocks, int rows, int[] buf, int pitch) {
      int pos = (start & pitch - 1) + pitch * 2;

      for(; rows != 0; --rows) {
         for(int k = 0; k < blocks; ++k) {
            int at = pos + k;
            buf[at] |= colorMap[buf[at]] << 8;
         }

         pos += pitch;
      }

   }

   // Expects the magic bytes "CS" followed by version 1.
   private static int readHeader() {
      // Returns 0 on success, 2 for wrong leading bytes, 3 for another version, and 4 when the
      // image exceeds the init size.
      int a = readBits(8);
      int b = readBits(8);
      if(a != 67 || b != 83) {
         return 2;
      } else {
         int version = readBits(8);
         flagMode = readBits(8);
         if(version != 1) {
            return 3;
         } else {
            // Header size in 8-byte units; the 16 bytes already read count toward it, so a value
            // of 3 skips 8 more bytes.
            int payload = 8 * ((readBits(16) << 16) + readBits(16));
            // Two 16-bit fields that decoding does not use.
            readBits(16);
            readBits(16);
            imageWidth = readBits(16);
            imageHeight = readBits(16);
            int blocksX = imageWidth + 7 >> 3;
            int blocksY = imageHeight + 7 >> 3;
            // Block counts round up: width 20 needs 3 blocks, or 24 samples, which must fit the
            // allocation.
            if(blocksX << 3 <= allocWidth && blocksY << 3 <= allocHeight) {
               for(int i = 0; i < payload - 16; ++i) {
                  readBits(8);
               }

               return 0;
            } else {
               return 4;
            }
         }
      }
   }

   /**
    * Reads the DC step and a level step. levelScale gets the level step times 16 for group 0, 32
    * for groups 1 to 3 and 64 above. Returns twice the level step as the smoothing limit, or 0 in
    * index mode, which uses unit steps. Byte 3 gives step 4, scales 64, 128 and 256, and limit 8.
    */
   private static int readTables(int mode) {
      int colorGap = 0;
      dcScale = scaleTable[readBits(8)];
      int rowGap = scaleTable[readBits(8)];
      if(flagMode == 0) {
         for(int i = 0; i < 16; ++i) {
            int shift = 4;
            if(i >= 1) {
               shift = 5;
            }

            if(i >= 4) {
               shift = 6;
            }

            levelScale[i] = rowGap << shift;
         }

         colorGap = rowGap << 1;
      } else {
         dcScale = 1;

         for(int i = 0; i < 17; ++i) {
            levelScale[i] = 1;
         }
      }

      initHuffman(mode);
      return colorGap;
   }

   /**
    * Pass 0 builds all eight tables; pass 1 keeps tables 0 and 1 from pass 0 and reads the rest in
    * stream order.
    */
   private static void initHuffman(int mode) {
      short tableIndex = (short)(mode != 0?2:0);

      for(int i = tableIndex; i < 8; ++i) {
         buildCodeTable(huffTables[i], tableBits[i], lookupBits[i]);
      }

   }

   /**
    * Clears pair and run state so nothing carries between passes, and allows exactly skip steps of
    * input.
    */
   private static void resetPass(int mode, int skip) {
      resetWriteIndices();
      pendingSym = -1;
      toggle = 0;
      zeroRunA = 0;
      zeroRunB = 0;
      passesLeft = skip;
   }

   private static void decodePassRows(int mode, int[] outBuf, int outStart, int outMode, int outLevel) {
      resetIndices();
      clearCtxCEG();

      // each finer level lags behind the coarser one, so the lower levels are primed first
      for(int i = 0; i < 7; ++i) {
         // After priming, Y has run 7 steps, Z 5, Quad 3 and Oct 1. reconstructCoeff reads two
         // slots ahead on the coarser level and smoothing lags one step, so each level must stay
         // two steps ahead of the next finer one.
         decodePass(mode, blockCols);
         decodeRowY();
      }

      // Fills the slots left of slot 0, on this level and the finer one, so wrapped reads at the
      // image start see edge values.
      padRows(bandX, bufX, 1);
      upsampleRows(bandY, bufY, bandX, bufX, 2);

      for(int i = 0; i < 5; ++i) {
         decodeRowZ();
      }

      padRows(bandY, bufY, 2);
      upsampleRows(bandZ, bufZ, bandY, bufY, 4);

      for(int i = 0; i < 3; ++i) {
         decodeRowQuad();
      }

      padRows(bandZ, bufZ, 4);
      upsampleRows(bandA, pixelBuf, bandZ, bufZ, 8);
      // Output mode 1 rebuilds full scale for passes 1 and 2 by interpolation instead of detail
      // values.
      if(outMode == 1 && mode != 0) {
         reconstructBlockRows();
      } else {
         decodeRowOct();
      }

      padRows(bandA, pixelBuf, 8);
      int bw = getWidth();
      int bh = getHeight();

      // In iteration y, decodeRowOct finishes step y (smoothing or mapping it) while
      // reconstructing step y+1, so step y is ready for conversion.
      for(int y = 0; y < blockRows; ++y) {
         wrapReadIndices();
         decodePass(mode, blockCols);
         decodeRowY();
         decodeRowZ();
         decodeRowQuad();
         if(outMode == 1 && mode != 0) {
            reconstructBlockRows();
         } else {
            decodeRowOct();
         }

         int chunk;
         // The last step may be narrower: width 20 gives chunks 8, 8 and 4.
         if(bw >= 8) {
            chunk = 8;
         } else {
            chunk = bw;
         }

         bw -= chunk;
         int outY = y << 3;
         // The last argument is the ring slot where step y begins.
         PixelConverter.convertBlock(outMode, outLevel, mode, outBuf, outStart, outY, chunk, bh, pixelBuf, bandA, outY & bandA - 1);
      }

   }

   /**
    * Restarts from the first byte and re-reads the header, so checkHeader must have attached the
    * data.
    */
   public static int decode(int[] outBuf, int outStart, int outMode, int outLevel) {
      resetBits();
      int result = readHeader();
      if(result != 0) {
         return result;
      } else {
         readColorMap();
         // Output mode 2 decodes pass 0 only.
         if(flagMode != 0) {
            outMode = 2;
         }

         int blocksX = getWidth() + 7 >> 3;
         int blocksY = getHeight() + 7 >> 3;
         int threshold = 0;

         // Pass 2 reuses the tables and smoothing limit read for pass 1.
         for(int i = 0; i < 3; ++i) {
            pass = i;
            if(outMode != 2 || i == 0) {
               if(i == 0 || i == 1) {
                  threshold = readTables(i);
               }

               resetPass(i, blocksX);
               setGeometry(blocksX, blocksY, threshold);
               decodePassRows(i, outBuf, outStart, outMode, outLevel);
            }
         }

         return 0;
      }
   }

   /**
    * Returns 5 before init, 1 below the 16-byte header size, and otherwise the readHeader code;
    * the array is kept for decode.
    */
   public static int checkHeader(byte[] data, int length) {
      if(initialized == 0) {
         return 5;
      } else if(length < 16) {
         return 1;
      } else {
         inputLength = length;
         setInput(data);
         resetBits();
         return readHeader();
      }
   }

   public static void release() {
      releaseBuffers();
   }

   private static int predictPixel(int[] buf, int pos, int stride, int leftEdge, int topEdge, int mode) {
      int low = stride - 1;
      int prev = (pos - 1 & low) + (~low & pos);
      if(leftEdge != 0 && topEdge != 0) {
         return 0;
      } else if(leftEdge != 0) {
         return buf[pos - stride];
      } else if(topEdge != 0) {
         return buf[prev];
      } else {
         int top = buf[pos - stride];
         if(mode == 1) {
            return top;
         }

         int left = buf[prev];
         if(mode == 2) {
            return left;
         }

         int topLeft = buf[prev - stride];
         int avg = top + left + 1 >> 1;
         int dl = topLeft - left;
         if(dl < 0) {
            dl = -dl;
         }

         int dt = topLeft - top;
         if(dt < 0) {
            dt = -dt;
         }

         int da = avg - topLeft;
         if(da < 0) {
            da = -da;
         }

         if(dt > da && dl > da) {
            return avg;
         } else if(dt < dl) {
            return left;
         } else {
            return top;
         }
      }
   }

   /**
    * Position 0 reads coefI, 1 to 3 coefJ, 4 to 15 coefK and the rest coefL, matching the split in
    * storeCoeffs.
    */
   private static int nextCode(int idx) {
      return idx >= 16?coefL[readL++]:(idx >= 4?coefK[readK++]:(idx >= 1?coefJ[readJ++]:coefI[readI++]));
   }

   /**
    * Doubles one step of bufZ without detail values: each sample becomes val ± dx ± dy, where dx
    * and dy are an eighth of the differences between its ring neighbours and between its line
    * neighbours, rounded. With 100 between 108 and 92, dx is 2, giving 102 and 98. It neither
    * smooths nor pads.
    */
   private static void reconstructBlockRows() {
      int row = stepH;
      int src = (row << 2 & bandZ - 1) + bandZ * 2;
      int dst = (row << 3 & bandA - 1) + bandA * 2;
      int blocks = blockCols << 2;
      int mask = bandZ - 1;

      for(int i = 0; i < blocks; ++i) {
         for(int j = 0; j < 4; ++j) {
            int pos = src + j;
            int rowBase = ~mask & src;
            int at = (pos & mask) + rowBase;
            int val = bufZ[at];
            int dx = bufZ[(pos - 1 & mask) + rowBase] - bufZ[(pos + 1 & mask) + rowBase] + 4 >> 3;
            int dy = bufZ[at - bandZ] - bufZ[at + bandZ] + 4 >> 3;
            int off = j << 1;
            int sum = val + dx;
            pixelBuf[dst + off] = sum + dy;
            int dst1 = dst + 1;
            int dif = val - dx;
            pixelBuf[dst1 + off] = dif + dy;
            pixelBuf[dst + bandA + off] = sum - dy;
            pixelBuf[dst1 + bandA + off] = dif - dy;
         }

         src += bandZ;
         dst += bandA * 2;
      }

      ++stepH;
   }

   /**
    * Each DC is a coded difference added to predictY; past the last step the previous slot is
    * repeated.
    */
   private static void decodeRowY() {
      if(flagMode == 0) {
         if(stepE >= blockRows) {
            fillRows(bandX, bufX, 1, stepE);
         } else {
            int bound = (stepE & bandX - 1) + bandX * 2;

            for(int x = 0; x < blockCols; ++x) {
               bufX[bound] = coefI[readI++] + predictY(stepE, x, bound);
               bound += bandX;
            }

            padBorder(bandX, bufX, 1, stepE);
         }

         ++stepE;
      }
   }

   /**
    * Seeds the padding line, expands each bufX sample to 2x2 with mode 1 clamping, then pads.
    * Smoothing is one step late because smoothBlock reads one slot past the pair it changes, which
    * exists only once the next step is built.
    */
   private static void decodeRowZ() {
      if(flagMode == 0) {
         if(stepF >= blockRows) {
            fillRows(bandY, bufY, 2, stepF << 1);
         } else {
            clearCtxB();
            copyRegion(bandY, bufY, bandX, bufX, 2, stepF << 1, stepF);
            int row = stepF;
            int src = (bandX - 1 & row) + bandX * 2;
            int out = (row << 1 & bandY - 1) + bandY * 2;

            for(int blocks = blockCols; blocks != 0; --blocks) {
               reconstructCoeff(coefJ, readJ, bufX, ctxB, ctxC, 0, blocks, bandX, bufY, bandY, src, out, 1);
               readJ += 3;
               src += bandX;
               out += bandY << 1;
            }

            padBorder(bandY, bufY, 2, stepF << 1);
         }

         // At step 0 the slots left of slot 0 are filled from slot 0.
         if(stepF == 0) {
            padRows(bandY, bufY, 2);
         }

         if(stepF != 0 && stepF <= blockRows) {
            smoothBlock(stepF - 1 << 1, 2, blockCols << 1, bufY, bandY, threshold);
            padBorder(bandY, bufY, 2, stepF - 1 << 1);
            // After the last step is smoothed, the following slot is filled with edge copies.
            if(stepF == blockRows) {
               fillRows(bandY, bufY, 2, stepF << 1);
            }
         }

         ++stepF;
      }
   }

   /**
    * Each bufY line holds two slots of the step, expanded as sub-slots 0 and 1 with separate cache
    * pairs. That is 6 details per line and 12 per block, with the smoothing limit doubled.
    */
   private static void decodeRowQuad() {
      if(flagMode == 0) {
         if(stepG >= blockRows) {
            fillRows(bandZ, bufZ, 4, stepG << 2);
         } else {
            clearCtxD();
            copyRegion(bandZ, bufZ, bandY, bufY, 4, stepG << 2, stepG << 1);
            int row = stepG;
            int src = (row << 1 & bandY - 1) + bandY * 2;
            int out = (row << 2 & bandZ - 1) + bandZ * 2;

            for(int blocks = blockCols << 1; blocks != 0; --blocks) {
               reconstructCoeff(coefK, readK + 0, bufY, ctxD, ctxE, 0, blocks, bandY, bufZ, bandZ, src + 0, out + 0, 1);
               reconstructCoeff(coefK, readK + 3, bufY, ctxD, ctxE, 1, blocks, bandY, bufZ, bandZ, src + 1, out + 2, 1);
               readK += 6;
               src += bandY;
               out += bandZ << 1;
            }

            padBorder(bandZ, bufZ, 4, stepG << 2);
         }

         if(stepG == 0) {
            padRows(bandZ, bufZ, 4);
         }

         if(stepG != 0 && stepG <= blockRows) {
            smoothBlock(stepG - 1 << 2, 4, blockCols << 2, bufZ, bandZ, threshold << 1);
            padBorder(bandZ, bufZ, 4, stepG - 1 << 2);
            if(stepG == blockRows) {
               fillRows(bandZ, bufZ, 4, stepG << 2);
            }
         }

         ++stepG;
      }
   }

   /**
    * Outside index mode, expands four bufZ slots per line with the block's marker as mode: 48
    * details per block, with four times the base limit.
    */
   private static void decodeRowOct() {
      if(stepH >= blockRows) {
         fillRows(bandA, pixelBuf, 8, stepH << 3);
      } else {
         clearCtxF();
         copyRegion(bandA, pixelBuf, bandZ, bufZ, 8, stepH << 3, stepH << 2);
         int row = stepH;
         int src = (row << 2 & bandZ - 1) + bandZ * 2;
         int out = (row << 3 & bandA - 1) + bandA * 2;
         if(flagMode != 0) {
            predictAndStoreChroma(out);
         } else {
            short mode = 1;

            for(int blocks = blockCols << 2; blocks != 0; --blocks) {
               // a new block mode starts every fourth column
               if((blocks & 3) == 0) {
                  mode = codeM[readM++];
               }

               reconstructCoeff(coefL, readL + 0, bufZ, ctxF, ctxG, 0, blocks, bandZ, pixelBuf, bandA, src + 0, out + 0, mode);
               reconstructCoeff(coefL, readL + 3, bufZ, ctxF, ctxG, 1, blocks, bandZ, pixelBuf, bandA, src + 1, out + 2, mode);
               reconstructCoeff(coefL, readL + 6, bufZ, ctxF, ctxG, 2, blocks, bandZ, pixelBuf, bandA, src + 2, out + 4, mode);
               reconstructCoeff(coefL, readL + 9, bufZ, ctxF, ctxG, 3, blocks, bandZ, pixelBuf, bandA, src + 3, out + 6, mode);
               readL += 12;
               src += bandZ;
               out += bandA << 1;
            }
         }

         padBorder(bandA, pixelBuf, 8, stepH << 3);
      }

      if(stepH == 0) {
         padRows(bandA, pixelBuf, 8);
      }

      if(stepH != 0 && stepH <= blockRows) {
         int prevRow = stepH - 1;
         if(flagMode == 0) {
            smoothBlock(prevRow << 3, 8, blockCols << 3, pixelBuf, bandA, threshold << 2);
         } else {
            // Index mode maps the previous step here instead of smoothing it.
            applyColorMap(prevRow << 3, 8, blockCols << 3, pixelBuf, bandA);
         }

         padBorder(bandA, pixelBuf, 8, stepH - 1 << 3);
         if(stepH == blockRows) {
            fillRows(bandA, pixelBuf, 8, stepH << 3);
         }
      }

      ++stepH;
   }

   // Averages each pixel pair with those neighbours that differ by at most limit.
   private static void smoothBlock(int start, int width, int rows, int[] buf, int stride, int limit) {
      // Pixels are taken in pairs along the ring. Each gets 1/32 of every difference to its eight
      // neighbours that is within limit, plus 16 for rounding. 100 with all neighbours at 104
      // gives (3200+16+32)>>5 = 101.
      int low = stride - 1;
      int skip = stride - width;
      int pairs = width >> 1;
      int ptr = (start & low) + stride * 2;

      for(; rows != 0; --rows) {
         for(int j = 0; j < pairs; ++j) {
            int rowBase = ~low & ptr;
            int left = (ptr - 1 & low) + rowBase;
            int next = ptr + 1;
            int right = (next & low) + rowBase;
            int right2 = (ptr + 2 & low) + rowBase;
            int val = buf[ptr];
            int valR = buf[right];
            int neg = -limit;
            // A rejected first difference still leaves the rounding constant.
            int sumA = buf[left - stride] - val;
            if(sumA >= neg && sumA <= limit) {
               sumA += 16;
            } else {
               sumA = 16;
            }

            int up = ptr - stride;
            int d = buf[up] - val;
            if(d >= neg && d <= limit) {
               sumA += d;
            }

            int sumB = buf[up] - valR;
            if(sumB >= neg && sumB <= limit) {
               sumB += 16;
            } else {
               sumB = 16;
            }

            int upR = right - stride;
            d = buf[upR] - val;
            if(d >= neg && d <= limit) {
               sumA += d;
            }

            d = buf[upR] - valR;
            if(d >= neg && d <= limit) {
               sumB += d;
            }

            d = buf[right2 - stride] - valR;
            if(d >= neg && d <= limit) {
               sumB += d;
            }

            d = buf[left + stride] - val;
            if(d >= neg && d <= limit) {
               sumA += d;
            }

            int down = ptr + stride;
            d = buf[down] - val;
            if(d >= neg && d <= limit) {
               sumA += d;
            }

            d = buf[down] - valR;
            if(d >= neg && d <= limit) {
               sumB += d;
            }

            int downR = right + stride;
            d = buf[downR] - val;
            if(d >= neg && d <= limit) {
               sumA += d;
            }

            d = buf[downR] - valR;
            if(d >= neg && d <= limit) {
               sumB += d;
            }

            d = buf[right2 + stride] - valR;
            if(d >= neg && d <= limit) {
               sumB += d;
            }

            d = buf[left] - val;
            if(d >= neg && d <= limit) {
               sumA += d;
            }

            d = valR - val;
            if(d >= neg && d <= limit) {
               sumA += d;
            }

            d = buf[right2] - valR;
            if(d >= neg && d <= limit) {
               sumB += d;
            }

            // The left result is written first, and the right sample's last difference uses that
            // new value.
            buf[ptr] = (val << 5) + sumA >> 5;
            d = buf[ptr] - valR;
            if(d >= neg && d <= limit) {
               sumB += d;
            }

            // ptr and next are not masked, so the start slot plus width must stay inside the ring;
            // only outer neighbours wrap.
            ptr = next + 1;
            buf[next] = (valR << 5) + sumB >> 5;
         }

         ptr += skip;
      }

   }

   /**
    * Reads a 4-bit length per symbol; 13 stops early, and every remaining symbol takes the table's
    * full width. Then it builds a canonical code from counts, offsets and symbols sorted by
    * length.
    */
   private static void buildCodeTable(short[] table, int n, int bits) {
      int i;
      for(i = 0; i < n; ++i) {
         int v = readBits(4);
         // 13 ends the explicit length list
         if(v == 13) {
            break;
         }

         codeLens[i] = v;
      }

      for(; i < n; ++i) {
         codeLens[i] = bits;
      }

      countLengths(countX, codeLens, n);
      computeOffsets(offsetY, countX);
      sortSymbols(symbolsZ, codeLens, n);
      fillLookup(symbolsZ, countX, offsetY, table, bits);
   }

   /**
    * Codes of one length are consecutive; moving to the next length adds that length's count and
    * doubles. A code of length len fills 2^(maxBits-len) entries, each with len in the high byte
    * and the symbol in the low byte. In a 2-bit table with lengths 1, 2, 2, entries 0-1 get the
    * first symbol and entries 2 and 3 the others.
    */
   private static void fillLookup(int[] symbols, int[] bitCounts, int[] offsets, short[] lookup, int maxBits) {
      int code = 0;

      for(int len = 1; len <= maxBits; ++len) {
         for(int symIdx = 0; symIdx < bitCounts[len]; ++symIdx) {
            int base = code + symIdx << maxBits - len;
            int fill = 1 << maxBits - len;

            for(int i = 0; i < fill; ++i) {
               lookup[base + i] = (short)(len << 8);
               lookup[base + i] |= (short)symbols[offsets[len] + symIdx];
            }
         }

         code = code + bitCounts[len] << 1;
      }

   }

   /**
    * Copies the slot before start into cols slots across every line, padding included, so reads
    * past the image see the edge.
    */
   private static void fillRows(int stride, int[] buf, int cols, int start) {
      int low = stride - 1;
      int dst = start & low;
      int src = (dst - 1 & low) + (~low & dst);

      for(int row = 0; row < blockCols * cols + 4; ++row) {
         for(int j = 0; j < cols; ++j) {
            buf[dst + j] = buf[src];
         }

         dst += stride;
         src += stride;
      }

   }

   /**
    * Copies slot 0 of every line into the last two ring slots, which wrapped reads left of slot 0
    * hit.
    */
   private static void padRows(int stride, int[] buf, int rows) {
      int last = stride - 1;
      int beforeLast = last & ~1;
      int src = 0;

      for(int row = 0; row < blockCols * rows + 4; ++row) {
         buf[last] = buf[src];
         buf[beforeLast] = buf[src];
         src += stride;
         last += stride;
         beforeLast += stride;
      }

   }

   private static void upsampleRows(int outStride, int[] out, int inStride, int[] in, int factor) {
      int srcRow = inStride;
      int dstRow = outStride - 1;
      int rows = blockCols * factor + 4;

      for(int y = 0; y < rows; ++y) {
         out[dstRow] = in[srcRow];
         dstRow += outStride;
         if((y & 1) != 0) {
            srcRow += inStride;
         }
      }

   }

   private static void copyRegion(int dstStride, int[] dst, int srcStride, int[] src, int mult, int dstPos, int srcPos) {
      int sp = dstPos & dstStride - 1;
      int ss = srcPos & srcStride - 1;

      for(int i = 0; i < mult; ++i) {
         dst[dstStride + i + sp] = src[srcStride * 2 + (i >> 1) + ss];
      }

   }

   /**
    * The first call decodes a pair and returns runIndex, keeping runGroup for the next call, which
    * may fall in the next block. 5 escapes to table 2, giving 5 to 36. The next pair uses table 7
    * only when both halves were at most 4.
    */
   private static int readSymbol() {
      int sym = pendingSym;
      if(pendingSym == -1) {
         int code = readHuffman(codeBits);
         pendingSym = runGroup[code];
         sym = runIndex[code];
         codeBits = 6;
         if(sym <= 4 && pendingSym <= 4) {
            ++codeBits;
         }
      } else {
         pendingSym = -1;
      }

      if(sym == 5) {
         sym = readHuffman(2) + 5;
      }

      return sym;
   }

   /**
    * Looks up with the peeked bits shifted to the table width, then consumes only the entry's
    * length.
    */
   private static int readHuffman(int tableIdx) {
      int bits = peekBits();
      short entry = huffTables[tableIdx][bits >> lookupShift[tableIdx]];
      skipBits(entry >> 8);
      return 255 & entry;
   }

   private static void storeMarker(int value) {
      codeM[writeM++] = (short)value;
   }

   /**
    * Outside index mode, the DC arrives separately and zigzagA orders the other 63 values. In
    * index mode, the marker chooses zigzagB, zigzagC or natural order.
    */
   private static void storeCoeffs(int dc, int[] values, int mode) {
      if(flagMode == 0) {
         coefI[writeI++] = (short)dc;

         int i;
         for(i = 0; i < 3; ++i) {
            coefJ[writeJ++] = (short)values[zigzagA[i]];
         }

         for(i = 3; i < 15; ++i) {
            coefK[writeK++] = (short)values[zigzagA[i]];
         }

         for(i = 15; i < 63; ++i) {
            coefL[writeL++] = (short)values[zigzagA[i]];
         }
      } else {
         int i;
         if(mode == 0) {
            coefI[writeI++] = (short)values[0];

            for(i = 1; i < 4; ++i) {
               coefJ[writeJ++] = (short)values[zigzagB[i]];
            }

            for(i = 4; i < 16; ++i) {
               coefK[writeK++] = (short)values[zigzagB[i]];
            }

            for(i = 16; i < 64; ++i) {
               coefL[writeL++] = (short)values[zigzagB[i]];
            }
         } else if(mode == 1) {
            coefI[writeI++] = (short)values[0];

            for(i = 1; i < 4; ++i) {
               coefJ[writeJ++] = (short)values[zigzagC[i]];
            }

            for(i = 4; i < 16; ++i) {
               coefK[writeK++] = (short)values[zigzagC[i]];
            }

            for(i = 16; i < 64; ++i) {
               coefL[writeL++] = (short)values[zigzagC[i]];
            }
         } else {
            coefI[writeI++] = (short)values[0];

            for(i = 1; i < 4; ++i) {
               coefJ[writeJ++] = (short)values[i];
            }

            for(i = 4; i < 16; ++i) {
               coefK[writeK++] = (short)values[i];
            }

            for(i = 16; i < 64; ++i) {
               coefL[writeL++] = (short)values[i];
            }
         }
      }

   }

   /**
    * The code's upper bits give the value class; the low bit says a run of zero DC values follows,
    * counted from table 5.
    */
   private static int readDcValue() {
      if(zeroRunA != 0) {
         --zeroRunA;
         return 0;
      } else {
         int code = readHuffman(4);
         if((code & 1) != 0) {
            zeroRunA = readVarCount(5, 31);
         }

         int group = code >> 1;
         int extra = readBits(magBits[group]);
         int magnitude = magBase[group] + (extra >> 1);
         if((extra & 1) != 0) {
            magnitude = -magnitude;
         }

         return magnitude;
      }
   }

   /**
    * Starts at 1 and adds symbols while the escape repeats: with escape 31, symbols 31 then 4 give
    * 36.
    */
   private static int readVarCount(int tableIdx, int escapeSym) {
      int total = 1;

      int inc;
      do {
         inc = readHuffman(tableIdx);
         total += inc;
      } while(inc == escapeSym);

      return total;
   }

   private static void readRunLevels(int[] coeffs, int ncoeffs) {
      if(zeroRunB != 0) {
         --zeroRunB;

         for(int i = 0; i < ncoeffs; ++i) {
            coeffs[i] = 0;
         }

      } else {
         codeBits = 6;
         int index = 0;
         int next;

         do {
            int sym = readSymbol();
            // Symbol 0 ends the block; as the first symbol it also sets how many following blocks
            // are all zero.
            if(sym == 0) {
               if(index == 0) {
                  zeroRunB = readVarCount(1, 23) - 1;
               }
               break;
            }

            // After adding 1, an odd value means a run of at least one zero comes first. Symbol 3
            // becomes 4: no run, class 2, so ±2.
            ++sym;
            if((sym & 1) != 0) {
               int extraZeros = readVarCount(3, 31);

               while(extraZeros != 0) {
                  coeffs[index++] = 0;
                  --extraZeros;
               }
            }

            int group = sym >> 1;
            int extra = readBits(magBits[group]);
            int magnitude = magBase[group] + (extra >> 1);
            if((extra & 1) != 0) {
               magnitude = -magnitude;
            }

            next = index + 1;
            // Positions 0 to 2 use levelScale[0], positions 3 to 6 use index 1, and so on in
            // groups of four.
            coeffs[index] = magnitude * levelScale[next >> 2];
            index = next;
         } while(next < ncoeffs);

         for(int i = index; i < ncoeffs; ++i) {
            coeffs[i] = 0;
         }

      }
   }

   /**
    * Index mode codes all 64 values as run/levels and passes 0 as the DC, which storeCoeffs
    * ignores there.
    */
   private static void decodeDcBlock(int mode) {
      if(flagMode == 0) {
         int dc = readDcValue();
         dc *= dcScale;
         readRunLevels(coeffTmp, 63);
         storeCoeffs(dc, coeffTmp, mode);
      } else {
         readRunLevels(coeffTmp, 64);
         storeCoeffs(0, coeffTmp, mode);
      }

   }

   /**
    * The first call decodes a table 0 symbol and returns its rowOfIndex value; the second returns
    * its colOfIndex value.
    */
   private static int readSmallSymbol() {
      int sym;
      if(toggle == 0) {
         pendingIdx = readHuffman(0);
         toggle = 1;
         sym = rowOfIndex[pendingIdx];
      } else {
         toggle = 0;
         sym = colOfIndex[pendingIdx];
      }

      return sym;
   }

   /**
    * Decodes one block per line position. In pass 0, each block first gets a 0..2 marker, kept in
    * codeM for later passes.
    */
   private static void decodePass(int mode, int rowsPerPass) {
      if(passesLeft != 0) {
         if(mode == 0) {
            for(int i = 0; i < rowsPerPass; ++i) {
               int marker = readSmallSymbol();
               storeMarker(marker);
               decodeDcBlock(marker);
            }
         } else {
            for(int i = 0; i < rowsPerPass; ++i) {
               decodeDcBlock(0);
            }
         }

         --passesLeft;
         wrapWriteIndices();
      }
   }

   /**
    * Top 12 unread bits, not consumed.
    */
   private static int peekBits() {
      return bitBuf >> 20 & 4095;
   }

   private static void skipBits(int n) {
      bitBuf <<= n;
      bitCount -= n;
      if(bitCount < 16) {
         refillBits();
      }

   }

   /**
    * Places bytes just below the valid bits until at least 24 are held.
    */
   private static void refillBits() {
      do {
         int b = inputPos < inputLength?inputData[inputPos] & 255:0;
         ++inputPos;
         bitBuf |= b << 24 - bitCount;
         bitCount += 8;
      } while(bitCount < 24);

   }

   /**
    * Refills keep at least 16 bits valid, enough for the widest read; n = 0 returns 0 and consumes
    * nothing.
    */
   private static int readBits(int n) {
      if(n == 0) {
         return 0;
      } else {
         int val = bitBuf >> 32 - n & (1 << n) - 1;
         bitBuf <<= n;
         bitCount -= n;
         if(bitCount < 16) {
            refillBits();
         }

         return val;
      }
   }

   /**
    * Counts symbols per length 1 to 12.
    */
   private static void countLengths(int[] counts, int[] lengths, int n) {
      int i;
      for(i = 1; i < 13; ++i) {
         counts[i] = 0;
      }

      for(i = 0; i < n; ++i) {
         ++counts[lengths[i]];
      }

   }

   /**
    * offset[len] is the number of symbols with shorter codes.
    */
   private static void computeOffsets(int[] offset, int[] counts) {
      int sum = 0;

      for(int i = 1; i < 13; ++i) {
         offset[i] = sum;
         sum += counts[i];
      }

   }

   /**
    * Orders symbols by length, ties by number, the order in which fillLookup assigns codes.
    */
   private static void sortSymbols(int[] symbols, int[] lengths, int n) {
      int k = 0;

      for(int i = 1; i < 13; ++i) {
         for(int j = 0; j < n; ++j) {
            if(lengths[j] == i) {
               symbols[k++] = j;
            }
         }
      }

   }
}

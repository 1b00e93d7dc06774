/*
 * Parses the binary header of a contents file into the settings the reader needs: format version,
 * viewer mode, page size limits and several feature flags. load reads little-endian fields at
 * fixed offsets and throws a StoryException for versions above 5.3, bad sizes, an unmatched
 * terminal block or no viewer mode. It then derives fallback sizes and the flags from the 32-bit
 * flag word at offset 8. The about text, a copied header block and the table of contents live in
 * static fields shared by all instances; setupContents fills them, and load calls it only when it
 * gets no PageNavigator. The getters return what the last load stored, or the defaults before any
 * load.
 */
package jp.co.telteno.android.bsreader.dialog;

import java.util.List;
import java.util.Map;
import jp.co.telteno.android.bsreader.decoder.BitmapDecoder;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.player.EntryBuffer;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.table.FormatTable;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.viewer3.BlockReader;

public class ContentsFile implements HeaderTables {
    private byte[] rawData = null;
    private int fileVersion = 0;
    private int fileSubVersion = 0;

    /**
     * After a successful load this is 2, 3 or 4, picked from the flag word; 0 means no mode bit
     * matched, which load turns into an error.
     */
    private int viewerMode = 0;

    private int contentsSize = 0;

    private int minWidth = 0; // maxWidth より大きくないこと
    private int minHeight = 0; // maxHeight より大きくないこと
    private int maxWidth = 0; // 3000 より大きくないこと
    private int maxHeight = 0; // 3000 より大きくないこと

    private boolean coverFlag = false;
    private boolean needsConversion = false;

    private boolean singlePageMode = false;
    private boolean spreadFlag = false;
    private boolean terminalFlag = false;
    private boolean autoNavigate = false;
    /**
     * Set only for the AU_DL solution option; hasLoader reports whether it is present.
     */
    private PageTable specialPage = null;

    private boolean extendedFlag = false;

    /**
     * Static, so a later load that passes a non-null PageNavigator keeps the values from an
     * earlier setupContents call.
     */
    private static byte[] headerBytes;
    private static JumpMenu contentsIndex;
    private static String aboutText;

    /**
     * Returns a decoder sized to the current maximum page size only when the file is version 5.2
     * or later and bit 0x800 of the flag word is set. Otherwise it returns null, which load passes
     * to BitmapImage.setDecoder unchanged.
     */
    private BitmapDecoder createViewport(int flg) {
        if ((isAtLeast(5, 2)) && ((flg & 0x800) != 0)) {
            return new BitmapDecoder(maxWidth, maxHeight);
        }
        return null;
    }

    /**
     * The checks run in a fixed order, so a data size over 1048576 reports ERRCODE_DATASIZE even
     * if the entry count is also zero. contentsSize, read earlier from offset 12, may be at most
     * 10000, and both counts must then be positive.
     */
    private void validateSize(int entryCount, int dataSize) throws StoryException {
        if (dataSize > 1048576) {
            throw new StoryException(ErrorCode.ERRCODE_DATASIZE);
        }

        if (contentsSize > 10000) {
            throw new StoryException(ErrorCode.ERRCODE_CONTENTSSIZEOVER);
        }

        if ((dataSize <= 0) || (entryCount <= 0)) {
            throw new StoryException(ErrorCode.ERRCODE_ILLEGALCONTENTSSIZE);
        }
    }

    /**
     * Stores the flag of the first FormatTable entry whose bit is set in the terminal block
     * described at offsets 48 and 50. An entry's value shifted right by 3 gives a byte index,
     * which must lie inside the block. Example: value 19 points at byte 2, so a 2-byte block skips
     * it. An entry with a nonzero index also needs byte 29 of the file to equal that index, or the
     * search moves on. With no match the file is rejected; a zero-length block skips the check and
     * terminalFlag keeps its old value.
     */
    private void resolveTerminal(byte[] contentsFile) throws StoryException {
        int terset = ByteReader.readShortLE(contentsFile, 48);
        int termiLen = ByteReader.readShortLE(contentsFile, 50);

        byte[] terminal;
        if (termiLen != 0) {
            // The offset and length both come from the file, so the block is bounds-checked before
            // the copy.
            if (!isInRange(contentsFile, terset, termiLen)) {
                throw new StoryException(ErrorCode.ERRCODE_TERMINAL);
            }
            terminal = new byte[termiLen];
            System.arraycopy(contentsFile, terset, terminal, 0, termiLen);
        } else {
            terminal = null;
        }

        if (terminal != null) {
            int num = FormatTable.count();
            int i;
            for (i = 0; i < num; i++) {
                int magic = FormatTable.getValue(i);
                int term = magic >> 3;
                if ((term < termiLen) && (ByteReader.testBit(terminal, 0, magic))) {
                    int tFlag = FormatTable.getIndex(i);
                    if ((tFlag != 0) && (ByteReader.readUnsignedByte(contentsFile, 29) != tFlag)) {
                        continue;
                    }

                    terminalFlag = FormatTable.isFlag(i);
                    break;
                }
            }

            // i reaches num only when the loop ended without hitting break, meaning no entry
            // matched.
            if (i == num) {
                throw new StoryException(ErrorCode.ERRCODE_TERMINAL);
            }
        }
    }

    /**
     * True for every major version below 5 and for 5.0 through 5.3. Example: 5.4 gives false and
     * 4.9 gives true.
     */
    public static boolean isOldVersion(int major, int minor) {
        return 5 <= major ? (5 == major) && (3 >= minor) : true;
    }

    private boolean hasSpreadFlag(int flag) {
        return (flag & 0x300000) != 0;
    }

    /**
     * Compares offset against data.length - length, so a large length cannot overflow an addition.
     */
    private static boolean isInRange(byte[] data, int offset, int length) {
        return data != null && offset >= 0 && length >= 0 && offset <= data.length - length;
    }

    /**
     * Copies the block whose offset and size sit at 56 and 58 into the static headerBytes. A zero
     * size or an out-of-range block leaves headerBytes null.
     */
    private static void loadHeaderBytes(byte[] contentsFile) {
        int head = ByteReader.readShortLE(contentsFile, 56);
        int headSize = ByteReader.readShortLE(contentsFile, 58);

        if (headSize != 0 && isInRange(contentsFile, head, headSize)) {
            headerBytes = new byte[headSize];
            System.arraycopy(contentsFile, head, headerBytes, 0, headSize);
        } else {
            headerBytes = null;
        }
    }

    public static byte[] getHeaderBytes() {
        return headerBytes;
    }

    /**
     * Fills all three static fields from one file. The about text and header copy come first, then
     * JumpMenu.create gets this instance and the navigator.
     */
    public static void setupContents(ContentsFile boot, byte[] contentsFile, int vMajor, int vMinor, PageNavigator source) {
        buildAboutText(contentsFile, vMajor, vMinor);

        loadHeaderBytes(contentsFile);

        contentsIndex = JumpMenu.create(contentsFile, boot, source);
    }

    /**
     * If the about block is present and decodes, its text comes first, followed by a blank line.
     * Then come a localized version label with major.minor and a localized warning. Example:
     * version 5 and 2 give a line ending in 5.2. The decoded text is assigned inside the
     * condition, so a null decode falls back to an empty string.
     */
    private static void buildAboutText(byte[] contentsFile, int contentsVersion, int contentsSubVersion) {
        int abot = ByteReader.readShortLE(contentsFile, 52);
        int abotSize = ByteReader.readShortLE(contentsFile, 54);

        if ((abotSize == 0)
                || ((aboutText = ByteReader.decodeText(contentsFile, abot, abotSize, true)) == null)) {
            aboutText = "";
        } else {
            aboutText += "\r\n\r\n";
        }

        String vStr = LocaleText.localizedTitle(DialogText.ABOUNT_CONTENTS_VERSION);
        String alertst = LocaleText.localizedTitle(DialogText.ABOUNT_CONTENTS_WARNING);

        aboutText = aboutText + "\r\n" + vStr + contentsVersion + "." + contentsSubVersion + "\r\n\r\n" + alertst
                + "\r\n";
    }

    /**
     * The version is read first because isAtLeast and the other version tests use fileVersion and
     * fileSubVersion. After it come the flag word, the terminal check and the viewer mode, then
     * sizes, fallbacks and derived flags. A StoryException leaves the fields set so far by this
     * call in place.
     */
    public void load(byte[] contentsFile, PageNavigator source) throws StoryException {
        fileVersion = ByteReader.readUnsignedByte(contentsFile, 4);
        fileSubVersion = ByteReader.readUnsignedByte(contentsFile, 5);

        if (!(isOldVersion(fileVersion, fileSubVersion))) {
            throw new StoryException(ErrorCode.ERRCODE_FILEVERSION);
        }

        // With the AU_DL option the file must be version 4.3 or later.
        if ((BookView.getSulutionOption() == SolutionOption.AU_DL) && (!(isAtLeast(4, 3)))) {
            throw new StoryException(ErrorCode.ERRCODE_TERMINAL);
        }

        contentsSize = ByteReader.readShortLE(contentsFile, 12);
        int flag = ByteReader.readIntLE(contentsFile, 8);
        coverFlag = false;
        if ((flag & 0x8000) != 0) {
            coverFlag = true;
        }

        singlePageMode = false;
        if ((flag & 0x1) != 0) {
            singlePageMode = true;
        }

        resolveTerminal(contentsFile);

        viewerMode = 0;

        // Exactly one of the three bits must be set: 0x20 gives mode 2, 0x100 gives mode 3 and
        // 0x2000 gives mode 4. A mix such as 0x120 matches no case and leaves 0.
        switch (flag & 0x2120) {
            case 32:
                viewerMode = 2;
                break;
            case 256:
                viewerMode = 3;
                break;
            case 8192:
                viewerMode = 4;
        }

        if (viewerMode == 0) {
            throw new StoryException(ErrorCode.ERRCODE_VIEWERMODE);
        }

        // The static content is rebuilt only when no navigator is passed; otherwise the earlier
        // values stay.
        if (source == null) {
            setupContents(this, contentsFile, fileVersion, fileSubVersion, source);
        }

        int dOff = ByteReader.readShortLE(contentsFile, 44);
        int dLen = ByteReader.readShortLE(contentsFile, 46);
        int dataSize = 0;
        int contentsAll = 0;
        // The size block holds the entry count at +0 and the data size at +4. Page sizes at +8 to
        // +14 are read only when the block is longer than 8 bytes and the version is 4.0 or later,
        // or 5.2 or later in mode 4. A zero length leaves both counts 0, which validateSize
        // rejects.
        if (dLen != 0) {
            if ((dLen > 8)
                    && (((viewerMode != 4) && (isAtLeast(4, 0)))
                    || ((viewerMode == 4) && (isAtLeast(5, 2))))) {
                maxWidth = ByteReader.readShortLE(contentsFile, dOff + 8);
                maxHeight = ByteReader.readShortLE(contentsFile, dOff + 10);

                minWidth = ByteReader.readShortLE(contentsFile, dOff + 12);
                minHeight = ByteReader.readShortLE(contentsFile, dOff + 14);
            }

            contentsAll = ByteReader.readIntLE(contentsFile, dOff + 0);
            dataSize = ByteReader.readIntLE(contentsFile, dOff + 4);
        }

        validateSize(contentsAll, dataSize);

        boolean orientationCheck = (flag & 0x400) != 0;
        boolean pageTypeCheck = (flag & 0x200) != 0;

        // True when any size is zero, any size is above 3000, or a minimum exceeds its maximum.
        boolean sizeCheck = (maxWidth == 0) || (maxHeight == 0) || (minWidth == 0) || (minHeight == 0)
                || (maxWidth > 3000) || (maxHeight > 3000) || (minWidth > 3000) || (minHeight > 3000)
                || (minWidth > maxWidth) || (minHeight > maxHeight);

        // The maximum is replaced whenever either flag bit is set, even if the stored sizes were
        // valid. Branch order picks 240x400, then 240x268, then a size by solution option. The
        // minimum is reset to the maximum if the sizes were bad or no longer fit. Example: max 0
        // with neither bit set, on an option other than SOFTBANK_DL or AU_DL, gives 240x240 for
        // both.
        if ((orientationCheck) || (pageTypeCheck) || (sizeCheck)) {
            if (orientationCheck) {
                maxWidth = 240;
                maxHeight = 400;
            } else if (pageTypeCheck) {
                maxWidth = 240;
                maxHeight = 268;
            } else if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL) {
                maxWidth = 240;
                maxHeight = 260;
            } else if (BookView.getSulutionOption() != SolutionOption.AU_DL) {
                maxWidth = 240;
                maxHeight = 240;
            } else {
                maxWidth = 240;
                maxHeight = 268;
            }

            if ((sizeCheck) || (minWidth > maxWidth) || (minHeight > maxHeight)) {
                minWidth = maxWidth;
                minHeight = maxHeight;
            }
        }

        // The extended flag is recomputed only for version 5.0 and later, and either helper can
        // set it.
        if (isAtLeast(5, 0)) {
            extendedFlag = false;

            if (EntryBuffer.hasFlag(fileVersion, flag)) {
                extendedFlag = true;
            }

            if (BlockReader.hasFlagBits(fileVersion, flag)) {
                extendedFlag = true;
            }

            if ((flag & 0x20000000) != 0) {
                needsConversion = true;
            }
        }

        // Conversion is also forced for SOFTBANK_DL in mode 3 when the version is 4.3 or lower.
        if ((BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL) && (viewerMode == 3)
                && (!(isNewerThan(4, 3)))) {
            needsConversion = true;
        }

        // Must follow resolveTerminal, the mode switch and the needsConversion checks, since it
        // reads all three results.
        autoNavigate = computeAutoNavigate();

        spreadFlag = hasSpreadFlag(flag);

        // Uses the maximum size as it stands after the fallbacks above.
        BitmapImage.setDecoder(createViewport(flag));

        if (BookView.getSulutionOption() == SolutionOption.AU_DL) {
            this.specialPage = null;
            boolean b51 = isAtLeast(5, 1);
            // parseFile gets true only in mode 3 with version 5.1 or later.
            this.specialPage = PageTable.parseFile(contentsFile, this.viewerMode == 3 ? b51 : false);
        }
    }

    public boolean isCoverPage() {
        return coverFlag;
    }

    public boolean isExtended() {
        return extendedFlag;
    }

    public boolean isSinglePage() {
        return singlePageMode;
    }

    public boolean needsConversion() {
        return needsConversion;
    }

    public boolean hasLoader() {
        return specialPage != null;
    }

    public boolean isAutoNavigate() {
        return autoNavigate;
    }

    public boolean isTerminalMatched() {
        return terminalFlag;
    }

    public boolean isSpread() {
        return spreadFlag;
    }

    public void setRawData(byte[] data) {
        this.rawData = data;
    }

    public boolean isExactVersion(int major, int minor) {
        return fileVersion == major && fileSubVersion == minor;
    }

    /**
     * isNewerThan is strict and isAtLeast is not. For file version 4.3, isAtLeast(4, 3) is true
     * and isNewerThan(4, 3) is false.
     */
    public boolean isNewerThan(int major, int minor) {
        return fileVersion > major || (fileVersion == major && fileSubVersion > minor);
    }

    public boolean isAtLeast(int major, int minor) {
        return fileVersion > major || (fileVersion == major && fileSubVersion >= minor);
    }

    /**
     * True only for version 5.3 or later, with a matched terminal entry, in mode 3, and with no
     * conversion needed.
     */
    public boolean computeAutoNavigate() {
        return isAtLeast(5, 3) && isTerminalMatched() && this.viewerMode == 3 && !needsConversion;
    }

    public void resetViewerMode() {
        viewerMode = 0;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public int getContentsSize() {
        return contentsSize;
    }

    public PageTable getSpecialPage() {
        return specialPage;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public String getAboutText() {
        return aboutText;
    }

    public int getViewerMode() {
        return viewerMode;
    }

    /**
     * Reads the static table of contents directly, so setupContents must have run first.
     */
    public short getLevel(int i) {
        return contentsIndex.getLevels()[i];
    }

    /**
     * Returns 0 when the table or its chapter array is null, because the NullPointerException is
     * caught. An index out of range still throws.
     */
    public short getChapter(int i) {
        short chap = 0;
        try {
            chap = contentsIndex.getChapters()[i];
        } catch (NullPointerException e) {
        }
        return chap;
    }

    public short getPage(int i) {
        short sub = 0;
        try {
            sub = contentsIndex.getPages()[i];
        } catch (NullPointerException e) {
        }
        return sub;
    }

    /**
     * Returns null when the table is null, as well as whatever getEntries returns.
     */
    public List<Map<String, String>> getContentsList() {
        List<Map<String, String>> list = null;
        try {
            list = contentsIndex.getEntries();
        } catch (NullPointerException e) {
        }
        return list;
    }
}

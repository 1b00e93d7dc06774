/*
 * Parses one page record out of a byte buffer. renderRegion reads a fixed header and copies the
 * optional blobs it points to. It then follows a chain of positions (pageIndex to the data and
 * table offsets, then to per-section offsets) to build frame tiles with their byte chunks, layer
 * geometry with section flags and handle records, and fragment blocks whose tiles may be
 * decrypted. All state lives in fields set by earlier steps, so the private readers must run in
 * renderRegion's order: offsets before frames, readFlags before readSection and readRecords, and
 * readTiles before readTileData. Any exception raised while parsing is rethrown as a
 * CauseException.
 */
package jp.co.telteno.android.bsreader.face.model;

import android.graphics.RectF;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.graphics.BitmapUtil;
import common.lib.core.security.cipher.CryptoUtil;
import jp.co.telteno.android.bsreader.core.error.code.ErrorCode;
import jp.co.telteno.android.bsreader.exception.CauseException;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.core.util.BinaryValidator;
import jp.co.telteno.android.bsreader.core.constant.ParseSettings;
import jp.co.telteno.android.bsreader.face.data.BaseRecord;
import jp.co.telteno.android.bsreader.face.data.Block;
import jp.co.telteno.android.bsreader.face.data.Element;
import jp.co.telteno.android.bsreader.face.data.Frame;
import jp.co.telteno.android.bsreader.face.data.Layers;
import jp.co.telteno.android.bsreader.face.data.Page;
import lombok.SneakyThrows;

public class PageData extends BaseRecord implements Page {
    /**
     * Frame record types kept by parseFrames; records with any other type byte are skipped. Type 7
     * frames also receive byte chunks in renderRegion.
     */
    private static final ArrayList<Integer> RECORD_TYPES = new ArrayList<Integer>(2) {
        {
            add(7);
            add(12);
        }
    };
    private int flagCount;
    private int fragmentCount;
    private int headerOffset;
    private short sectionSize;
    private int metaOffset;
    private byte[] sectionData;
    private int width;
    private int dataOffset;
    private int height;
    private int indexOffset;
    private List<Element> layers;
    private int layerCount;
    private int recordCount;
    private int startOffset;
    private List<Block> fragments;
    private int sectionOffset;
    private int tileCount;

    /**
     * Stays null when the frame table at startOffset has a non-positive count; renderRegion checks
     * for null before attaching frame bytes.
     */
    private List<Frame> frames = null;
    /**
     * Largest dim1 among parsed type-7 frames, or -1 when none were parsed. readFrameBytes uses it
     * as the number of chunks to read.
     */
    private int maxFrameIndex = -1;
    /**
     * Filled by readFrameBytes; chunk n-1 belongs to the type-7 frames whose dim1 is n.
     */
    private List<byte[]> frameData = null;

    private int tableOffset;

    private byte[] pixelData;

    @Override
    public void setPayload(byte[] payload) {
    }

    @Override
    public List<Element> getElements() {
        return layers;
    }

    /**
     * Does the sum in long, so a large offset plus length cannot wrap past Integer.MAX_VALUE and
     * slip through. Callers also widen count*size to long first; for example, 1,000,000,000
     * entries of 12 bytes would overflow an int but fail here as a long.
     */
    private static void checkRange(byte[] buffer, long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * The frame table starts at startOffset with an int count, followed by count 12-byte records.
     * Each record holds little-endian left, top, width and height shorts at 0, 2, 4 and 6, then
     * type at 8, dim1 at 9, an unused byte at 10 and dim0 at 11. Right and bottom are derived as
     * left+width and top+height, so left 10 with width 30 gives right 40.
     */
    private void parseFrames(byte[] buffer) {
        int startOffset = getStartOffset();
        int count = BitmapUtil.readIntLE(buffer, startOffset);
        int offset = startOffset + 4;
        if (count > 0) {
            checkRange(buffer, offset, (long) count * 12);
            List<Frame> frames = new ArrayList<>(count);
            RectF bounds = new RectF();
            int maxIndex = -1;
            for (int i = 0; i < count; i++, offset += 12) {
                final int depth = BitmapUtil.readUnsignedByte(buffer, offset + 8);
                if (RECORD_TYPES.contains(depth)) {
                    BasicTile tile = new BasicTile();

                    int left = BitmapUtil.readShortLE(buffer, offset + 0);
                    int top = BitmapUtil.readShortLE(buffer, offset + 2);
                    int right = left + BitmapUtil.readShortLE(buffer, offset + 4);
                    int bottom = top + BitmapUtil.readShortLE(buffer, offset + 6);

                    bounds.set(left, top, right, bottom);

                    tile.setBounds(bounds);
                    tile.setDepth(depth);

                    tile.setDim0(BitmapUtil.readUnsignedByte(buffer, offset + 11));

                    int dim1value = BitmapUtil.readUnsignedByte(buffer, offset + 9);
                    tile.setDim1(dim1value);

                    tile.ignoreInt(BitmapUtil.readUnsignedByte(buffer, offset + 10));

                    // Only type 7 frames count toward maxIndex, because only they are matched to
                    // chunks by dim1.
                    if (7 == depth) {
                        if (maxIndex < dim1value) {
                            maxIndex = dim1value;
                        }
                    }
                    frames.add(tile);
                }
            }
            // The fields change only when count is positive; otherwise frames stays null and
            // maxFrameIndex stays -1, which skips frame bytes in renderRegion.
            this.frames = frames;
            this.maxFrameIndex = maxIndex;
        }
    }

    /**
     * Handle pairs start 15 bytes past the base passed in: 8 bytes of record-table header plus 7
     * bytes of record fields. Each handle is one 4-byte pair of x and y shorts, and mode is the
     * handle count.
     */
    private void readLayerItems(byte[] buffer, BasicLayers layers, int offset) {
        if (layers.getMode() > 0) {
            List<Layers.Handle> handles = new ArrayList<>(layers.getMode());
            for (int i = 0; i < layers.getMode(); i++) {
                Layers.Handle handle = layers.new BasicHandle();
                handle.setX((short) BitmapUtil.readShortLE(buffer, offset + 15 + (i*4)));
                handle.setY((short) BitmapUtil.readShortLE(buffer, offset + 17 + (i*4)));
                handles.add(handle);
            }
            layers.setItems(handles);
        }
    }

    /**
     * The record table at metaOffset has two header shorts and a record-count short at +4, with
     * records starting at +8. Each record is an ignored short, an int layer index, a handle-count
     * byte and that many 4-byte handles, so it takes 7 + 4*mode bytes; with mode 2, the next
     * record starts 15 bytes later.
     */
    private void readRecords(byte[] buffer) {
        int offset = getMetaOffset();
        setHeaderFlag((short) BitmapUtil.readShortLE(buffer, offset + 0));
        setHeaderFlag2((short) BitmapUtil.readShortLE(buffer, getMetaOffset() + 2));
        setRecordCount((short) BitmapUtil.readShortLE(buffer, getMetaOffset() + 4));
        // From here on, offset is relative to the first record rather than an absolute position.
        offset = 0;
        if (getRecordCount() > 0) {
            for (int i = 0; i < getRecordCount(); i++) {
                BasicLayers layers = new BasicLayers();
                layers.ignoreShort((short) BitmapUtil.readShortLE(buffer, getMetaOffset() + 8 + offset));
                layers.setVersion(BitmapUtil.readIntLE(buffer, getMetaOffset() + 10 + offset));
                layers.setMode((byte) BitmapUtil.readUnsignedByte(buffer, getMetaOffset() + 14 + offset));
                readLayerItems(buffer, layers, getMetaOffset() + offset);
                // The version field is used as an index into the layer list built by readFlags, so
                // that list must exist and contain the index; otherwise the thrown exception is
                // wrapped by renderRegion.
                getLayers().get(layers.getVersion()).setLayers(layers);
                offset += layers.getMode() * 4 + 7;
            }
        }
    }

    /**
     * Each pointer in the block at dataOffset is relative to dataOffset+4. For example, with
     * dataOffset 100 and the int at 112 equal to 20, headerOffset becomes 124. The int at
     * dataOffset itself goes to setReserved.
     */
    private void readOffsets(byte[] buffer) {
        int offset = getDataOffset();
        setReserved(BitmapUtil.readIntLE(buffer, offset));
        setHeaderOffset(4 + offset + BitmapUtil.readIntLE(buffer, offset + 12));
        setMetaOffset(4 + offset + BitmapUtil.readIntLE(buffer, offset + 40));
        setSectionOffset(4 + offset + BitmapUtil.readIntLE(buffer, offset + 44));
        setStartOffset(4 + offset + BitmapUtil.readIntLE(buffer, offset + 16));
        setIndexOffset(4 + offset + BitmapUtil.readIntLE(buffer, offset + 4));
    }

    /**
     * The layer table at headerOffset holds an int count, then 11-byte entries from
     * headerOffset+4: four shorts (maxX, maxY, minX, minY) followed by three bytes. Entry i starts
     * at headerOffset+4+11*i, so the minX of entry 2 sits at headerOffset+30.
     */
    private void readFlags(byte[] buffer) {
        setLayerCount(BitmapUtil.readIntLE(buffer, getHeaderOffset()));
        if (getLayerCount() > 0) {
            checkRange(buffer, getHeaderOffset(), (long) getLayerCount() * 11);
            List<Element> layers = new ArrayList<>(getLayerCount());
            for (int i = 0; i < getLayerCount(); i++) {
                FacePartGeometry layer = new FacePartGeometry();
                int offset = getHeaderOffset() + 4;
                int index = i * 11;
                layer.setMaxX((short) BitmapUtil.readShortLE(buffer, offset + index));
                layer.setMaxY((short) BitmapUtil.readShortLE(buffer, getHeaderOffset() + 6 + index));
                layer.setMinX((short) BitmapUtil.readShortLE(buffer, getHeaderOffset() + 8 + index));
                layer.setMinY((short) (BitmapUtil.readShortLE(buffer, getHeaderOffset() + 10 + index) & 0xFFFF));
                layer.setReservedB((byte) BitmapUtil.readUnsignedByte(buffer, getHeaderOffset() + 12 + index));
                layer.setReservedC((byte) BitmapUtil.readUnsignedByte(buffer, getHeaderOffset() + 13 + index));
                layer.setReservedA((byte) BitmapUtil.readUnsignedByte(buffer, getHeaderOffset() + 14 + index));
                layers.add(layer);
            }
            // The list is replaced only when the count is positive; otherwise it keeps its
            // previous value, which is null on a fresh object.
            this.setLayers(layers);
        }
    }

    /**
     * The section at sectionOffset holds an int flag count, a short bitmap length at +4 and the
     * bitmap bytes at +6. After the bitmap comes a packed run of 3-byte entries (a short order,
     * then a byte) for the layers whose bit is set.
     */
    private void readSection(byte[] buffer) {
        this.setFlagCount(BitmapUtil.readIntLE(buffer, getSectionOffset()));
        this.setSectionSize((short) BitmapUtil.readShortLE(buffer, this.getSectionOffset() + 4));
        // sectionSize is a signed short. A negative value or one running past the buffer makes the
        // allocation or copy throw, which renderRegion wraps.
        byte[] data = new byte[this.getSectionSize()];
        System.arraycopy(buffer, this.getSectionOffset() + 6, data, 0, this.getSectionSize());
        this.setSectionData(data);
        // each layer flagged in the section bitmap has a 3-byte entry after the bitmap
        if (this.getFlagCount() > 0) {
            byte[] section = this.getSectionData();
            // i walks every layer while j counts only set bits, so entries are packed. If bits 0
            // and 3 are set, layer 0 reads entry 0 and layer 3 reads entry 1, three bytes later.
            // This needs the layer list from readFlags.
            for (int i = 0, j = 0; i < this.getLayers().size(); i++) {
                if (BitmapUtil.readBit(section, 0, i)) {
                    Element layer = this.getLayers().get(i);
                    int offset = getSectionOffset();
                    layer.setOrder((short) BitmapUtil.readShortLE(buffer, offset + 6 + getSectionSize() + (3 * j)));
                    layer.setKind((byte) BitmapUtil.readUnsignedByte(buffer, offset + 6 + getSectionSize() + 2 + (3 * (j))));
                    layer.setFlags((byte) BitmapUtil.readUnsignedByte(buffer, offset + 6 + getSectionSize() + 2 + (3 * (j))));
                    j++;
                }
            }
        }
    }


    /**
     * Fixed header at the start of the buffer. Most fields here are position and length pairs
     * consumed by readBlocks; pageIndex, the int at 0, is a buffer position used by readTable.
     */
    private void readHeader(byte[] buffer) {
        this.setPageIndex(BitmapUtil.readIntLE(buffer, 0));
        this.setMode((byte) BitmapUtil.readUnsignedByte(buffer, 4));
        this.setMode((byte) BitmapUtil.readUnsignedByte(buffer, 5));
        int skipped = BitmapUtil.readUnsignedByte(buffer, 6);
        this.skipByteOne((byte) skipped);
        skipped = BitmapUtil.readUnsignedByte(buffer, 7);
        this.skipByteTwo((byte) skipped);
        this.setOffset(BitmapUtil.readIntLE(buffer, 8));
        this.setLength(BitmapUtil.readIntLE(buffer, 12));
        skipped = BitmapUtil.readUnsignedByte(buffer, 24) & 0xff;
        this.skipShortThree((short) skipped);
        skipped = BitmapUtil.readUnsignedByte(buffer, 25) & 0xff;
        this.skipShortTwo((short) skipped);
        skipped = BitmapUtil.readUnsignedByte(buffer, 26) & 0xff;
        this.skipShortOne((short) skipped);
        this.skipShortFive((short) BitmapUtil.readShortLE(buffer, 32));
        this.skipShortFour((short) BitmapUtil.readShortLE(buffer, 34));

        this.setWidthScale((short) BitmapUtil.readShortLE(buffer, 44));
        this.setHeightScale((short) BitmapUtil.readShortLE(buffer, 46));

        this.setOriginX((short) BitmapUtil.readShortLE(buffer, 48));
        this.setOriginY((short) BitmapUtil.readShortLE(buffer, 50));

        this.setStride((short) BitmapUtil.readShortLE(buffer, 52));
        this.setCount2(BitmapUtil.readShortLE(buffer, 54) & 0xFFFF);

        this.setBitDepth(BitmapUtil.readUnsignedShortLE(buffer, 56));
        this.setFlags((short) BitmapUtil.readShortLE(buffer, 58));

    }

    @SneakyThrows
    private void readBlocks(byte[] buffer, ParseSettings settings) {
        if (this.getWidthScale() > 0 && this.getHeightScale() > 0) {
            this.setWidth(BitmapUtil.readIntLE(buffer, this.getWidthScale()));
            this.setHeight(BitmapUtil.readIntLE(buffer, this.getWidthScale() + 4));
            // Validates the decoded dimensions against the length field from the header; a failure
            // propagates to renderRegion.
            BinaryValidator.checkSize(getWidth(), getHeight(), this.getLength());
        }
        if (this.getOriginX() > 0 && this.getOriginY() > 0) {
            byte[] data = new byte[this.getOriginY()];
            System.arraycopy(buffer, this.getOriginX(), data, 0, this.getOriginY());
            this.setRawData(data);
            // Checks the copied raw bytes against the terminal IDs supplied in settings; a failure
            // propagates to renderRegion.
            BinaryValidator.checkTerminalId(this.getRawData(), this.getOriginY(), settings.getTerminalIds());
        }
        if (this.getStride() > 0 && this.getCount() > 0) {
            try {
                this.setText(new String(buffer, this.getStride(), this.getCount(), "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                throw new CodedException(ErrorCode.PARSE_ENCODING_PAGEDATA);
            }
        }
        if (this.getBitDepth() > 0 && this.getFlags() > 0) {
            byte[] data = new byte[this.getFlags()];
            System.arraycopy(buffer, this.getBitDepth(), data, 0, this.getFlags());
            this.setPayload(data);
        }
    }

    /**
     * The offsets table at indexOffset holds ascending ints: entry 0 is the first chunk's start,
     * and entries 1 to maxFrameIndex are successive ends, all relative to dataOffset+4. For
     * example, entries 0, 50 and 120 with maxFrameIndex 2 give chunks of 50 and 70 bytes at
     * dataOffset+4 and dataOffset+54.
     */
    private void readFrameBytes(byte[] buffer) {
        int offset = this.getDataOffset();
        int originOffset = this.getIndexOffset();
        final int count = this.maxFrameIndex;
        List<byte[]> result = new ArrayList<>();

        if (count > 0) {
            int before = BitmapUtil.readIntLE(buffer, originOffset);
            int lengthOffset = 0;
            for (int i = 0; i < count; i++) {
                lengthOffset = originOffset + (4 * (i + 1));
                int next = BitmapUtil.readIntLE(buffer, lengthOffset);
                // A zero or non-increasing end stops reading, so fewer chunks than maxFrameIndex
                // can come back.
                if (next == 0 || next <= before) {
                    break;
                }

                int size = next - before;
                checkRange(buffer, (long) offset + before + 4, size);
                byte[] data = new byte[size];
                System.arraycopy(buffer, offset + before + 4, data, 0, size);
                result.add(data);

                before = next;
            }
        }
        // When maxFrameIndex is 0 the stored list is empty.
        this.frameData = result;
    }

    /**
     * pageIndex from the header is the position of two ints: dataOffset at +4 and tableOffset at
     * +8. A zero in either disables the matching stage in renderRegion.
     */
    private void readTable(byte[] buffer) {
        int index = this.getPageIndex();
        this.setDataOffset(BitmapUtil.readIntLE(buffer, index + 4 + 0));
        this.setTableOffset(BitmapUtil.readIntLE(buffer, index + 4 + 4));
    }

    /**
     * The fragment table at tableOffset holds an int count, then count absolute block positions.
     * Each block header has typeCode, sizeX, sizeY and sizeZ shorts at 8 to 14 and a pixelCount
     * int at 18, with the tile index table following at +22. count is passed through to readTiles
     * to select a key table.
     */
    private void readFragments(byte[] buffer, ParseSettings settings, int count) {
        this.setFragmentCount(BitmapUtil.readIntLE(buffer, this.getTableOffset()));
        if (this.getFragmentCount() > 0) {
            checkRange(buffer, this.getTableOffset() + 4L, (long) this.getFragmentCount() * 4);
            ArrayList<Block> frags = new ArrayList<Block>(this.getFragmentCount());
            int[] index = new int[this.getFragmentCount()];
            for (int i = 0; i < this.getFragmentCount(); i++)
            {
                index[i] = BitmapUtil.readIntLE(buffer, this.getTableOffset() + (1 + i) * 4) & 0xFFFFFFFF;
            }
            this.setFragmentIndex(index);
            for (int i = 0; i < this.getFragmentCount(); i++) {
                Block block = new Block();
                block.ignoreInt(BitmapUtil.readIntLE(buffer, index[i] + 0));
                block.ignoreShortTwo((short) BitmapUtil.readShortLE(buffer, index[i] + 4));
                block.ignoreShortThree((short) BitmapUtil.readShortLE(buffer, index[i] + 6));
                block.setTypeCode((short) BitmapUtil.readShortLE(buffer, index[i] + 8));
                block.setSizeX((short) BitmapUtil.readShortLE(buffer, index[i] + 10));
                block.setSizeY((short) BitmapUtil.readShortLE(buffer, index[i] + 12));
                block.setSizeZ((short) BitmapUtil.readShortLE(buffer, index[i] + 14));
                block.ignoreShortOne((short) BitmapUtil.readShortLE(buffer, index[i] + 16));
                block.ignoreShortOne((short) BitmapUtil.readShortLE(buffer, index[i] + 16));
                block.setPixelCount(BitmapUtil.readIntLE(buffer, index[i] + 18));
                readTiles(buffer, block, index[i], settings, count);
                readTileData(buffer, block);
                frags.add(block);
            }
            this.setFragments(frags);
        }
    }

    /**
     * The tile grid is ceil(typeCode/sizeY) by ceil(sizeX/sizeZ), computed with the
     * add-divisor-minus-one idiom. For example, typeCode 1000 with sizeY 256 gives 4, and sizeX
     * 600 with sizeZ 256 gives 3, for 12 tiles. A zero sizeY or sizeZ throws ArithmeticException,
     * which renderRegion wraps.
     */
    private void readTiles(byte[] buffer, Block block, int offset, ParseSettings settings, int count) {
        int widthStart = ((block.getTypeCode() + (block.getSizeY() - 1)) / block.getSizeY());
        int heightStart = ((block.getSizeX() + (block.getSizeZ() - 1)) / block.getSizeZ());
        int tileCount = heightStart * widthStart;
        if (tileCount > 0) {
            checkRange(buffer, offset + 22L, (long) tileCount * 4);
            int[] index = new int[tileCount];
            for (int i = 0; i < tileCount; i++) {
                index[i] = BitmapUtil.readIntLE(buffer, offset + 22 + (i * 4)) & 0xFFFFFFFF;
            }
            block.setIndexTable(index);

            byte[][] tiles = new byte[tileCount][];
            int startIndexLength;
            for (int i = 0; i < tileCount; i++) {
                // Each tile ends where the next one starts, so tile lengths come from differences
                // between consecutive index entries.
                if (i != tileCount - 1) {
                    startIndexLength = index[i + 1];
                } else {
                    // The last tile's end is the int just after the table: offset+18+(i+2)*4
                    // equals offset+22+4*tileCount when i is tileCount-1, so the table effectively
                    // has tileCount+1 entries.
                    startIndexLength = BitmapUtil.readIntLE(buffer, offset + 18 + (i + 2) * 4);
                }
                int length = startIndexLength - index[i];
                checkRange(buffer, index[i], length);
                byte[] tiledata = new byte[length];
                System.arraycopy(buffer, index[i], tiledata, 0, length);
                // The branch is chosen by inspecting the whole buffer, not the tile, so every tile
                // in the page takes the same path. Tiles are either decrypted with the settings
                // key, transformed in place with the key table selected by count, or copied
                // unchanged.
                if (CryptoUtil.isEncrypted(buffer)) {
                    tiles[i] = CryptoUtil.decrypt(tiledata, settings.getDecryptKey(), 0, length);
                } else if (CryptoUtil.hasKeyTable(buffer)) {
                    CryptoUtil.applyKey(tiledata, 0, length, settings.getKeyTables()[count]);
                    tiles[i] = tiledata;
                } else {
                    tiles[i] = tiledata;
                }
            }
            block.setTiles(tiles);
        }
    }

    /**
     * Keeps the bytes from pixelCount up to the first tile's start. Nothing is stored when the
     * first tile starts at or before pixelCount. This relies on readTiles having set the index
     * table.
     */
    private void readTileData(byte[] buffer, Block block) {
        int datalen = block.getIndexTable()[0] - block.getPixelCount();

        if (datalen > 0) {
            checkRange(buffer, block.getPixelCount(), datalen);
            byte[] result = new byte[datalen];
            System.arraycopy(buffer, block.getPixelCount(), result, 0, datalen);
            block.ignoreBytes(result);
        }
    }

    public List<Element> getLayers() {
        return layers;
    }

    public byte[] getSectionData() {
        return sectionData;
    }

    public short getSectionSize() {
        return sectionSize;
    }

    /**
     * Runs the parsers in a fixed order: header, blobs and table pointers first; then frames when
     * dataOffset is positive, layer sections when all is true, and fragments when tableOffset is
     * positive. count is stored as the tile count returned by getIndex, and offset selects the key
     * table for the tiles.
     */
    @Override
    @SneakyThrows
    public void renderRegion(byte[] buffer, int count, boolean all, ParseSettings settings, int offset) {
        try {
            readHeader(buffer);
            readBlocks(buffer, settings);
            readTable(buffer);
            if (this.getDataOffset() > 0) {
                readOffsets(buffer);
                parseFrames(buffer);
                if (this.maxFrameIndex >= 0 && null != this.frames) {
                    readFrameBytes(buffer);
                    for (Frame frame : this.frames) {
                        // dim1 is a 1-based chunk number, and 0 means no chunk. A dim1 beyond the
                        // chunks actually read makes get throw, which the catch below turns into a
                        // CauseException.
                        if (frame.getDepth() == 7 && frame.getDim1() - 1 >= 0) {
                            frame.setData(this.frameData.get(frame.getDim1() - 1));
                        }
                    }
                }
            }

            // readSection and readRecords index into the layer list built by readFlags, so this
            // order must be kept.
            if (all) {
                if (this.getHeaderOffset() > 0) {
                    readFlags(buffer);
                }
                if (this.getSectionOffset() > 0) {
                    readSection(buffer);
                }
                if (this.getMetaOffset() > 0) {
                    readRecords(buffer);
                }
            }
            if (this.getTableOffset() > 0) {
                readFragments(buffer, settings, offset);
            }
            setTileCount(count);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CauseException(ErrorCode.PARSE_PAGEDATA);
        }
    }

    public int getFlagCount() {
        return flagCount;
    }

    public int getSectionOffset() {
        return sectionOffset;
    }

    public int getHeaderOffset() {
        return headerOffset;
    }

    public int getIndexOffset() {
        return indexOffset;
    }

    public int getTileCount() {
        return tileCount;
    }

    public int getFragmentCount() {
        return fragmentCount;
    }

    public int getTableOffset() {
        return tableOffset;
    }

    /**
     * Returns the bytes readBlocks copied from the originX position, or null if that blob was
     * absent.
     */
    @Override
    public byte[] getRawData() {
        return pixelData;
    }

    public void setStartOffset(int offset) {
        this.startOffset = offset;
    }

    public void setRecordCount(int count) {
        this.recordCount = count;
    }

    public void setMetaOffset(int offset) {
        this.metaOffset = offset;
    }

    @Override
    public List<Block> getBlocks() {
        return this.fragments;
    }

    public void setHeaderFlag2(short flag) {
    }

    public void setHeaderFlag(short flag) {
    }

    @Override
    public void setRawData(byte[] data) {
        this.pixelData = data;
    }

    @Override
    public void setText(String str) {

    }

    public void setTileCount(int count) {
        this.tileCount = count;
    }

    public void setFragmentCount(int count) {
        this.fragmentCount = count;
    }

    public void setFragments(List<Block> frags) {
        this.fragments = frags;
    }

    public void setFragmentIndex(int[] index) {
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setTableOffset(int offset) {
        this.tableOffset = offset;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getMetaOffset() {
        return metaOffset;
    }

    public void setFlagCount(int count) {
        this.flagCount = count;
    }

    public void setHeaderOffset(int ofs) {
        this.headerOffset = ofs;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public int getLayerCount() {
        return layerCount;
    }

    /**
     * Returns the count last passed to renderRegion, not a buffer position.
     */
    @Override
    public int getIndex() {
        return this.getTileCount();
    }

    @Override
    public List<Frame> getFrames() {
        return this.frames;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    public void setDataOffset(int value) {
        this.dataOffset = value;
    }

    public void setHeight(int value) {
        this.height = value;
    }

    public void setReserved(int value) {
    }

    public void setIndexOffset(int offset) {
        this.indexOffset = offset;
    }

    public void setLayerCount(int count) {
        this.layerCount = count;
    }

    public void setSectionOffset(int ofs) {
        this.sectionOffset = ofs;
    }

    public void setLayers(List<Element> layers) {
        this.layers = layers;
    }

    public void setSectionData(byte[] data) {
        this.sectionData = data;
    }

    public void setSectionSize(short size) {
        this.sectionSize = size;
    }
}

/*
 * Decodes a face record from one byte array and then answers index and layout queries from the
 * decoded result. decodeInto runs a fixed order. parseHeader reads fixed-position fields, and
 * parseExtendedData copies the regions those fields point to. parseFlagSection then reads section
 * offsets chosen by the option flags, each section with a positive offset is parsed, and the two
 * index lists are built last from the attribute and part bitmaps. The query methods such as
 * mapIndex, indexOf, lookupIndex, valueAt, getPageCount and getMaxValue read only visibleIndices
 * and allIndices, so they need a finished decodeInto; until then both lists are null.
 */
package jp.co.telteno.android.bsreader.face.model;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.graphics.BitmapUtil;
import jp.co.telteno.android.bsreader.core.util.BinaryValidator;
import jp.co.telteno.android.bsreader.exception.CauseException;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.MessageException;
import jp.co.telteno.android.bsreader.core.error.code.ErrorCode;
import jp.co.telteno.android.bsreader.face.data.BaseRecord;
import jp.co.telteno.android.bsreader.face.data.Caption;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Layer;
import jp.co.telteno.android.bsreader.face.data.PayloadBlock;
import jp.co.telteno.android.bsreader.face.data.PayloadChunk;
import jp.co.telteno.android.bsreader.face.data.RawBlock;
import jp.co.telteno.android.bsreader.core.constant.Alignment;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.core.constant.ParseSettings;
import lombok.SneakyThrows;

/**
 * フェイスデータを保持する
 */
public class FaceData extends BaseRecord implements Document {
	/**
	 * Written by the overridden setMode and read by getMode and getMaxValue; parseHeader's setMode
	 * call leaves the byte at offset 4 here.
	 */
	private int pageIndex;

	/**
	 * Stored by setMaxValue and returned unchanged by getRevision; decoding never touches it.
	 */
	private int baseIndex;

	/**
	 * フラグのバイナリデータ
	 */
	private RawBlock flagSection;

	/**
	 * 番号の対応付け(属性セクションのビットが立つ箇所は-1)
	 */
	private List<Integer> visibleIndices;

	/**
	 * 属性セクションのバイナリデータ
	 */
	private PayloadChunk attributeSection;

	/**
	 * パーツセクションを反映した番号の対応付け
	 */
	private List<Integer> allIndices;

	/**
	 * パーツセクションのバイナリデータ
	 */
	private PayloadBlock partSection;

	/**
	 * キャプション一覧
	 */
	private Layer faceList;

	/**
	 * キャプション一覧の開始位置
	 */
	private int faceListOffset;

	/**
	 * 属性セクションの開始位置
	 */
	private int attributeOffset;

	/**
	 * パーツセクションの開始位置
	 */
	private int partOffset;

	/**
	 * フラグセクションの開始位置
	 */
	private int extraDataOffset;

	/**
	 * 用途不明の2BYTEの数値
	 */
	private short pixelWidth;

	/**
	 * ヘッダーの1BYTEの数値
	 */
	private byte sideFlag;

	/**
	 * 拡張バイト列の開始位置
	 */
	private int extraOffset;

	/**
	 * 拡張バイト列の長さ
	 */
	private short extraLength;

	/**
	 * First int of the block at widthScale; checkSize compares it with maxValue and the record
	 * length.
	 */
	private int minValue;

	/**
	 * Second int of the block at widthScale, four bytes after minValue.
	 */
	private int maxValue;

	/**
	 * 用途不明の2BYTEの数値
	 */
	private short scaleX;

	/**
	 * 2BYTEの数値
	 */
	private short scaleY;

	/**
	 * オプションのフラグ。bit1は属性セクション、bit2はパーツセクション、bit5はフラグセクションの有無
	 */
	private int optionFlags;

	/**
	 * 属性セクションのバイナリデータを解析
	 *
	 * @param rawData データ全体のバイナリコード
	 */
	private void parseAttributeSection(byte[] rawData) {
		// Section layout: a little-endian short kind at the offset, a short byte size at +2, then
		// size payload bytes from +4; buildVisibleIndices uses kind as the entry count and the
		// payload as a bitmap.
		PayloadChunk newAttributeSection = new PayloadChunk();
		newAttributeSection.setKind((short) BitmapUtil.readShortLE(rawData, getAttributeOffset()));
		newAttributeSection.setSize((short) BitmapUtil.readShortLE(rawData, getAttributeOffset() + 2));

		// The size is a signed short, so 0 or any value of 0x8000 and above leaves the section
		// unset and the earlier value in place.
		if (newAttributeSection.getSize() > 0) {
			byte[] area = new byte[newAttributeSection.getSize()];
			System.arraycopy(rawData, getAttributeOffset() + 4, area, 0, area.length);
			newAttributeSection.setPayload(area);
			setAttributeSection(newAttributeSection);
		}
	}

	/**
	 * パーツセクションを解析し、続くバイナリを取得して保持
	 *
	 * @param rawData データ全体のバイナリコード
	 */
	private void parsePartSection(byte[] rawData) {
		// Same kind/size/payload layout as the attribute section, read at partOffset.
		PayloadBlock newPartSection = new PayloadBlock();
		newPartSection.setKind((short) BitmapUtil.readShortLE(rawData, getPartOffset()));
		newPartSection.setSize((short) BitmapUtil.readShortLE(rawData, getPartOffset() + 2));

		if (newPartSection.getSize() > 0) {
			byte[] area = new byte[newPartSection.getSize()];
			System.arraycopy(rawData, getPartOffset() + 4, area, 0, area.length);
			newPartSection.setPayload(area);
			setPartSection(newPartSection);
		}
	}

	/**
	 * ヘッダーを解析
	 *
	 * @param data バイナリデータ
	 * @param settings 実行中の処理の設定
	 */
	private void parseHeader(byte[] data, ParseSettings settings) {
		// Header fields are little-endian at fixed byte positions; no length check happens first,
		// so a short array fails inside the reader and decodeInto wraps the failure.
		setPageIndex(BitmapUtil.readIntLE(data, 0));
		// setMode is overridden below and stores this byte in the pageIndex field.
		setMode((byte) BitmapUtil.readUnsignedByte(data, 4));
		setFlagB((byte) BitmapUtil.readUnsignedByte(data, 5));
		skipByteOne((byte) BitmapUtil.readUnsignedByte(data, 6));
		skipByteTwo((byte) BitmapUtil.readUnsignedByte(data, 7));
		// The encryption ID check runs on the whole array before any offset from the header is
		// trusted.
		BinaryValidator.checkEncryptId(data, settings.getEncryptIds());
		setOffset(BitmapUtil.readIntLE(data, 8));
		// Bits of this header int also decide getPalette (0x4) and getStroke (0x1).
		BinaryValidator.checkViewerMode(getOffset());
		setLength(BitmapUtil.readIntLE(data, 12));
		// Single bytes widened to short and masked, so 0xFF becomes 255 rather than -1.
		skipShortThree((short) (BitmapUtil.readUnsignedByte(data, 24) & 0xff));
		skipShortTwo((short) (BitmapUtil.readUnsignedByte(data, 25) & 0xff));
		skipShortOne((short) (BitmapUtil.readUnsignedByte(data, 26) & 0xff));
		skipShortFive((short) BitmapUtil.readShortLE(data, 32));
		setSideFlag((byte) BitmapUtil.readUnsignedByte(data, 29));
		BinaryValidator.checkGppId(getSideFlag(), settings.getGppIds());
		skipShortFour((short) BitmapUtil.readShortLE(data, 34));
		// Checked at once with checkRscrlMode, so an unaccepted value stops decoding before the
		// extended regions are read.
		setPixelWidth((short) BitmapUtil.readShortLE(data, 36));
		BinaryValidator.checkRscrlMode(getPixelWidth());
		// From here on the header holds offset/length pairs: widthScale/heightScale,
		// originX/originY, stride/count, bitDepth/flags and extraOffset/extraLength, each used by
		// parseExtendedData.
		setWidthScale((short) BitmapUtil.readShortLE(data, 44));
		setHeightScale((short) BitmapUtil.readShortLE(data, 46));
		setOriginX((short) BitmapUtil.readShortLE(data, 48));
		setOriginY((short) BitmapUtil.readShortLE(data, 50));
		setStride((short) BitmapUtil.readShortLE(data, 52));
		// Masked to 16 unsigned bits, so 0xFFFF is kept as 65535.
		setCount2(BitmapUtil.readShortLE(data, 54) & 0xffff);
		setBitDepth(BitmapUtil.readUnsignedShortLE(data, 56));
		setFlags((short) BitmapUtil.readShortLE(data, 58));
		setExtraOffset(BitmapUtil.readUnsignedShortLE(data, 60));
		setExtraLength((short) BitmapUtil.readShortLE(data, 62));
	}

	/**
	 * ヘッダーが指す各領域を読み込み
	 *
	 * @param data バイナリデータ
	 * @param settings 実行中の処理の設定
	 */
	private void parseExtendedData(byte[] data, ParseSettings settings) throws CodedException {
		// widthScale is a block offset and heightScale its length; later fields are read only when
		// the length reaches past them, for example length 8 gives just minValue and maxValue.
		if (getWidthScale() > 0 && getHeightScale() > 0) {
			setMinValue(BitmapUtil.readIntLE(data, getWidthScale()));
			setMaxValue2(BitmapUtil.readIntLE(data, getWidthScale() + 4));

			if (getHeightScale() > 8) {
				setReservedShortA((short) BitmapUtil.readShortLE(data, getWidthScale() + 8));
				setReservedShortB((short) BitmapUtil.readShortLE(data, getWidthScale() + 10));

				setScaleX((short) BitmapUtil.readShortLE(data, getWidthScale() + 12));
				setScaleY((short) BitmapUtil.readShortLE(data, getWidthScale() + 14));

				// optionFlags stays 0 unless this block is longer than 16 bytes, so
				// parseFlagSection then finds no attribute, part or flag section.
				if (getHeightScale() > 16) {
					setOptionFlags(BitmapUtil.readIntLE(data, getWidthScale() + 16));
				}
			}

			// Runs whenever the block exists, even if it is only long enough for the two ints.
			BinaryValidator.checkSize(getMinValue(), getMaxValue2(), getLength());
		}

		// originX is the start and originY the byte length of a raw area, which is then checked
		// against the allowed terminal IDs.
		if (getOriginX() > 0 && getOriginY() > 0) {
			byte[] area = new byte[getOriginY()];
			System.arraycopy(data, getOriginX(), area, 0, area.length);
			setRawData(area);
			BinaryValidator.checkTerminalId(getRawData(), getOriginY(), settings.getTerminalIds());
		}

		// stride is the start and getCount() the byte length of UTF-8 text later returned by
		// getAuthor.
		if (getStride() > 0 && getCount() > 0) {
			try {
				setText(new String(data, getStride(), getCount(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new CauseException(ErrorCode.PARSE_ENCODING_FACEDATA);
			}
		}

		// bitDepth is the start and getFlags() the length of the payload; getPath hex-encodes the
		// same bytes.
		if (getBitDepth() > 0 && getFlags() > 0) {
			byte[] area = new byte[getFlags()];
			System.arraycopy(data, getBitDepth(), area, 0, area.length);
			setPayload(area);
		}

		// The length is a signed short, so lengths of 0x8000 and above skip this copy.
		if (getExtraOffset() > 0 && getExtraLength() > 0) {
			byte[] area = new byte[getExtraLength()];
			System.arraycopy(data, getExtraOffset(), area, 0, area.length);
			setExtraBytes(area);
		}
	}

	/**
	 * キャプション一覧(faceList)のバイナリデータを解析
	 *
	 * @param rawData データ全体のバイナリコード
	 */
	private void parseFaceList(byte[] rawData) throws CodedException {
		// List layout at faceListOffset: a short count, then count int offsets starting at +4,
		// then a short after them; each offset is relative to faceListOffset.
		Layer newFaceList = new Layer();
		newFaceList.setIndex((short) BitmapUtil.readShortLE(rawData, getFaceListOffset()));
		ArrayList<Caption> captions = new ArrayList<>(newFaceList.getIndex()); // faceListの個数
		int[] offsets = new int[newFaceList.getIndex()];

		for (int index = 0; index < offsets.length; index++) {
			// Entry i sits at +4*(i+1); with count 3 the offsets are at +4, +8 and +12.
			offsets[index] = 0xFFFFFFFF & (BitmapUtil.readIntLE(rawData, getFaceListOffset() + (index + 1) * 4));
		}

		newFaceList.ignoreIntArray(offsets);
		// Read right after the offset table; with count 3 that is faceListOffset + 16.
		newFaceList.ignoreInt((short) BitmapUtil.readShortLE(rawData, getFaceListOffset() + 2 + 2 + newFaceList.getIndex() * 4));

		for (int index = 0; index < offsets.length; index++) {
			final Caption caption = new Caption();
			// Caption layout: short offsetX at +0, a short at +2, short offsetY at +4 used as the
			// UTF-8 byte length, and the text from +8.
			int baseOffset = getFaceListOffset() + offsets[index];
			caption.setOffsetX((short) BitmapUtil.readShortLE(rawData, baseOffset));
			caption.ignoreShort((short) BitmapUtil.readShortLE(rawData, baseOffset + 2));
			caption.setOffsetY((short) BitmapUtil.readShortLE(rawData, baseOffset + 4));

			try {
				caption.setText(new String(rawData, baseOffset + 8, caption.getOffsetY(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new CodedException(ErrorCode.PARSE_ENCODING_FACEDATA);
			}

			captions.add(caption);
		}

		newFaceList.setCaptions(captions);
		setFaceList(newFaceList);
	}

	/**
	 * キャプション一覧、属性セクション、パーツセクション、フラグセクションの開始位置を解析
	 *
	 * @param data データ全体のバイナリコード
	 */
	private void parseFlagSection(byte[] data) {
		// The four offsets are read relative to getPageIndex(), not to the start of the array.
		setFaceListOffset(BitmapUtil.readIntLE(data, getPageIndex() + 16));

		// Needs optionFlags, which parseExtendedData sets, so this must run after it; a skipped
		// offset stays 0 and decodeInto then skips that section.
		if ((optionFlags & 1) != 0) {
			setAttributeOffset(BitmapUtil.readIntLE(data, getPageIndex() + 40));
		}

		if ((optionFlags & 2) != 0) {
			setPartOffset(BitmapUtil.readIntLE(data, getPageIndex() + 44));
		}

		// Bit value 16 selects the flag section offset at +56.
		if ((optionFlags & 16) != 0) {
			setExtraDataOffset(BitmapUtil.readIntLE(data, getPageIndex() + 56));
		}
	}

	/**
	 * フラグセクションのバイナリデータを解析
	 *
	 * @param data データ全体のバイナリコード
	 */
	private void parseOptionalFields(byte[] data) {
		RawBlock newFlagSection = new RawBlock();
		// The flag section is a short byte length followed by that many bitmap bytes; hasFlag and
		// isClosed read them.
		newFlagSection.setTag((short) BitmapUtil.readShortLE(data, getExtraDataOffset()));

		if (newFlagSection.getTag() > 0) {
			byte[] area = new byte[newFlagSection.getTag()];
			System.arraycopy(data, getExtraDataOffset() + 2, area, 0, area.length);
			newFlagSection.setData(area);
			setFlagSection(newFlagSection);
		}
	}

	private void setPartOffset(int partOffset) {
		this.partOffset = partOffset;
	}

	private void setExtraLength(short extraLength) {
		this.extraLength = extraLength;
	}

	private int getPartOffset() {
		return partOffset;
	}

	private short getExtraLength() {
		return extraLength;
	}

	private int getExtraOffset() {
		return extraOffset;
	}

	private int getFaceListOffset() {
		return faceListOffset;
	}

	private void setExtraOffset(int extraOffset) {
		this.extraOffset = extraOffset;
	}

	private void setFaceListOffset(int faceListOffset) {
		this.faceListOffset = faceListOffset;
	}

	private void setFaceList(Layer faceList) {
		this.faceList = faceList;
	}

	private void setPixelWidth(short pixelWidth) {
		this.pixelWidth = pixelWidth;
	}

	private void setScaleY(short scaleY) {
		this.scaleY = scaleY;
	}

	private void setScaleX(short scaleX) {
		this.scaleX = scaleX;
	}

	private void setReservedShortA(short value) {

	}

	private void setReservedShortB(short value) {

	}

	private void setExtraBytes(byte[] extraBytes) {

	}

	private void setPartSection(PayloadBlock partSection) {
		this.partSection = partSection;
	}

	private void setFlagSection(RawBlock flagSection) {
		this.flagSection = flagSection;
	}

	private void setAttributeSection(PayloadChunk attributeSection) {
		this.attributeSection = attributeSection;
	}

	private void setMaxValue2(int maxValue) {
		this.maxValue = maxValue;
	}

	private void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	private void setExtraDataOffset(int extraDataOffset) {
		this.extraDataOffset = extraDataOffset;
	}

	private int getExtraDataOffset() {
		return extraDataOffset;
	}

	/**
	 * 属性セクションとパーツセクションを対応付けし、番号の一覧を作成
	 *
	 * 属性セクションのビットが立つ箇所には-1を入れ、パーツセクションのビットが立つ番号は二重に登録する
	 */
	private void buildVisibleIndices() {
		// Position in this list is a display slot and the value is a record number, -1 for slots
		// set in the attribute bitmap; the list is rebuilt from scratch on each call.
		visibleIndices = new ArrayList<>();
		final PayloadChunk modelAttributeSection = getAttributeSection();
		final PayloadBlock modelPartSection = getPartSection();

		// With both sections, the attribute kind sets the slot count; a slot not marked in the
		// attribute bitmap takes the next number, twice when the part bitmap marks it. Attribute
		// bits 0,1,0 with part bit 0 give [0,0,-1,1].
		if (modelAttributeSection != null && modelPartSection != null) {
			int currentKindIndex = 0;

			for (int index = 0; index < modelAttributeSection.getKind(); index++) {
				if (BitmapUtil.readBit(modelAttributeSection.getPayload(), 0, index)) {
					visibleIndices.add(-1);
				} else {

					if (BitmapUtil.readBit(modelPartSection.getPayload(), 0, currentKindIndex)) {
						visibleIndices.add(currentKindIndex);
					}

					// The counter advances only on non-attribute slots, so -1 slots do not use up
					// a number.
					visibleIndices.add(currentKindIndex++);
				}
			}
		} else if (modelAttributeSection != null) {
			// Without a part section no number is doubled; attribute bits 0,1,0 give [0,-1,1].
			int currentKindIndex = 0;

			for (int index = 0; index < modelAttributeSection.getKind(); index++) {
				if (BitmapUtil.readBit(modelAttributeSection.getPayload(), 0, index)) {
					visibleIndices.add(-1);
				} else {
					visibleIndices.add(currentKindIndex++);
				}
			}
		} else if (modelPartSection != null) {
			int currentKindIndex = 0;

			// currentKindIndex always equals index here, so the loop runs min(part kind, length)
			// times and doubles each number whose part bit is set.
			for (int index = 0; currentKindIndex < modelPartSection.getKind() && index < getLength(); index++) {
				if (BitmapUtil.readBit(modelPartSection.getPayload(), 0, currentKindIndex++)) {
					visibleIndices.add(index);
				}

				visibleIndices.add(index);
			}
		} else {
			// Without either section the list is simply 0 to length-1.
			for (int index = 0; index < getLength(); index++) {
				visibleIndices.add(index);
			}
		}
	}

	/**
	 * 属性セクションを参考にせずに番号の一覧を作成
	 *
	 * パーツセクションのビットが立つ番号は二重に登録する
	 */
	private void buildAllIndices() {
		// Counts up to the record length and never reads the part section's kind; part bit 1 with
		// length 3 gives [0,1,1,2].
		allIndices = new ArrayList<>();
		final PayloadBlock partSection = getPartSection();
		if (partSection != null ) {

			for (int index = 0; index < getLength(); index++) {
				if (BitmapUtil.readBit(partSection.getPayload(), 0, index)) {
					allIndices.add(index);
				}

				allIndices.add(index);
			}
		} else {
			for (int index = 0; index < getLength(); index++) {
				allIndices.add(index);
			}
		}
	}

	private int getAttributeOffset() {
		return attributeOffset;
	}

	private void setAttributeOffset(int attributeOffset) {
		this.attributeOffset = attributeOffset;
	}

	/**
	 * Lombok's SneakyThrows lets the checked exceptions below escape without a throws clause.
	 */
	@Override
	@SneakyThrows
	public void decodeInto(byte[] data, ParseSettings settings) {
		try {
			parseHeader(data, settings);
			parseExtendedData(data, settings);
			// Its result decides which of the four sections below are parsed.
			parseFlagSection(data);

			if (getFaceListOffset() > 0) {
				parseFaceList(data);
			}

			if (getAttributeOffset() > 0) {
				parseAttributeSection(data);
			}

			if (getPartOffset() > 0) {
				parsePartSection(data);
			}

			if (getExtraDataOffset() > 0) {
				parseOptionalFields(data);
			}

			// Both lists must be built after the attribute and part sections, since they read
			// those fields.
			buildVisibleIndices();
			buildAllIndices();
		} catch (MessageException e) {
			// MessageException passes through unchanged; every other failure, including
			// out-of-range reads, becomes a CauseException with PARSE_FACEDATA.
			throw e;
		} catch (Exception e) {
			throw new CauseException(e, ErrorCode.PARSE_FACEDATA);
		}
	}

	public RawBlock getFlagSection() {
		return flagSection;
	}

	@Override
	public short getFormat() {
		return scaleX;
	}

	@Override
	public short getVersion() {
		return scaleY;
	}

	public PayloadChunk getAttributeSection() {
		return attributeSection;
	}

	@Override
	public List<Integer> getValues() {
		// Returns a copy, so callers cannot change the decoded mapping.
		return new ArrayList<>(visibleIndices);
	}

	public PayloadBlock getPartSection() {
		return partSection;
	}

	@Override
	public List<Integer> getIndexList() {
		// Collects every set bit across all size*8 bits of the part payload; an empty list when
		// there is no part section.
		List<Integer> indexes = new ArrayList<>();
		final PayloadBlock modelPartSection = getPartSection();

		if (modelPartSection != null) {
			for (int index = 0; index < modelPartSection.getSize()*8; index++) {
				if (BitmapUtil.readBit(modelPartSection.getPayload(), 0, index)) {
					indexes.add(index);
				}
			}
		}

		return indexes;
	}

	@Override
	public int mapIndex(int i) {
		// Position of the first occurrence of record number i in allIndices, or -1; a doubled
		// number maps to its first slot.
		return allIndices.indexOf(i);
	}

	@Override
	public int indexOf(int i) {
		// First slot of number i in visibleIndices, or -1; passing -1 finds the first attribute
		// slot.
		return visibleIndices.indexOf(i);
	}

	@Override
	public int lookupIndex(int i) {
		// Out-of-range positions give -1, the same value used for attribute slots.
		return i >= 0 && i < visibleIndices.size() ? visibleIndices.get(i) : -1;
	}

	@Override
	public int valueAt(int i) {
		// Out-of-range positions give -1.
		return i >= 0 && i < allIndices.size() ? allIndices.get(i) : -1;
	}

	@Override
	public List<Integer> getOffsets() {
		return new ArrayList<>(allIndices);
	}

	@Override
	public String getTitle() {
		return getMode2() + "." + getFlagB();
	}

	/**
	 * Sets the scalable face's GUID (the callers pass it): getPath returns it from then on, the
	 * bookmark key under which the font-size code keeps its bookmarks.
	 */
	@Override
	public void setTitle(String title) {
		guid = title;
	}

	/** The scalable face's GUID given by setTitle; null for a face without one. */
	private String guid;

	@Override
	public int getPageCount() {
		// The last record number is taken from getSize(), so setCount changes the result.
		final int pageNumberStart = getSize() - 1;
		final int pageNumberEnd = mapIndex(pageNumberStart);

		// Returns the last slot holding that number: allIndices [0,1,1,2,2] with size 3 gives
		// mapIndex(2)=3, then valueAt(4)=2, so the result is 4; for [0,1,2] the result is 2.
		return valueAt(pageNumberEnd + 1 ) == pageNumberStart ? pageNumberEnd + 1 : pageNumberEnd;
	}

	@Override
	public String getAuthor() {
		return getText();
	}

	@Override
	public Layer getLayer() {
		return faceList;
	}

	@Override
	public void setMaxValue(int serial) {
		this.baseIndex = serial;
	}

	@Override
	public int getMaxValue() {
		// Slot of the number stored by setMode, falling back to 0 when it is not in allIndices.
		final int offset = mapIndex(getMode());

		return offset >= 0 ? offset : 0;
	}

	@Override
	public void setMode(int value) {
		pageIndex = value;
	}

	@Override
	public int getMode() {
		return pageIndex;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue2() {
		return maxValue;
	}

	public byte getSideFlag() {
		return sideFlag;
	}

	private void setSideFlag(byte sideFlag) {
		this.sideFlag = sideFlag;
	}

	public short getPixelWidth() {
		return pixelWidth;
	}

	@Override
	public int getLength() {
		return super.getLength();
	}

	private void setOptionFlags(int flags) {
		this.optionFlags = flags;
	}

	/**
	 * -1 means no override, so getSize falls back to the record length.
	 */
	private int forcedIndex = -1;

	/**
	 * 設定値が0以上ならそれを、そうでなければ全体の長さを返す
	 */
	@Override
	public int getSize() {
		return forcedIndex >= 0 ? forcedIndex : super.getLength();
	}

	@Override
	public void setCount(int flag) {
		// Any negative value restores the record-length default of getSize.
		forcedIndex = flag;
	}

	@Override
	public boolean hasFlag(int serial) {
		// false when no flag section was decoded; serial is a bit index into its data.
		return getFlagSection() != null && BitmapUtil.readBit(getFlagSection().getData(), 0, serial);
	}

	@Override
	public Alignment getPalette() {
		// Bit 0x4 of the header offset field picks LEFT, otherwise RIGHT.
		if( (getOffset() & 0x00000004) != 0) {
			return Alignment.LEFT;
		} else {
			return Alignment.RIGHT;
		}		
	}

	@Override
	public boolean isClosed() {
		boolean result = false;

		if( getFlagSection() != null ) {
			// true as soon as any bit in the tag*8 bits is set; false when no flag section exists
			// or all bits are clear.
			for (int i = 0; i<getFlagSection().getTag()*8; i++) {
				if( BitmapUtil.readBit(getFlagSection().getData(), 0, i) ) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public Binding getStroke() {
		// Bit 0x1 of the same header field, so it can differ from getPalette.
		if ((getOffset() & 0x00000001) != 0) {
			return Binding.LEFT;
		} else {
			return Binding.RIGHT;
		}
	}

	@Override
	public int getRevision() {
		return baseIndex;
	}

	@Override
	@SneakyThrows
	public String getPath() {
		if (guid != null) {
			return guid;
		}
		// Without a GUID the key is the payload's first getFlags() bytes as lowercase hex, two
		// digits each: bytes 0x0A 0xFF give "0aff".
		StringBuilder rawData = new StringBuilder();
		try {
			final byte[] flagData = getPayload();
			final short length = getFlags();
			for (int i = 0; i < length; i++) {
				int byteValue = new Byte(flagData[i]).intValue();
				// Masking with 0xff turns negative bytes into 0 to 255 before conversion, and the
				// padding below keeps single digits two wide.
				final String arr = Integer.toHexString(byteValue & 0xff);
				if (arr.length() < 2) {
					rawData.append("0");
				}
				rawData.append(arr);
			}
		} catch ( Exception e) {
			// Any failure here, such as reading past the payload, is rethrown with
			// PARSE_ENCODING_FACEDATA.
			throw new CauseException(ErrorCode.PARSE_ENCODING_FACEDATA);
		}
		return rawData.toString();
	}
}

package jp.co.telteno.android.bsreader.bookinfo;

import app.xml.XmlParser;
import app.xml.XmlTag;
import java.util.List;

/**
 * Face.xml のパース結果を保存するクラス
 */
public class FaceInfo {
    /**
     * 一連の表示サイズ指定番号を格納した文字列
     */
    private String[]    availableSizes  = null;
    /**
     * 利用可能サイズ内におけるデフォルトサイズ
     */
    private String      defaultSize;
    /**
     * availableSizes の中における defaultSize の位置
     */
    private int         defaultIndex    = 0;
    /**
     * コンテンツ ID、GUID 形式の文字列
     */
    private String      guid            = null;

    /**
     * タグ一式から FaceInfo オブジェクトを生成する
     * @param tags ルートタグを先頭に含むタグ一式
     */
    private static FaceInfo _parse(List<XmlTag> tags) {
        // Returns null unless the root is ScalableFace with Guid, AvailableSizes and DefaultSize
        // children, Guid has a value, and DefaultSize exactly matches one of the listed sizes.
        if (tags == null || tags.size() <= 0) {
            return null;
        }

        try {
            XmlTag  root = tags.get(0);

            // root 要素は <ScalableFace></ScalableFace> になる
            if (root == null || !root.hasName("ScalableFace")) {
                return null;
            }

            // <ScalableFace>
            //  <Guid>text-data</Guid>
            //  <AvailableSizes>text-data</AvailableSizes>
            //  <DefaultSize>text-data</DefaultSize>
            // </ScalableFace>

            // <Guid></Guid>
            XmlTag  guid_tag = root.findChild("Guid");
            if (guid_tag == null) {
                return null;
            }

            // <AvailableSizes></AvailableSizes>
            XmlTag  sizes_tag = root.findChild("AvailableSizes");
            if (sizes_tag == null) {
                return null;
            }

            // <DefaultSize></DefaultSize>
            XmlTag  default_tag = root.findChild("DefaultSize");
            if (default_tag == null) {
                return null;
            }

            // tag から目的となる情報を獲得する
            String  guid    = guid_tag.getValue();
            String  sizes   = sizes_tag.getValue();
            String  default_size = default_tag.getValue();

            // sizes 文字列は , で区切って配列化する
            String[] available = null;
            if (sizes != null) {
                // The split does not trim, so "S, M" gives "S" and " M", and the space stays part
                // of the second name.
                available = sizes.split(",");
            }

            // 正常なデータか確認する (デフォルトサイズは利用可能サイズのいずれかに存在するはず)
            boolean data_error = true;  // エラーとして初期化しておく
            int     index = 0;
            if (default_size != null && available != null && available.length > 0) {
                for(int i=0; i < available.length; i++) {
                    // This match is case-sensitive, while indexOfSize and hasSize ignore case.
                    // With "S,M,S" and default "S" the index is 0.
                    if (default_size.equals(available[i])) {
                        index = i;
                        data_error = false;
                        break;  // 最初に一致した位置を使う
                    }
                }
            }

            // エラーの場合は null を返す
            if (guid != null && !data_error) {
                FaceInfo info = new FaceInfo();
                info.availableSizes = available;
                info.defaultSize = default_size;
                info.guid = guid;
                info.defaultIndex = index;
                return info;
            }
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * バイト配列から FaceInfo を生成する
     * @param data UTF-8 のテキストデータを含む xml データ
     * @param start data のデータ開始位置
     * @param length data のデータサイズ
     */
    public static FaceInfo parse(byte[] data, int start, int length) {
        return parseWithCharset(data, start, length, "UTF-8");
    }

    /**
     * キャラクターセットを指定してバイト配列から FaceInfo を生成する
     * @param data xml データ
     * @param start data のデータ開始位置
     * @param length data のデータサイズ
     * @param charset テキスト項目のキャラクターセット名
     */
    public static FaceInfo parseWithCharset(byte[] data, int start, int length, String charset) {
        return _parse(XmlParser.parseTagRange(data, start, length, charset));
    }

    /**
     * 用意した画像一式をアクセスするためにサイズ名を獲得する
     * @param index サイズのインデックス
     * @return サイズ名
     */
    public String getAvailableSize(int index) {
        // index must be from 0 to getSizeCount()-1, otherwise the array access throws.
        return this.availableSizes[index];
    }

    /**
     * availableSizes 文字列に記述されているサイズの数を獲得する
     * @return サイズの数
     */
    public int getSizeCount() {
        return availableSizes.length;
    }

    /**
     * デフォルトの表示サイズの識別名を獲得する
     * @return サイズ識別名
     */
    public String getDefaultSize() {
        return defaultSize;
    }

    /**
     * デフォルトサイズのインデックス値を獲得する
     * @return インデックス値
     */
    public int getDefaultIndex() {
        return defaultIndex;
    }

    /**
     * 識別名を獲得する
     * @return GUID 文字列
     */
    public String getGuid() {
        return guid;
    }

    /**
     * 指定されたサイズのインデックス位置を得る
     */
    public int indexOfSize(String size) {
        // A null size or a size that is not found gives Integer.MIN_VALUE rather than -1.
        if (size != null) {
            for(int i=0; i < availableSizes.length; ++i) {
                if (size.equalsIgnoreCase(availableSizes[i])) {
                    return i;
                }
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * 指定されたサイズが存在するか否か
     */
    public boolean hasSize(String size) {
        if (size != null) {
            for(String entry : availableSizes) {
                if (size.equalsIgnoreCase(entry)) {
                    return true;
                }
            }
        }

        return false;
    }
}

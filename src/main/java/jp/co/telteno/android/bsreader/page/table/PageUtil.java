/*
 * Pairs the pages of a two-page spread by the low bit of the index, where even pages are the
 * master side and odd pages the slave side, and classifies page slots with PageKind.
 */
package jp.co.telteno.android.bsreader.page.table;

/**
 * ページめくりユーティリティ
 */
public final class PageUtil {

	enum Side {
		MASTER(0),
		SLAVE(1);

		/**
		 * Compared with the lowest bit of a page index, so only 0 and 1 are meaningful.
		 */
		private int value = 0;

		private Side(int value){
			this.value = value;
		}

		public int getValue(){
			return this.value;
		}
	}

	/**
	 * 渡されたページから、見開き相手ページを取得する
	 *
	 * 0 -> 1 / 1 -> 0
	 * 2 -> 3 / 3 -> 2
	 * 4 -> 5 / 5 -> 4
	 * .. ..  /  .. ..
	 *
	 * @param page
	 * @return
	 */
    public static int pairedPage(int page){
    	// Even pages step forward and odd pages step back; since Java's & keeps the low bit of
    	// negatives, -1 counts as odd and pairs with -2.
    	if(isMaster(page)){
    		page++;
    	} else {
    		page--;
    	}

    	return page;
    }

    public static boolean isMaster(int page){
    	return Side.MASTER.getValue() == (page & 0x01);
    }

    public static boolean isSlave(int page){
    	return Side.SLAVE.getValue() == (page & 0x01);
    }

    /** ページ種別定義 */
    public enum PageKind {
        // ページ
        NORMAL_PAGE,		// 通常ページ,
        DOUBLE_PAGE,		// 見開きページ
        BLANK_PAGE,			// 白紙ページ
        SPACE_PAGE,			// スロットフィットの作成ページ

        CONTAINER_PAGE,
        ;

        /**
         * Full pages are the normal and double kinds, and empty slots are blank and space;
         * CONTAINER_PAGE belongs to neither group.
         */
        public boolean isDouble(){
        	return this == DOUBLE_PAGE;
        }

        public boolean isFullPage(){
        	return this == NORMAL_PAGE || this == DOUBLE_PAGE;
        }

        public boolean isEmptySlot(){
        	return this == BLANK_PAGE || this == SPACE_PAGE;
        }
    }
}

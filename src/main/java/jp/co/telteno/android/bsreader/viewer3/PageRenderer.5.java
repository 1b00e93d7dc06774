package jp.co.telteno.android.bsreader.viewer3;
import android.util.Log;
import java.util.concurrent.TimeUnit;

import jp.co.telteno.android.bsreader.cache.BitmapSource;
import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.DownloadState;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.SolutionOption;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.ErrorDialogController;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.table.PageTable;
import jp.co.telteno.android.bsreader.view.BookActivity;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

public class PageRenderer implements HeaderTables{
	private int currentPage;
	private int frameCount;
	private boolean busy;
	private boolean flipPhase;
	private int tableOffset;
	protected int pageCount2;
	private int cellCount;
	private int currentIndex;
	private long lastActionTime;
	private boolean fitToWidth;
	private int partType;
	private int partState;
	private boolean actionTaken;
	private boolean flipped;
	private int idx0;
	private long frameTime;
	private int savedPage;
	private int savedIndex;
	private int evtUpTime;
	private int viwRotType;
	private boolean busy2;
	private boolean finished;
	private int actionType;
	private int actionArg;
	private int actionPhase;
	private int actionStep;
	private int actionDuration;
	private int actionElapsed;
	private boolean active;
	private int mode;

	private BookView renderer = null;

	private BookActivity activityContext = null;

	private ErrorDialogController errorHandler = null;

	private ContentsFile settings = null;

	private PageNavigator book = null;

	private BitmapSource bitmapSource = null;

	private StreamController animator = null;

	private DisplayLayout document = null;

	private ViewerGestureHandler bitmapCache = null;

	private HeaderCache headerCache = null;

	private DownloadState downloadState = null;

	private SoundPlayer engine = null;

	private BlockReader listener = null;

	private PageTable bookmarks = null;

    public ZoomController animator2 = null;

    private int[] viewBounds = new int[4];
    private int[] pageBounds = new int[4];

    private int[] boundsC = new int[4];

    private int[] boundsD = new int[4];

    private byte[] pageData = null;

    public boolean[] pageDone = null;

    private int[][] pageRects = null;
    private int[] pageIndices = null;
    private int[] bitmapSizes = null;
    private byte[] opCodes = null;
    private byte[] scratchBuffer = null;

    private int[] centerPoint = null;

    private int[] layerOffsets = null;
    private int[] layerRects = null;

    private int[] lastRect = null;

    private int[] columnOffsets = null;

    public int[][] cellRects = null;
    private int[][] boundsTable = null;
    private int[] cellFlags = null;

    private boolean drawBorder = false;
    private boolean hasPendingFrame = false;
    private int[] dirtyRect = null;

	private boolean doubleBuffered = false;

    private boolean autoScale = false;

    private int curZoom = 100;

    private int scrollX = 0;

    private int fitZoom = 100;

    private int[] backupSizes = null;

    private byte[] backupHeader = null;

	private class Chunk {
		public int pageIndex;
		public int length;
		public int[] rect;
		public byte[] data;
		public boolean compressed;

		public Chunk(int pageIndex, int length, byte[] data, boolean forceY, int[] size) {
			this.pageIndex = pageIndex;
			this.length = length;
			this.data = data;
			this.compressed = forceY;
			this.rect = size;
		}
	}

	/**
	 * Clears every action field before decoding, so a zero OP leaves no action pending, and an OP
	 * that fails its check below leaves none either.
	 */
	private boolean applyOperation(int OP, int SUB){
		busy2          = false;
		actionType     = 0;
		actionArg      = 0;
		actionPhase    = 0;
		actionStep     = 0;
		actionDuration = 0;
		actionElapsed  = 0;

		active       = false;
		mode         = 0;
		frameCount   = 0;
		busy         = false;
		flipPhase    = false;

		if(OP!=0){
			actionType = OP;
			switch(OP){
			case 1: actionDuration=500;  busy2=true; break;
			case 2: actionDuration=1000; busy2=true; break;
			case 3: actionDuration=100;  busy2=true; break;
			case 4: actionDuration=300;  busy2=true; break;

			case 5:
				applyPageFlags(SUB,0);
				break;

			// These three codes store SUB minus one and then share the store below with 12, 14 and
			// 15.
			case 7:
			case 17:
			case 18:
				SUB--;
				// falls through
			case 12:
			case 14:
			case 15:
				actionArg=SUB;
				busy2=true;
				break;

			case 8:
			case 10:
			case 11:
				// Scales SUB by 100, so SUB 3 gives an actionDuration of 300.
				actionDuration=SUB*100;
				busy2=true;
				break;
			case 9:
				// Bit 0 is busy, bits 1 and 2 are mode, bits 4 to 7 plus one are frameCount (1 to
				// 16); SUB 0x35 gives busy true, mode 2, frameCount 4.
				busy       = ByteReader.toBoolean(SUB>>0&0x01);
				mode       = SUB>>1&0x03;
				frameCount = (SUB>>4&0x0F)+1;
				busy2 = true;
				break;
			case 13:
				// The low byte and the next byte go in separately; SUB 0x0203 gives
				// applyPageFlags(3,2).
				applyPageFlags(SUB&255,SUB>>8&255);
				break;
			default:
				break;
			}

			boolean invalid=false;

			// Codes 9 (with its bit 0 clear) and 11 are dropped when the matching device feature
			// is off.
			if(actionType==9 && !busy && !engine.isBacklightEnabled())invalid=true;

			if(actionType==11 && !engine.isVibrationEnabled())invalid=true;

			if(invalid){
				actionType=0;
			}

			// finished and active are set only for an action that survives the checks above.
			if(actionType!=0){
				finished=true;
				active=true;
			}
		}
		return busy2;
	}

	private boolean hasMarkedPart() {
		int[] part = new int[4];
		int count = getPartCount();
		for (int i = 0; i < count; i++) {
			readPartInfo(i, part);
			if (isPartVisible(i) && partType == 255) {
				return true;
			}
		}
		return false;
	}

	private int readEntryValue(byte[] dat, int ofs, int size){
		return ByteReader.readInt(dat, backupSizes[ofs] + (size * 4 + 18));
	}

	private void drawDebugInfo(CanvasPainter paint){
		if(!BookActivity.isGlobalFlag())return;

		paint.setTextSize(25);
		ByteReader.setColor(paint, 255);
		paint.drawText("Gradia : "+ByteReader.getVersion()+", ABI : "+ByteReader.getAbi(),0, 40, 0);
		paint.drawText("DisplayScale : "+curZoom+" %",0, 80, 0);
		paint.drawText("ImageScale : "+fitZoom+" %",0,120, 0);
	}

	private boolean jumpToPage(int page, boolean keepScale) {
		if (!openPage(page, keepScale)) {
			return false;
		}
		int scaleIndex = findNextScale(curZoom);
		if (keepScale && scaleIndex > 0) {
			applyScale(scaleIndex);
		} else {
			resetScale();
		}
		refreshTiles();
		currentIndex = 0;
		pageDone[1] = false;
		pageDone[0] = false;
		setDirty(false);
		finished = false;
		lastActionTime = 0L;
		return true;
	}

	private boolean fetchPage(){
		renderer.setRotationWaitProcess(true);
		activityContext.onStateChanged(document.getOrientation());
		boolean tryAcquire;
		try {
			// Taking and at once releasing the lock waits up to 3 seconds for its holder to
			// finish; on timeout or interrupt the load goes ahead anyway.
			tryAcquire = activityContext.lock.tryAcquire(3000L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e(PageRenderer.class.getSimpleName(), "tryAcquire intterupted : "+(e.getMessage()!=null ? e.getMessage(): "Message is null!"));
			tryAcquire = false;
		}
		if (tryAcquire) activityContext.lock.release();

		if(initializeState()){
            int status = animator.getValue(currentPage, false);
            // Only statuses 0 and 1 count as loadable; any other value is reported as a
            // StoryException.
            if(status!=0&&status!=1){
     	 		errorHandler.handleError(new StoryException(status));
     	 	}else if((status==0)&&!animator.verify(currentPage,true,false)){
     	 		renderer.postRotation(false);
     	 	} else{
     	 		SolutionOption sulutionOption = BookView.getSulutionOption();
     	 		// For SOFTBANK_DL the rotation is posted only after rendering has succeeded,
     	 		// further down.
     	 		if(sulutionOption != SolutionOption.SOFTBANK_DL) {
     	 			renderer.postRotation(false);
     	 		}

     	 		if(startRender(currentPage)){

     	 			renderer.setRotationWaitProcess(false);

     	 			if(doubleBuffered){
     	 				if(!downloadState.isReverse()){
     	 					setPageRect(pageRects[0],currentIndex);
     	 					layoutPage(currentIndex,pageIndices[0],0);
     	 				}else{
     	 					ByteReader.copyPoint(dirtyRect,pageRects[0]);
     	 					layoutPage(currentIndex,0,1);
     	 					drawBorder =false;
     	 					if(canLoadNext()){
     	 						drawBorder =true;
     	 						setPageRect(dirtyRect,currentIndex);
     	 					}
     	 				}
     	 			} else{
     	 				if(book!=null&&book.getJumped()){
     	 					layoutPage(currentIndex,pageCount2-1,1);
     	 				}else{
     	 					layoutPage(currentIndex,0,1);
     	 				}
     	 			}

     	 			updateFitMode();
     	 			downloadState.setEnabled(true);
     	 			jumpToLink(0,false);
     	 			pageDone[currentIndex]=true;
     	 			refreshTiles();
     	 			applyRotation(true);
     	 			selectNextPage();
     	 			scanForBestMatch();
     	 			updateRedrawFlag();
     	 			updateScrollOffset(false);
     	 			if(drawBorder)hasPendingFrame=true;
     	 			setLoading(true);
     	 			if(BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL) {
     	 				renderer.postRotation(false);
     	 			}
     	 			return true;
     	 		}
     	 		errorHandler.handleError(new StoryException(ErrorCode.ERRCODE_DL));
     	 	}
		}
		// Every failed path ends here, so the rotation-wait flag is never left set after a
		// failure.
		renderer.setRotationWaitProcess(false);

		return false;
	}

	private int findNextScale(int newOfs){
		if(!settings.isAtLeast(5,3)||!settings.isTerminalMatched()||bookmarks==null) { return -1; }
		if(PageTable.isActive(bookmarks)) { return -1; }

		int mainZoom = 100;
		int index = findNearestScale(newOfs);
		if( index!=-1 ) { mainZoom = bookmarks.getEnd(index); }

		// Returns the index plus one, so 0 or -1 means no change; jumpToPage applies a scale only
		// when the result is above 0.
		return fitZoom != mainZoom ? index+1 : -1;
	}

	private int findEntryOffset(int pnum){
		if(!settings.isAtLeast(4,0))return 0;
		if(tableOffset==0)return 0;

		int setting=ByteReader.readInt(pageData,tableOffset+20);
		if(setting==0)return 0;
		int entryTable=setting+tableOffset;
		// The count at entryTable must exceed pnum; 0 is returned whenever there is no entry.
		if(ByteReader.readInt(pageData,entryTable)<=pnum)return 0;
		// each entry is 5 bytes, after a 4-byte count
		return entryTable+(pnum*5+4);
	}

	private void resetLayout(boolean waitRelayout){
		refreshTiles();
		applyRotation(true);
		if(waitRelayout) {
			setLoading(true);
			invalidateView();
		} else setLoading(false);
	}

	private boolean adjustPosition(int rot3,int rot4,int[] Str,int pageNum){
        int[] cPos = new int[4];
		int sx=pageRects[pageNum][0];
		int sy=pageRects[pageNum][1];
		ByteReader.copyRect(cPos, cellRects[0]);
		int sw=boundsD[2];
		int sh=boundsD[3];
		// Step shrinks as zoom grows: 220 up to 100%, 110 at 200%.
		int du=curZoom>100?22000/curZoom:220;

		  // rot4 moves one step toward an edge of cell 0 and clamps there; false means it was
		  // already at that edge.
		  switch(rot4){
			  case 0:
				  if(sx+sw>=cPos[0]+cPos[2])return false;
				  sx+=du;
				  if(sx+sw>=cPos[0]+cPos[2]){sx=cPos[0]+cPos[2]-sw;}
				  break;
			  case 1:
				  if(sy<=cPos[1])return false;
				  sy-=du;
				  if(sy<=cPos[1]){sy=cPos[1];}
				  break;
			  case 2:
				  if(sx<=cPos[0])return false;
				  sx-=du;
				  if(sx<=cPos[0]){sx=cPos[0];}
				  break;
			  case 3:
				  if(sy+sh>=cPos[1]+cPos[3])return false;
				  sy+=du;
				  if(sy+sh>=cPos[1]+cPos[3]){sy=cPos[1]+cPos[3]-sh;}
				  break;
			  default:
				  break;
			  }
		  switch(rot3){
			  case 0:
				  // When the cell is wider than the view it is aligned to one edge, otherwise
				  // centred; a cell 1000 wide in a view 1200 wide gives sx = cPos[0] - 100.
				  if(cPos[2]>=sw){sx=cPos[0]+cPos[2]-sw;}
				  else            {sx=cPos[0]+(cPos[2]-sw)/2;}
				  break;
			  case 1:
				  if(cPos[3]>=sh){sy=cPos[1];}
				  else            {sy=cPos[1]+(cPos[3]-sh)/2;}
				  break;
			  case 2:
				  if(cPos[2]<sw){sx=cPos[0]+(cPos[2]-sw)/2;}
				  else            {sx=cPos[0];}
				  break;
			  case 3:
				  if(cPos[3]>=sh){sy=cPos[1]+cPos[3]-sh;}
				  else            {sy=cPos[1]+(cPos[3]-sh)/2;}
				  break;
			  default:
				  break;
		  }
		  if(Str!=null)ByteReader.setPoint(Str,sx,sy);
		  return true;
	}

	private void resetScroll(){
		ByteReader.fillRect(null, document.sideCanvas, idx0, boundsC, pageBounds, false);
		ByteReader.drawImage(null, document.baseBitmap, null, document.sideCanvas, boundsC, pageBounds, false);
		evtUpTime=0;
		viwRotType=0;
	}

	private Chunk buildViewport(){
		if(pageData==null)return null;
        int[] rpos = new int[2];
		int sourceRect=pageIndices[currentIndex];
		ByteReader.copyPoint(rpos,pageRects[currentIndex]);
		byte[] data = null;if(listener!=null)data=listener.getData();
		// An active table overrides both the source value and the position with its first entry;
		// the byte cast keeps the id within -128 to 127.
		if(PageTable.isActive(bookmarks)){
			sourceRect=(byte)bookmarks.getId(0);
			ByteReader.copyPoint(rpos,bookmarks.table[0]);
		}else{
			applyEdge(sourceRect,rpos);
		}
		return new Chunk(currentPage,sourceRect,data,drawBorder,rpos);
	}

	private int findFreeDirection(int id, int[] rect, int pnum){
		int dir=id;
		// Spread layouts turn the direction a quarter turn.
		if(settings.isSpread()){dir=id+1&3;}
		if(moveRect(dir,rect,pnum)){return 0;}
		// Return codes: 0 moved, 1 blocked on ids 1 or 3, 2 or 3 aligned on the cross axis (by
		// flipped), 4 blocked on both axes.
		switch(id){
			case 1:
			case 3:
				return 1;
			case 0:
			case 2:
				break;
			default:
				return 0;
		}
		if(!flipped){
			if(!adjustPosition(dir+2&3,dir+1&3,rect,pnum)){ return 4; }
			return 2;
		}
		if(!adjustPosition(dir+2&3,dir+3&3,rect,pnum)){ return 4; }
		return 3;
	}

	private void showMessage(String pendingUrl) {
		renderer.postPendingUrl(pendingUrl);
	}

	private boolean drawTiles(CanvasPainter paint, BitmapImage bmp, int focusPnum) {
		setPaused(false);

		boolean result;
		BitmapImage ib = null;
		try {
			int[][] cellRect = cellRects;
			int wSize = cellRect[focusPnum][2];
			int hSize = cellRect[focusPnum][3];
			int[] pr = new int[4];
			ByteReader.setRect(pr,0,0,wSize,hSize);

			int pntw = boundsTable[focusPnum][0];
			int pnth = boundsTable[focusPnum][1];

			// Tile counts round up; a width of 1000 with tiles 256 wide gives 4 columns.
			int xpa = (wSize + pntw - 1) / pntw;
			int ypa = (hSize + pnth - 1) / pnth;

			// data shared by all tiles, put in front of each tile's own data
			int firstWebpPtr = readPagePointer(focusPnum,0);
			int leftWebpSize = 0;
			if(firstWebpPtr!=0) {
				// Pointer 0 starts the shared data and pointer 1 ends it; 0 at pointer 0 means
				// there is no shared data.
				leftWebpSize = readPagePointer(focusPnum,1) - firstWebpPtr;
			}

			int[] br = new int[2];
			int[] dr = new int[4];
			int tileNum = 0;

			for (int y = 0; y < ypa; y++) {
				for (int x = 0; x < xpa; x++) {
					// Tile n spans pointers n+1 to n+2, so pointers must rise within pageData.
					int off2 = readPagePointer(focusPnum,tileNum+1);
					int llen = readPagePointer(focusPnum,tileNum+2)-off2;
					try {
						// Checked as length minus offset so a large offset cannot overflow the
						// sum.
						if (llen < 0 || off2 < 0 || llen > pageData.length - off2
								|| leftWebpSize < 0
								|| (leftWebpSize > 0 && (firstWebpPtr < 0 || leftWebpSize > pageData.length - firstWebpPtr))) {
							throw new IndexOutOfBoundsException("tile data out of range");
						}
						System.gc();
						int total = leftWebpSize+llen;
						byte[] allBuf = new byte[total];
						if (leftWebpSize > 0) System.arraycopy(pageData, firstWebpPtr, allBuf, 0, leftWebpSize);
						System.arraycopy(pageData, off2, allBuf, leftWebpSize, llen);

						ib = BitmapImage.decode(allBuf,0,total);

						ByteReader.setPoint(br,pntw*x,pnth*y);
						ByteReader.setRect(dr,0,0,ib.getWidth2(),ib.getHeight2());
						ByteReader.drawImage(null, ib, br, paint, dr, pr, false);
					} catch (Exception e) {
						// A failed tile also recycles the caller's bmp, so bmp must not be used
						// after false.
						if(bmp != null) bmp.recycle2();
						if(ib != null) ib.recycle2();
						return false;
					}
					if(ib != null) {
						ib.recycle2();
						ib = null;
					}
					tileNum++;
				}
			}

			System.gc();
			result = true;
		}
		catch (Exception e){
			if(bmp != null) bmp.recycle2();
			if(ib != null) ib.recycle2();
			result = false;
		}

		setPaused(true);

		return result;
	}

	private int findNearestScale(int newOfs){
		if(!settings.isAtLeast(5,3)||!settings.isTerminalMatched()||bookmarks==null)return -1;
		int length = bookmarks.getMaxIndex();
		if(length <= 0)return -1;

		int[] scaleList=new int[length];
		bookmarks.copyEnds(scaleList);

		// A table scale wins only if it is strictly nearer than 100, and ties keep the earlier
		// entry; for 150 with {120, 200}, 120 (distance 30 against 50) is picked.
		int minDistance=Math.abs(100-newOfs);
		int minScaleIndex=-1;

		for(int i=0; i<length; i++){
			// Scales outside the renderer's min and max are never chosen.
			if(scaleList[i]>renderer.getScaleMAX())continue;
			if(scaleList[i]<renderer.getScaleMIN())continue;
			if( (Math.abs(scaleList[i]-newOfs) < minDistance) ){
				minDistance = Math.abs(scaleList[i]-newOfs);
				minScaleIndex = i;
			}
		}

		return minScaleIndex;
	}

	private boolean moveRect(int id, int[] rect, int pnum){
		int sx=pageRects[pnum][0];
		int sy=pageRects[pnum][1];
		// Step is 80 up to 100% zoom and 20 at 400%.
		int du=curZoom>100?8000/curZoom:80;
		int[] size = new int[4];
		ByteReader.copyRect(size, boundsD);

		switch(id){
			case 0:
				if(size[2]+sx>=cellRects[0][0]+cellRects[0][2])return false;
				sx+=du;
				if(size[2]+sx>cellRects[0][0]+cellRects[0][2]){sx=cellRects[0][0]+cellRects[0][2]-size[2];}
				break;
			case 1:
				if(sy<=cellRects[0][1])return false;
				sy-=du;
				if(sy<cellRects[0][1]){sy=cellRects[0][1];}
				break;
			case 2:
				if(sx<=cellRects[0][0])return false;
				sx-=du;
				if(sx<cellRects[0][0]){sx=cellRects[0][0];}
				break;
			case 3:
				if(size[3]+sy>=cellRects[0][1]+cellRects[0][3])return false;
				sy+=du;
				if(size[3]+sy>cellRects[0][1]+cellRects[0][3]){sy=cellRects[0][1]+cellRects[0][3]-size[3];}
				break;
			default:
				break;
		}
		if(rect!=null)ByteReader.setPoint(rect,sx,sy);
		return true;
	}

	private void showScrollMessage() {
		showMessage(LocaleText.localizedTitle(DialogText.RSCRL_SEQSCRL_CONST_MESSAGE));
	}

	private boolean parseHeader(byte[] dat) {
		try{
			// idx0 is a 24-bit little-endian value from bytes 24 to 26.
			idx0=ByteReader.readByte(dat,24)|ByteReader.readByte(dat,25)<<8|ByteReader.readByte(dat,26)<<16;
			int pageTableOffset=ByteReader.readInt(dat,0);
			tableOffset = ByteReader.readInt(dat,pageTableOffset+4) + 4;
			pageCount2 = computeRowCount();
			computeBounds(bitmapSizes);
			int boundTable=ByteReader.readInt(dat,pageTableOffset+8);
			cellCount=ByteReader.readInt(dat,boundTable);
			// cellCount is bounded by all four target arrays so the loop below cannot index past
			// any of them.
			if(cellCount<0||cellCount>columnOffsets.length||cellCount>cellRects.length
					||cellCount>boundsTable.length||cellCount>cellFlags.length){
				return false;
			}
			int pos = boundTable + 4;

			for(int i=0; i<cellCount; ++i){
				columnOffsets[i]=ByteReader.readInt(dat,pos);
				// Each cell record holds four shorts for the rect at +4 to +10, two for the tile
				// size at +12 and +14, and a word of flags at +16.
				cellRects[i][0]=ByteReader.readShort(dat,columnOffsets[i]+4);
				cellRects[i][1]=ByteReader.readShort(dat,columnOffsets[i]+6);
				cellRects[i][2]=ByteReader.readShort(dat,columnOffsets[i]+8);
				cellRects[i][3]=ByteReader.readShort(dat,columnOffsets[i]+10);
				boundsTable[i][0]=ByteReader.readShort(dat,columnOffsets[i]+12);
				boundsTable[i][1]=ByteReader.readShort(dat,columnOffsets[i]+14);
				cellFlags[i]=ByteReader.readWord(dat,columnOffsets[i]+16);
				pos+=4;
			}
			// The table is built only once; version 5.0 reads it from backupHeader, 5.1 and later
			// from dat.
			if(settings.isExactVersion(5,0)) {
				if(bookmarks==null)bookmarks=PageTable.create(settings,backupHeader,4, tableOffset );
			} else if(settings.isAtLeast(5, 1)) {
				if(bookmarks==null)bookmarks=PageTable.create(settings,dat,4, tableOffset );
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}

	private boolean isOutOfRange() {
		// Returns true only when fitToWidth is cleared; any unfinished sound keeps it set.
		if(!fitToWidth||drawBorder)return false;
		if(engine.getLoopCount()>0&&!engine.isIdle())return false;
		if(!engine.isStopped())return false;
		fitToWidth=false;
		if(prepareTransition(0)){
			setDirty(true);
			actionTaken=false;
		}else{
			goToNextPage();
		}
		return true;
	}
}

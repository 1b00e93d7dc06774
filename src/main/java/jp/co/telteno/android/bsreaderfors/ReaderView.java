/*
 * A reader view that creates its controllers and image resources and then runs a worker thread.
 * That thread opens content through the load controller and hands it to one of three renderers
 * chosen by viewer mode. The worker keeps starting passes until one fails or a redraw is
 * requested; it then releases resources and calls finish on the reader. Key presses go to the base
 * class first and then to KeyHandler, and touches go to the gesture handler. suspend and resume
 * record when a pause began, clear gesture and sound state, and on resume pass the elapsed
 * milliseconds to the mode-4 reader.
 */
package jp.co.telteno.android.bsreaderfors;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.HashMap;

import jp.co.telteno.android.bsreader.CallBs;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.CpConnection;
import jp.co.telteno.android.bsreader.dialog.DialogHandler;
import jp.co.telteno.android.bsreader.dialog.DialogManager;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.LoadController;
import jp.co.telteno.android.bsreader.dialog.MenuBuilder;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.dialog.SolutionOption;
import jp.co.telteno.android.bsreader.error.ErrorDialogController;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.TextMeasure;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.labels.ViewerImageId;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreaderfors.resources.Drawable2;
import jp.co.telteno.android.bsreaderfors.download.PageDownloader;
import jp.co.telteno.android.bsreaderfors.download.PageLoader;
import jp.co.telteno.android.bsreaderfors.menu.PageJumpDialog;
import lombok.SneakyThrows;

/**
 * ブックプレイヤーのための {@link android.view.View} コンポーネント
 */
public final class ReaderView extends BookView implements Runnable, HeaderTables {
    
    ///////////////////////////////////////////////////////////////////////////////////
    //  フィールド
    ///////////////////////////////////////////////////////////////////////////////////

    /** 親クラス */
    public BSReader reader = null;
    /** キーハンドラ */
    public KeyHandler keyHandler = null;

    /** テキストラベル用バッファ */
    private TextMeasure[] pageBuffers = new TextMeasure[3];
    /** テキストラベル用バッファ サイズ */
    private int[] pageSizes = new int[3];
    /** オプションメニュ */
    private MenuBuilder menuBuilder; 
    
    /** 画面表示倍率 */
    public int scale = 99;

    /** サスペンド開始時の時間 */
    private long suspendMillis = 0L;
    
    
    
    
    ///////////////////////////////////////////////////////////////////////////////////
    //  抽象的な操作
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     *  メニューを表示できるか？
     */

    private boolean canShowMenu()
    {
        // オプションメニューが表示不可
        if( !this.isOptionMenuVisible() ){
            return false;

        }

        // スワイプアニメーション中にメニュー表示不可
        if( this.bookData.getViewerMode() == 3 &&
            this.gestureHandler.stateFlags.isActive() ){
            // Only viewer mode 3 hides the menu while the gesture state is active; in other modes
            // an active gesture does not block it.
            return false;
        }

        // キーが禁止されている
        if( this.isKeyDisabled() ){
            return false;
        }

        // スクロール処理中に禁止
        if( this.isScrolling() )
            return false;

        // Reached only when none of the four checks above blocked the menu.
        return true;
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////////////
    //  生成／破棄系
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * コンストラクタ
     * @param reader
     * @param initParams
     */
    public ReaderView(BSReader reader, HashMap<String, String> initParams ) throws StoryException
    {
        // The base class is built before any field here is assigned, so reader, keyHandler and the
        // controllers are still null while the super constructor runs.
        super(reader, SolutionOption.PRIMEWORKS_STREAMING );
        // Focusable in touch mode lets this view keep focus while the user is touching the screen,
        // so key presses such as back still reach onKeyDown; the worker thread below starts only
        // after initialize has built every controller that run uses.
        this.setFocusableInTouchMode(true);

        // 親クラス
        this.reader = reader;

        // 初期化処理
        this.initialize(initParams);

        // 表示用スレッドを起動
        (this.worker = new Thread(this)).start();

        // 背景色
        this.setBackgroundColor(Color.BLACK);
    }

    /**
     * 初期化する
     * @param initParams
     */
    @SneakyThrows
    private void initialize(HashMap<String, String> initParams) {

        //  画面解像度を取得
        this.screenState.refresh(this.reader);
        
        //  テキスト用サイズ
        this.pageBuffers[0] = new TextMeasure(15);
        this.pageBuffers[1] = new TextMeasure(25);
        this.pageBuffers[2] = new TextMeasure(20);
        // Each pageSizes entry is the line height of the measure at the same index plus one, e.g.
        // a line height of 17 gives 18; both arrays use indices 0 to 2.
        for( int i = 0; i < this.pageBuffers.length; i++ )
            this.pageSizes[i] = pageBuffers[i].getLineHeight()+1;

        // 画像取得
        this.getResource();

        // クリックを有効にする
        this.setClickable(true);

        ///////////////////////////////////////////////
        //  各種コントローラを生成する
        ///////////////////////////////////////////////

        gestureHandler   = new ViewerGestureHandler(this);
        // Every controller gets this view, and they are created after getResource, so the menu
        // images and menuBuilder already exist at this point.
        errorDialogController     = new ErrorDialogController(this);
        headerCache   = new HeaderCache(this);
        // This is the dialog manager that KeyHandler uses for the exit dialog; KeyHandler itself
        // is created further down.
        dialogController      = new DialogManager(this);
        viewerDialog  = new PageJumpDialog(this);

        this.soundPlayer   = new SoundPlayer( this );
        this.cpConnection     = new CpConnection(this, initParams);
        this.blockReader     = new PageDownloader();
        // PageLoader needs the concrete PageDownloader, so blockReader must be created first;
        // byteCache is then read from the loader's cache.
        this.streamController   = new PageLoader(this, (PageDownloader) this.blockReader);
        this.byteCache     = this.streamController.source;
        // The load controller is created after the downloader and loader; isReady calls its open
        // on every pass, and setupViewState then uses blockReader and streamController.
        this.controller     = new LoadController(this);

        // キーハンドラ
        keyHandler = new KeyHandler(this);

        // スケール値設定
        String iniFile = initParams.get("scale"); 
        // A missing, non-numeric or out-of-range scale parameter becomes 99, and only values from
        // 1 to 4 are kept, e.g. "3" gives 3 and "7" gives 99.
        this.scale = this.parseScale(iniFile);
        // The flag comes from cpConnection.extraFlags, so cpConnection must already be built here.
        ByteReader.initGradia(this.isScaleEnabled(this.cpConnection.extraFlags));

        // システムジェスチャ領域をジェスチャ処理へ通知する
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
            this.setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener(){
            // The listener is registered only on API 29 and later; each inset change passes the
            // system gesture insets to the gesture handler and returns the insets unchanged.
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets){
                if( gestureHandler != null ){
                    gestureHandler.setInsets(insets.getSystemGestureInsets());
                }
                return insets;
            }});

    }
    /*
     * 拡大を許可するか
     * @param 拡張フラグ値
     * @return true 拡大縮小可能
     */
    private boolean isScaleEnabled( String str_flags_ ){
        // A missing flag string allows scaling. Only a value that parses to exactly 1 disables it,
        // so "1" gives false, while "0", "2" or a non-numeric string (parsed as -1) give true.
        if( null==str_flags_ ) return true;
        int n = this.parseIntSafe( str_flags_ );
        if( 1 == n ) return false;
        return true; 
    }

    /*
     * 拡大縮小率を取得する
     * @param str 拡大縮小率
     * @return スケール値
     */
    private int parseScale(String str) {
        int n = -1;

        // 倍率が省略されたらデフォルト
        if (str == null)
            str = "99";
        
        n = parseIntSafe(str);
        // Zero, negative values (including -1 from a failed parse) and values above 4 all fall
        // back to 99, the same result as an omitted value.
        if (n <= 0 || n > 4)
            return 99;

        return n;
    }

    /*
     * 数値に変換する
     * @param str 文字列
     * @return 数値（変換できない場合は -1）
     */
    private int parseIntSafe(String str) {
        int n = -1;
        try {
            n = Integer.parseInt(str);
        } catch (NumberFormatException e) {}
        return n;
    }
  
    
    
    
    ///////////////////////////////////////////////////////////////////////////////////
    //  各種コントローラ構築系
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * 画像リソースを読み込む
     */
    public void getResource() {

        Resources r = this.reader.getResources();
        int res_id;
        
        // メニューボタン画像
        this.screenState.tileBuffer = new BitmapImage[MenuCommand.values().length];
        // The tile array has one slot per MenuCommand, indexed by ordinal. These nine assignments
        // cover every command that onPrepareMenu can enable; any slot not assigned here stays
        // null.
        res_id = Drawable2.back;           this.screenState.tileBuffer[MenuCommand.BACK.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.exec;           this.screenState.tileBuffer[MenuCommand.EXECUTION.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.menu;           this.screenState.tileBuffer[MenuCommand.MENU.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.move;           this.screenState.tileBuffer[MenuCommand.MOVE.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.zoom;           this.screenState.tileBuffer[MenuCommand.ZOOM.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.whole_on;       this.screenState.tileBuffer[MenuCommand.WHOLE_ON.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.whole_off;      this.screenState.tileBuffer[MenuCommand.WHOLE_OFF.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.sequence_on;    this.screenState.tileBuffer[MenuCommand.SEQUENCE_ON.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.sequence_off;   this.screenState.tileBuffer[MenuCommand.SEQUENCE_OFF.ordinal()] = BitmapImage.fromResource(r, res_id);

        // menuBuilder is created only after the tile images are in screenState, and onPrepareMenu
        // builds every menu through it.
        this.menuBuilder = new MenuBuilder( this.screenState );

        // ローカルメニュ部品
        this.screenState.gridBuffers = new BitmapImage[2][ViewerImageId.values().length];
        
        // タイトル背景画像
        res_id = Drawable2.p0;        this.screenState.gridBuffers[0][ViewerImageId.TITLE.ordinal()] = BitmapImage.fromResource(r, res_id);

        // ゲージ画像
        res_id = Drawable2.p21;        this.screenState.gridBuffers[0][ViewerImageId.TXT_GAUGE.ordinal()] = BitmapImage.fromResource(r, res_id);

        // ドラッグ画像
        res_id = Drawable2.p22;        this.screenState.gridBuffers[0][ViewerImageId.RS_FSPAGE_L.ordinal()] = BitmapImage.fromResource(r, res_id);
        // Only row 0 of the two-row grid is filled in this method; each image goes to the slot of
        // its ViewerImageId ordinal.
        res_id = Drawable2.p23;        this.screenState.gridBuffers[0][ViewerImageId.RS_FSPAGE_R.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.p24;        this.screenState.gridBuffers[0][ViewerImageId.RS_FSCUR_D.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.p25;        this.screenState.gridBuffers[0][ViewerImageId.RS_FSCUR_L.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.p26;        this.screenState.gridBuffers[0][ViewerImageId.RS_FSCUR_R.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.p27;        this.screenState.gridBuffers[0][ViewerImageId.RS_FSCUR_U.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.p28;        this.screenState.gridBuffers[0][ViewerImageId.RS_FSTURN_LD.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.p29;        this.screenState.gridBuffers[0][ViewerImageId.RS_FSTURN_LU.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.p30;        this.screenState.gridBuffers[0][ViewerImageId.RS_FSTURN_RD.ordinal()] = BitmapImage.fromResource(r, res_id);
        res_id = Drawable2.p31;        this.screenState.gridBuffers[0][ViewerImageId.RS_FSTURN_RU.ordinal()] = BitmapImage.fromResource(r, res_id);

        // 表示矩形
        int[] rect = this.screenState.getDisplayRect();
        // ww is the smaller of rect elements 2 and 3, or 480 if either is zero or negative; e.g.
        // 1080 and 1920 give 1080.
        int ww=(rect[2]>0 && rect[3]>0) ? (rect[2]<=rect[3] ? rect[2] : rect[3]) : 480;

        // オプション画像（短辺の 1/4 の幅に合わせて拡縮）
        BitmapImage templ = BitmapImage.fromResource(r, Drawable2.scale_up_on);
        // sc scales the template to a quarter of ww, and ww/4 is integer division done first, e.g.
        // ww 1080 gives 270, and a template 180 pixels wide gives sc 1.5.
        double sc = (double)(ww/4)/(double)(templ.getWidth());
        // Width and height are multiplied by the same sc, which keeps the aspect ratio; e.g.
        // 180x120 becomes 270x180.
        this.screenState.gridBuffers[0][ViewerImageId.RS_SCALE_UP_ON.ordinal()] = BitmapImage.scaled(templ, (int)((double)templ.getWidth()*sc), (int)((double)templ.getHeight()*sc), true);

        // The sc computed from the scale_up_on template is reused for the other three images, so
        // they come out a quarter of ww wide only if their width matches that template's.
        templ = BitmapImage.fromResource(r, Drawable2.scale_up_off);
        this.screenState.gridBuffers[0][ViewerImageId.RS_SCALE_UP_OFF.ordinal()] = BitmapImage.scaled(templ, (int)((double)templ.getWidth()*sc), (int)((double)templ.getHeight()*sc), true);

        templ = BitmapImage.fromResource(r, Drawable2.scale_down_on);
        this.screenState.gridBuffers[0][ViewerImageId.RS_SCALE_DOWN_ON.ordinal()] = BitmapImage.scaled(templ, (int)((double)templ.getWidth()*sc), (int)((double)templ.getHeight()*sc), true);

        templ = BitmapImage.fromResource(r, Drawable2.scale_down_off);
        this.screenState.gridBuffers[0][ViewerImageId.RS_SCALE_DOWN_OFF.ordinal()] = BitmapImage.scaled(templ, (int)((double)templ.getWidth()*sc), (int)((double)templ.getHeight()*sc), true);
        
        // 画面インチ数
        setInch((int)this.getResources().getDimension(R.dimen.inch));

    }

    
    /**
     * 一時停止時のキー・スクロール状態の設定
     */
    public void pauseKeys(){
        // Only one view is changed: spreadView if it exists, otherwise mainPageView; subPageView
        // is left as it is.
        this.setDisenableKey( false );
        if( this.spreadView != null )
            this.spreadView.setAutoScroll( false );
        else if( this.mainPageView != null )
            this.mainPageView.setScrollDisabled( false );
    }
    /**
     * 解放
     */
    public void releaseResources() {
        // screenState is released first if present, then the base class, and last the static
        // ByteReader state that initialize set up with initGradia.
        if( this.screenState != null )
            this.screenState.release();
        this.release();
        ByteReader.releaseGradia();
    }

    
    
    ///////////////////////////////////////////////////////////////////////////////////
    //  イベント実装系  オプションメニュ
    ///////////////////////////////////////////////////////////////////////////////////
     public void onPrepareMenu(Menu menu) 
     {
        int sdk = Build.VERSION.SDK_INT;
        // The menu is cleared on every call and rebuilt from scratch, so items from an earlier
        // call never remain.
        menu.clear();

        // オプションメニューが表示可能かを判定
        if ( !this.canShowMenu() ) {
            // On API 11 and later, a single blank item is added in place of the real items when
            // menus are blocked.
            if( sdk >= 11 )
                this.menuBuilder.addBlankItem(menu);
            return;
        }
        
        int kind;
        
        // メニュ種類
        int[] enable = new int[MenuCommand.values().length];

        // 種類
        kind = this.getProcSP() > 0 ? this.getProcessKind(this.getProcSP()-1) : 0;

        // kind is the process kind at the top of the process stack (index getProcSP()-1), or 0
        // when the stack pointer is 0; kind 0 falls to default and gives a blank menu.
        switch(kind)
        {
            case 23:
            {
                enable[MenuCommand.BACK.ordinal()] = 1;
                break;
            }
            // Kinds 3, 22 and 4 share MENU and MOVE; kind 4 gets more items below.
            case 3:
            case 22:
            case 4:
            {
                enable[MenuCommand.MENU.ordinal()] = 1;
                enable[MenuCommand.MOVE.ordinal()] = 1;
                break;
            }
            case 6:
            {
                // 選択モードはBACK,EXECUTIONを可能とする
                if( this.mainPageView.isRowActive() ){
                    enable[MenuCommand.EXECUTION.ordinal()] = 1;
                    enable[MenuCommand.BACK.ordinal()] = 1;
                // 通常閲覧時はBACKのみ
                }else{
                    enable[MenuCommand.BACK.ordinal()] = 1;
                }
                break;
            }
            case 36:
            {
                enable[MenuCommand.BACK.ordinal()] = 1;
                break;
            }
            default:
            {
                // 対象外の処理中は空のメニュー
                if( this.menuBuilder != null && sdk >= 11 )
                    this.menuBuilder.addBlankItem(menu);
                return;
            }
        }

        // コンテンツの状態に応じて判定
        if( kind == 4 ){
            // For kind 4, ZOOM is added, and exactly one SEQUENCE item and one WHOLE item are
            // chosen from the page view's full-screen and minimum-scale state.
            enable[MenuCommand.MENU.ordinal()] = 1;
            enable[MenuCommand.MOVE.ordinal()] = 1;
            enable[MenuCommand.ZOOM.ordinal()] = 1;
            
            if( this.mainPageView.isFullScreen() )
                enable[MenuCommand.SEQUENCE_OFF.ordinal()] = 1;
            else
                enable[MenuCommand.SEQUENCE_ON.ordinal()] = 1;
            
            if( this.mainPageView.isMinScale() )
                enable[MenuCommand.WHOLE_OFF.ordinal()] = 1;
            else
                enable[MenuCommand.WHOLE_ON.ordinal()] = 1;
            
            // ignoreLayout clears only the sequence items, and in that case needsConversion is not
            // checked. Otherwise needsConversion clears zoom, sequence and whole, so e.g. a
            // full-screen page that needs conversion ends with just MENU and MOVE.
            if( this.mainPageView.isIgnoreLayout() )
            {
                enable[MenuCommand.SEQUENCE_ON.ordinal()] = 0;
                enable[MenuCommand.SEQUENCE_OFF.ordinal()] = 0;
            }
            else if( this.bookData.needsConversion() )
            {
                enable[MenuCommand.ZOOM.ordinal()] = 0; 
                enable[MenuCommand.SEQUENCE_ON.ordinal()] = 0;
                enable[MenuCommand.SEQUENCE_OFF.ordinal()] = 0;
                enable[MenuCommand.WHOLE_ON.ordinal()] = 0;
                enable[MenuCommand.WHOLE_OFF.ordinal()] = 0;
            }
        }

        // 移動を無効にする
        if( this.bookData.isCoverPage() ){
            // This runs after every kind's settings, so on a cover page MOVE is off whatever the
            // kind enabled.
            enable[MenuCommand.MOVE.ordinal()] = 0;
        }
        
        // 構築実行
        this.menuBuilder.buildMenu(menu, enable); 

    }

     
    ///////////////////////////////////////////////////////////////////////////////////
    //  イベント実装系
    ///////////////////////////////////////////////////////////////////////////////////

     
    /**
     * キー入力
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The base class handles the key first. KeyHandler can only change the result to true, for
        // back and search, and other keys keep the base result.
        boolean ret = super.onKeyDown(keyCode, event);
        return keyHandler.handleKey(keyCode, event, ret);
    }
    
    /**
     * タッチイベント
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Touches that arrive before the gesture handler exists are reported as not handled.
        if( this.gestureHandler == null ) return false;
        return this.gestureHandler.onTouchEvent(event);
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  ＵＩ実装系
    ///////////////////////////////////////////////////////////////////////////////////
    
    /** 
     *  表示処理を実行するスレッド本体
     */
    @Override
    public void run() {
        // reload starts false, so the first open is not treated as a reload. It becomes true after
        // a pass that ends with pageNavigator set, and a content switch resets it to false.
        boolean reload = false; // 再読込かどうか

        // The inner loop ends only through the break after cleanup, and the outer loop starts it
        // again for as long as worker is not null.
        while (worker != null)
        {
            while (true)
            {
                boolean runnable; // 表示処理に成功したか

                // A pass renders only when controller.open succeeds and no redraw request is
                // pending; skipRender is cleared for each such pass and set again only when the
                // content name changes below.
                if( this.isReady(reload) && !this.isRedrawRequested() ){
                    this.controller.skipRender = false;
                    this.setupViewState();

                    //  表示モードに応じた表示処理
                    int mode = this.bookData.getViewerMode();
                    // Each mode builds a new renderer, runs its loop on this thread until it
                    // returns, then nulls the field. So spreadView, mainPageView and subPageView
                    // are non-null only while their loop runs, which pauseKeys and setScrollMillis
                    // check. Any mode other than 2, 3 or 4 counts as a failed pass.
                    switch( mode )
                    {
                    case 2:
                        this.spreadView    = new jp.co.telteno.android.bsreader.player.PageViewer(this);
                        runnable = this.spreadView.run();
                        this.spreadView = null;
                        break;
                    case 3:
                        this.mainPageView  = new jp.co.telteno.android.bsreader.viewer3.PageRenderer(this);
                        runnable = this.mainPageView.runRenderLoop();
                        this.mainPageView  = null;
                        break;
                    case 4:
                        this.subPageView   = new jp.co.telteno.android.bsreader.viewer.ReaderEngine(this);
                        runnable = this.subPageView.runReader();
                        this.subPageView  = null;
                        break;
                    default:
                        runnable = false;
                        break;
                    }

                    if( this.pageNavigator != null )
                    {
                        reload = true;
                    }
                } else {
                    runnable = false;
                }
            
                // 終了処理を行う
                if (!runnable || this.isRedrawRequested() ) {
                    // A failed pass or a pending redraw request releases resources and calls
                    // finish on the reader before leaving the inner loop.
                    this.releaseResources();
                    this.reader.finish();
                    break;
                }
            
                // 表示するコンテンツが切り替わった場合は読み直す
                if (this.cpConnection != null) {
                    // If CallBs.pendingParams holds a name different from the current content
                    // name, its name is replaced with the current one, skipRender is set and
                    // reload is cleared, so the next open is not a reload; e.g. pending "a" with
                    // current "b" leaves "b" in pendingParams.
                    final HashMap<String, String> fork = CallBs.pendingParams;
                    final String child = this.cpConnection.contentName;
                    if (fork != null && child != null && (!child.equals(fork.get("name")))) {
                        this.controller.skipRender = true;
                        fork.put("name", child);
                        reload = false;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //  ＵＩ操作系
    ///////////////////////////////////////////////////////////////////////////////////
    
    
    /**
     * 設定変更時に画面状態を取り直す
     */
    public void reloadPages() {

        // 画面サイズ取得
        this.screenState.onConfigChanged( this.reader, this.bookData, true );
        
        //  画面状態更新
        this.screenState.updateZoom(bookData, scale);
        // defaultScale is read only after updateZoom has applied the current scale, and
        // onConfigChanged must run before both so they see the new screen size.
        this.defaultScale = this.screenState.getScalePercent();
            
    }

    /**
     * The reload flag goes straight to controller.open, and its result alone decides whether run
     * starts a renderer.
     */
    private boolean isReady( boolean isRelaod ){
        //  コントローラの初期化
        return this.controller.open(isRelaod);
    }
    
    /**
     * ファイル読み込み前に動的なデータを更新する
     */
    private void setupViewState(){

        //  画面状態更新
        this.screenState.updateZoom(bookData, this.scale);
        // Same zoom update as reloadPages, but without refreshing the screen size first.
        this.defaultScale = this.screenState.getScalePercent();

        // Each pass gets a new DialogHandler for the current bookData. blockReader is attached to
        // that data, and the loader gets the viewer mode and content size before the renderer
        // starts.
        this.dialogHandler = new DialogHandler( this, this.bookData );
        this.blockReader.attach( this.bookData );
        this.streamController.skip(this.bookData.getViewerMode(), bookData.getContentsSize());

    }

    /**
     * 経過時間をスクロール処理へ通知する
     * @param crr_ 経過時間（ミリ秒）
     */
    public void setScrollMillis( long crr_ ){
        // Elapsed time is passed on only in mode 4, and only while its reader exists; a null
        // bookData or any other mode ignores it.
        if( null==bookData )return;
        switch( bookData.getViewerMode() ){
        case 4:
            if( this.subPageView == null )break;
            subPageView.tick( crr_ );
            break;
        }
    }

    /**
     * 再開
     */
    public void resume()
    {
        // Does nothing unless suspended. The flag is cleared and notifyWaiters is called before
        // any state is restored.
        if ( this.isSuspending() ) {
            
            this.setSuspending( false );
            this.notifyWaiters();

            if (LoadController.isInitialized()) {
                // Elapsed pause time, e.g. suspended at 10000 ms and resumed at 13500 ms gives
                // 3500 ms, which is passed to the mode-4 reader.
                final long pasttime = System.currentTimeMillis() - suspendMillis;
                this.setScrollMillis( pasttime );

                // The gesture state is cleared as in suspend, but here the state flags are
                // disabled and touch is set back to true, where suspend set it to false.
                if (this.gestureHandler != null ) {
                    this.gestureHandler.endZoom();
                    this.gestureHandler.releaseGesture();
                    this.gestureHandler.stateFlags.setEnabled(false);
                    this.gestureHandler.resetAndSetTouch(true);
                }
            }

            // Cleared after every resume from suspension, even when the load controller was not
            // initialized and the elapsed time was not used.
            this.suspendMillis = 0;
        }
    }

    /**
     * サスペンド
     */
    public void suspend()
    {
        // Repeated calls while already suspended, or while a redraw is pending, do nothing, so the
        // first suspend time is kept.
        if( this.isSuspending() || this.isRedrawRequested() )
            return;
        this.setSuspending( true );
        
        if( this.soundPlayer != null ){
            this.soundPlayer.reset();
            this.soundPlayer.cancelVibration();
        }
        
        //  イベント状態をクリア
        if (this.gestureHandler != null) {
            this.gestureHandler.endZoom();
            this.gestureHandler.releaseGesture();
            this.gestureHandler.resetAndSetTouch(false);
        }

        if( this.dialogController != null ){
            this.dialogController.cancelToast();
        }
        
        //  サスペンド開始時間の取得
        this.suspendMillis = System.currentTimeMillis();
        // The suspend start time is recorded before keys and scrolling are reset, and resume
        // measures elapsed time from it.
        this.pauseKeys();
        
        // scrollAllPages runs only once the load controller is initialized, the same check resume
        // uses before it passes on elapsed time.
        if( LoadController.isInitialized() ){
            this.scrollAllPages();
        }

    }

}

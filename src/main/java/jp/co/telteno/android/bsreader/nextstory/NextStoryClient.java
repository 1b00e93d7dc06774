/*
 * Runs three kinds of HTTPS GET exchange with a next-story service: an availability check, a
 * next-story search and a key request. Each outcome is kept in fields that callers read through
 * the synchronized getters. Each request method throws while another request is in flight, marks
 * the client as connecting, and hands a parameter map and one of three inner callbacks to the
 * shared HttpRequest. The callbacks lock the outer instance, decode the MS932 response body, set
 * status and one of availability, nextStory or params, and clear connecting in a finally block.
 * cancel() stops the running request, and getStatus() then reports CANCEL until the next request
 * starts.
 */
package jp.co.telteno.android.bsreader.nextstory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.http.HttpRequest;
import app.http.HttpRequest.Result;
import app.graphics.BitmapUtil;

public class NextStoryClient {
	
	
	/**
	 * クライアントサービスに定義されたコマンド番号
	 *
	 */
	private enum Command {
		
		/**
		 * These values are sent as the "mode" request parameter; the key request sends no mode at
		 * all.
		 */
		CHECK_NEXTSEARCH_ENABLE( "1" ),		//有効判定
		NEXTSEARCH( "2" ),					//次話検索
		
		;
		
		
		private String value = null ;
		
		
		/**
		 * 
		 * @param value
		 */
		private Command( String value ) {
			this.value = value ;
		}
		
		
		public String getValue() {
			return value ;
		}
	}
	

	
	
	/**
	 * レスポンスメッセージ
	 */
	private static final String[][] messages = {
			
		
		// ja
		{"次話検索失敗","次話はありません","次話があります" },
		
		// en
		{"Next Story Search Failure" ,"There is No Next Story","There is Next Story" },
		
	} ;
	
	
	
	
	
	
	/**
	 * 次話の存在有無対応マップ
	 */
	private static final Map<String,Boolean> availabilityMap = new HashMap<String,Boolean>( 2 ) ;
	static {
		// The check response's first character is looked up here: "1" means a next story exists
		// and "0" means none; any other character is treated as a server error by
		// CheckResponseHandler.
		if ( !availabilityMap.containsKey("1") ) {
			availabilityMap.put( "1", true ) ;
			availabilityMap.put( "0", false ) ;
		}
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * レスポンスキー
	 */
	private static final String[][] responseKeys = {
		{ "VU:",   "vu" } ,
		{ "KEY:",  "key" } ,
	} ;
	
	
	
	
	
	
	/**
	 * ベースURL
	 */
	private String baseUrl = null ;
	
	
	/**
	 * 通信状態
	 */
	private boolean connecting = false ;
	
	
	/**
	 * 通常以外のステータス
	 */
	private HttpRequest.Result status = HttpRequest.Result.SUCCESS ;
	
	
	/**
	 * 有効状態
	 */
	private NextStoryInfo.CheckState availability = null ;
	
	
	
	
	/**
	 * 次話情報
	 */
	private NextStoryInfo nextStory = null ;
	
	
	
	
	/**
	 * 次話レスポンスパラメータ
	 */
	private Map<String,String> params = null ;
	
	
	
	
	
	/**
	 * NEXT STORY通信用ＰＵＳクライアント
	 */
	private HttpRequest client = null ;
	
	
	
	
	/**
	 * キャンセルフラグ
	 */
	private boolean cancelled = false ;
	
	
	
	
	/**
	 * 有効チェックのレスポンスハンドラ
	 */
	private CheckResponseHandler checkHandler = new CheckResponseHandler() ;
	
	
	/**
	 * 次話検索のレスポンスハンドラ
	 */
	private SearchResponseHandler searchHandler = new SearchResponseHandler() ;
	
	
	/**
	 * 次話検索キー取得のレスポンスハンドラ
	 */
	private KeyResponseHandler keyHandler = new KeyResponseHandler() ;
	
	
	
	
	
	
	/**
	 * 改行(CRLF)位置の検索
	 * 
	 * @param br
	 * @param pos
	 * @return 改行がなければ-1
	 */
	private static int findLineEnd( byte[] br, int pos ) {
		// Returns the index of the '\r' of the first CRLF at or after pos, or -1; e.g.
		// "VU:a\r\nKEY:b" searched from 0 gives 4. The loop stops one byte short of the end so
		// xx+1 stays in range, so a lone '\r' in the last byte never matches.
		int ret = -1 ;
		
		// empty
		if ( br == null ) return ret ;
		
		// 改行検
		for( int xx=pos ; xx+1<br.length ; xx++ ) {
			if( br[xx] == '\r'
			&&  br[xx+1] == '\n' ) {
				ret = xx ;
				break ;
			}
		}
		return ret ;
	}
	
	
	
	
	/**
	 * 接続状態チェック
	 * 
	 * @throws IllegalStateException
	 */
	private synchronized void ensureNotConnecting() {
		
		// Thrown before the request methods' try blocks, so it reaches the caller rather than
		// turning into a false return.
		if ( connecting ) {
			throw new IllegalStateException( "now connecting..." ) ;
		}
	}
	
	
	
	
	/**
	 * コンストラ
	 * 
	 */
	public  NextStoryClient( String baseUrl ) {
		// One HttpRequest is created here and reused for every request and for cancel().
		this.baseUrl = baseUrl ;
		this.client = new HttpRequest() ;
	}
	
	
	/**
	 * キャンセルさせるぅ
	 */
	public synchronized void cancel() {
		
		// Does nothing when no request is in flight; each new request clears the flag again, so
		// CANCEL only describes the request that was running.
		if( client != null
		&&	isConnecting() ) {
			client.cancel() ;
			cancelled = true ;
		}
	}
	
	
	
	/**
	 * 最終ステータス
	 * 
	 * @return
	 */
	public synchronized HttpRequest.Result getStatus() {
		
		// キャンセルステータスを優先して返す
		if ( cancelled ) {
			// status itself is left untouched, so it still holds whatever the last callback
			// stored.
			return HttpRequest.Result.CANCEL ;
		}
		
		// 通常ステータス
		return status ;
	}
	
	
	
	
	/**
	 * 
	 * 次話情報の取得
	 * 
	 * @return
	 */
	public synchronized NextStoryInfo getNextStory() {
		
		// 次話変数としてのNextStoryInfo
		return nextStory ;
	}
	
	
	
	
	
	
	/**
	 * 次話の情報
	 * 
	 * @return
	 */
	public synchronized Map<String,String> getParams() {
		return params ;
	}
	
	
	
	
	
	
	/**
	 * 
	 * 有効検索結果情報の取得
	 * 
	 * @return
	 */
	public synchronized NextStoryInfo.CheckState getAvailability() {
		return availability ;
	}
	
	
	
	
	
	/**
	 * 通信状態のアクセサ
	 * 
	 * @return
	 */
	public synchronized boolean isConnecting() {
		return connecting ;
	}
	
	
	
	/**
	 * 次話検索
	 * 
	 * @param path
	 * @param cpid
	 * @param locale
	 * @param usr
	 * @param bookno
	 * @return true:成功 false:不成功
	 */
	public synchronized boolean searchNextStory(
		String path, 
		String cpid, 
		String locale,
		String usr,
		String bookno ) {
		
		// 死アンコネクティングいかなる場合のひとも
		ensureNotConnecting() ;
		boolean ret = true ;
		
		// switch agesa の関数＝パパッとかー
		try {
			
			// sanwotatemisetai
			connecting = true ;
			// connecting is raised before execute; a thrown exception lowers it again in the
			// catch, and otherwise the callback's finally block lowers it.
			cancelled = false ;

			// リクエストのパラメタ指示サ
			Map<String,String> rprm ;	rprm = new HashMap<String,String>() ;
			// The argument values go out under the keys cp, name, xid and aid, plus the search
			// mode.
			rprm.put( "cp", 	cpid ) ;
			rprm.put( "name", 	locale ) ;
			rprm.put( "xid", 	usr ) ;
			rprm.put( "aid", 	bookno ) ;
			rprm.put( "mode",   	Command.NEXTSEARCH.getValue() ) ;
			
			// リクエストゴー＞放出あれいしてすたあと
			client.execute( HttpRequest.Protocol.HTTPS, baseUrl, path, HttpRequest.HttpMethod.GET, rprm,
					searchHandler, 5 ) ;
			
			//結果をなくす
			nextStory = null ;
		}
		catch( Exception ex ) {
			// Any exception from building or starting the request lowers connecting so a later
			// request can start, and the method reports false; status is not changed here.
			connecting = false ;
			ret = false ;
		}
		
		// 頼（以来）
		return ret ;
	}
	
	
	
	
	/**
	 * 次話検索のキー取得要請
	 * 
	 * @param path
	 * @param cpid
	 * @param locale
	 * @return true:成功 false:不成功
	 */
	public synchronized boolean requestNextStoryKey(
		String path, 
		String cpid, 
		String locale ) {
		
		// 死アンコネクティングいかなる場合のひとも
		ensureNotConnecting() ;
		boolean ret = true ;
		
		// switch agesa の関数＝パパッとかー
		try {
			
			// sanwotatemisetai
			connecting = true ;
			// Earlier key values are dropped first, so getParams() returns null until the callback
			// stores a complete set.
			params = null ;
			cancelled = false ;

			// リクエストのパラメタ指示サ
			Map<String,String> rprm ;	rprm = new HashMap<String,String>() ;
			// Unlike the search, the key request sends the id under "cpid" and sends no mode
			// parameter.
			rprm.put( "cpid", 	cpid ) ;
			rprm.put( "name", 	locale ) ;
			
			// リクエストゴー＞放出あれいしてすたあと
			client.execute( HttpRequest.Protocol.HTTPS, baseUrl, path, HttpRequest.HttpMethod.GET, rprm,
					keyHandler, 5 ) ;
		}
		catch( Exception ex ) {
			connecting = false ;
			ret = false ;
		}
		
		// 頼（以来）
		return ret ;
	}
	
	
	
	
	
	
	
	
	/**
	 * 有効チェック
	 * 
	 * @param path			コンテキスト起点からのサービス要求パス
	 * @param cpid			コンテンツプロバイダID
	 * @param bookno		配信ブックナンバ
	 * @return true:成功 false:不成功
	 */
	public synchronized boolean checkAvailability( String path, String cpid, String bookno ) {
		
		// アクテノコネ
		if ( availability != null
		&&   availability != NextStoryInfo.CheckState.CHECKING ) {
			// A check only starts while availability is null or CHECKING; once the callback has
			// stored AVAILABLE or UNAVAILABLE, later calls return false without a request. A
			// failed check leaves it null, so it can be retried.
			return false ;
		}
		
		// 死アンコネクティングいかなる場合のひとも
		ensureNotConnecting() ;
		
		// switch agesa の関数＝パパッとかー
		boolean ret = true ;
		// CHECKING is set before execute and stays set if execute throws, which still lets the
		// guard above allow a retry.
		try {
			
			// 状態をスイッチらと
			availability = NextStoryInfo.CheckState.CHECKING ;
			connecting = true ;
			cancelled = false ;

			// リクエストのパラメタ指示サ
			Map<String,String> rprm ;	rprm = new HashMap<String,String>() ;
			rprm.put( "cp", 	cpid ) ;
			rprm.put( "xid", 	bookno ) ;
			// bookno goes out under "xid" here, while the search sends usr under "xid" and bookno
			// under "aid".
			rprm.put( "mode",   	Command.CHECK_NEXTSEARCH_ENABLE.getValue() ) ;
			
			// リクエストゴー＞放出あれいしてすたあと
			client.execute( HttpRequest.Protocol.HTTPS, baseUrl, path, HttpRequest.HttpMethod.GET, rprm, checkHandler, 5 ) ;
		}
		catch( Exception ex ) {
			
			// 接続解除
			connecting = false ;
			ret = false ;
		}
		
		// 頼（以来）
		return ret ;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * 次話検索・取得の通信レスポンスハンドル
	 * 
	 * 
	 */
	private class SearchResponseHandler implements HttpRequest.Callback {

		
		/**
		 * Parses a body of the form "title,url[,more]" into a NextStoryInfo. A leading "ERROR\n",
		 * a null body or any exception while decoding becomes SERVER_ERROR. Locking the outer
		 * instance keeps these writes atomic with respect to the synchronized getters.
		 */
		@Override
		public void onComplete( Result result, byte[] bytes ) {
			
			// アトミックスめーとご
			synchronized( NextStoryClient.this ) {
				
				// あとす
				try {
					
					// ステータスチェク
					status = result ;
					
					// success
					if ( status == HttpRequest.Result.SUCCESS ) {
		
						//単純に"ERROR\n"を引っ張って検出
						if ( bytes != null ) {
							
							//error check
							final String eerr = "ERROR\n" ;
							// elen is the byte length of "ERROR\n", six bytes in an
							// ASCII-compatible default charset; bodies shorter than that skip this
							// check.
							final int elen = eerr.getBytes().length ;
							if ( bytes.length >= elen ) {
								// MS932 is the Windows variant of Shift_JIS; only the first elen
								// bytes are decoded for the comparison.
								String ts = new String( bytes, 0, elen, "MS932" ) ;
								if ( ts.startsWith( eerr ) ) {
									status = Result.SERVER_ERROR ;
								}
							}
							
							//ParseInfomation
							if ( status == Result.SUCCESS ) {
								
								//','まで読み
								String title = null ;
								String url = null ;
								int cpos = -1 ;
								// Only the first comma splits the title from the URL; e.g.
								// "abc,123,x" gives the title "abc".
								for( int xx=0 ; xx<bytes.length ; xx++ ) {
									if( bytes[xx] == ',' ) {
										cpos = xx ;
										break ;
									}
								}
								
								// Without a comma the whole body is the title and url stays null,
								// so the action stays NONE. A body that starts with a comma gives
								// an empty title, and title.charAt(0) below then throws into the
								// outer catch, giving SERVER_ERROR.
								if( cpos != -1 ) {
									
									//ＴＩＴＬＥ取得
									title = new String( bytes, 0, cpos, "MS932" ) ;
									
									//ＵＲＬ取得
									if( bytes.length-(cpos+1) > 0 ) {
										// When the body ends right after the comma, this block is
										// skipped and url stays null.
										int nnx = cpos+1 ;	//','の次と言う意味
										int npos = -1 ;
										for( int xx=nnx ; xx<bytes.length ; xx++ ) {
											if( bytes[xx] == ',' ) {
												npos = xx ;
												break ;
											}
										}
										
										// The URL runs from after the first comma to the second
										// comma or the end of the body; "abc,123,x" gives "123",
										// which becomes a READ action below.
										if( npos == -1 ) {
											//','が見つかんない＝最後まで
											url = new String( bytes, nnx, bytes.length-nnx, "MS932" ) ;
											
										} else {
											//','が見つかった
											url = new String( bytes, nnx, npos - nnx, "MS932" ) ;
										}
									}
								} else {
									//','が見つかんない＝全体がテキスト
									title = new String( bytes, "MS932" ) ;
								}
								
								
								//URL,文字列判断
								int lang = (Locale.getDefault().equals(Locale.JAPAN)) ? 0 : 1 ;

								
								
								
								//テキストの決定
								String txt = null ;
								//初期コマンドパース
								if ( title.charAt(0) == '#'
								&&   title.length() == 2 ) {
									// A two-character title starting with '#' is a message code:
									// "#1" picks messages[lang][1], where lang is 0 under
									// Locale.JAPAN and 1 otherwise.
									try {
										int numid = Integer.parseInt( title.substring( 1 ) ) ;
										
										//ローカルテキストに存在
										if ( numid < messages[0].length ) {
											// Codes 0 to 2 fit the three message columns; e.g.
											// "#2" gives "There is Next Story" under a
											// non-Japanese locale.
											txt = messages[ lang ][ numid ] ;
										}
										//該当なし
										else {
											// Codes 3 to 9 fall back to the failure message and
											// drop the URL, so the action becomes NONE.
											txt = messages[ lang ][ 0 ] ;
											// 無視
											url = null ;
										}
									}catch ( Exception ex ) {
										// A non-numeric code such as "#a" makes parseInt throw and
										// is then handled like an ordinary title.
										if ( title.startsWith( "none" ) ) {
											// noneフラグ
											// 該当なし
											txt = messages[ lang ][ 0 ] ;
										} else {
											txt = BitmapUtil.unescapeNewlines( title ) ;
										}
									}
								}
								//通常文字列を世定
								else {
									if ( title.startsWith( "none" ) ) {
										// noneフラグ
										// 該当なし
										txt = messages[ lang ][ 0 ] ;
									} else {
										txt = BitmapUtil.unescapeNewlines( title ) ;
									}
								}
								
								//文字検出
								NextStoryInfo.ActionType act = NextStoryInfo.ActionType.NONE ;
								if ( url != null ) {
									String parsed = url.toLowerCase() ;
									if ( parsed.startsWith( "http://" )
									||   parsed.startsWith( "https://" ) ) {
										act = NextStoryInfo.ActionType.CONNECT_URL ;
									} else if ( !url.equals( "none" ) ) {									
										act = NextStoryInfo.ActionType.READ ;
									}
								}
								
								// ステータス
								nextStory = new NextStoryInfo( url, act, txt, getStatus() ) ;	//現在の取得結果を写す
							}
						}
						//empty...
						else {
							// A successful transfer with no body counts as a server error, and
							// nextStory is not set.
							status = Result.SERVER_ERROR ;
						}
					}
					
					// not success
					else {
						
						//次話のステータスヌル
						nextStory = null ;
					}
				}
				// error
				catch( Exception ex ) {
					
					//次話のステータスヌル
					nextStory = null ;
					
					// あくせる
					status = HttpRequest.Result.SERVER_ERROR ;
				}
				//止められない！！！
				finally {
					// connecting is lowered on every path, including exceptions, so a new request
					// can start once this callback returns.
					connecting = false ;
				}
			}
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * 次話検索キー取得の通信レスポンスハンドル
	 * 
	 * 
	 */
	private class KeyResponseHandler implements HttpRequest.Callback {

		
		/**
		 * Parses CRLF-terminated lines "VU:<value>" and "KEY:<value>" into params under "vu" and
		 * "key". The result is kept only when both keys are present; otherwise params is null and
		 * status is SERVER_ERROR.
		 */
		@Override
		public void onComplete( Result result, byte[] bytes ) {
			
			// アトミックスめーとご
			synchronized( NextStoryClient.this ) {
				
				// あとす
				try {
					
					// ステータスチェク
					status = result ;
					
					// success
					if ( status == HttpRequest.Result.SUCCESS ) {
		
						//単純に"ERROR\n"を引っ張って検出
						if ( bytes != null ) {
							
							//error check
							final String eerr = "error:" ;
							// A body starting with "ERROR\n" is a server error; bodies shorter
							// than six bytes skip this check.
							final int elen = eerr.getBytes().length ;
							if ( bytes.length >= elen ) {
								String ts = new String( bytes, 0, elen, "MS932" ) ;
								if ( ts.startsWith( "ERROR\n" ) ) {
									status = Result.SERVER_ERROR ;
								}
							}
							
							//ParseHeader
							if ( status == Result.SUCCESS ) {
								
								//'\n'まで読み
								int ppos = 0 ;
								// Worked example: "VU:a\r\nKEY:b\r\n" first gives pos 4 and the
								// line "VU:a", then ppos 6, pos 11 and "KEY:b", then ppos 13 and
								// -1, which ends the loop.
								int pos = findLineEnd( bytes, ppos ) ;
								
								//loading
								params = new HashMap<String,String>( responseKeys.length ) ;
								// The loop ends at an empty line (a CRLF right at ppos), at a CRLF
								// at index 0, or when no CRLF follows, so a last line without CRLF
								// is ignored.
								while ( pos > 0
								&& 		pos != ppos ) {
									
									//tokenってくる
									String line = new String( bytes, ppos, pos - ppos, "MS932" ) ;
									
									//キー類判定
									int rkey = -1 ;
									// Prefixes are matched case-sensitively in table order. A line
									// matching none leaves rkey at -1, so the array access below
									// throws and the catch turns the response into SERVER_ERROR.
									for( int xx=0 ; xx<responseKeys.length ; xx++ ) {
										if ( line.startsWith( responseKeys[xx][0] ) ) {
											rkey = xx ;
											break ;
										}
									}
									
									//切り抜いてションうするわけちゃー
									String rname = responseKeys[rkey][1] ;
									// The value is everything after the prefix; e.g. "KEY:b"
									// stores "b" under "key".
									String rval = line.substring( responseKeys[rkey][0].length() ) ;
									
									//insertありかなしか
									if ( params.containsKey( rname ) ) {
										// A repeated key throws and discards the whole parse.
										throw new Exception( "Duplicate key : "+rname ) ;
									}
									params.put( rname, rval ) ;
									
									//next...
									ppos = pos + 2 ;
									// ppos skips the two CRLF bytes before the next search.
									pos = findLineEnd( bytes, ppos ) ;
								}
							}
						}
				
						//パラメタチェクー
						if ( params == null 
						||   !params.containsKey("vu")
						||   !params.containsKey("key") ) {
							
							// This also covers a null body, because params then still holds the
							// null set when the request started.
							status = HttpRequest.Result.SERVER_ERROR ;
							params = null ;
						}
					}
					
					// not success
					else {
						
						//次話のステータスヌル
						params = null ;
					}
				}
				// error
				catch( Exception ex ) {
					
					//次話のステータスヌル
					params = null ;
					
					// あくせる
					status = HttpRequest.Result.SERVER_ERROR ;
				}
				//止められない！！！
				finally {
					connecting = false ;
				}
			}
		}
	}
	
	
	
	
	
	

	
	
	/**
	 * 有効チェックの通信レスポンスハンドル
	 * 
	 * 
	 */
	private class CheckResponseHandler implements HttpRequest.Callback {

		
		
		/**
		 * Reads the first MS932 character of the body and maps it through availabilityMap.
		 * availability is cleared first, so a non-success result, an exception or an unknown
		 * character leaves it null, and checkAvailability will run again.
		 */
		@Override
		public void onComplete( Result result, byte[] bytes ) {
			
			// アトミックスめーとご
			synchronized( NextStoryClient.this ) {
				
				// クリア
				availability = null ;
				
				// あとす
				try {
					
					// ステータスチェク
					status = result ;
					// A non-success result is only stored in status. An empty body makes substring
					// throw and a null body makes the String constructor throw; both end in
					// SERVER_ERROR through the catch.
					if ( status == HttpRequest.Result.SUCCESS ) {
		
						// 有効状態抜き取る
						String astr ;	astr = new String( bytes, "MS932" ) ;
						
						// api: 先頭一文字
						String b ;	b = astr.substring( 0, 1 ) ;

						// キーチェック
						if ( availabilityMap.containsKey( b ) ) {
							// e.g. a body beginning "1" gives AVAILABLE and one beginning "0"
							// gives UNAVAILABLE.
							availability = ( availabilityMap.get( b ) ) ? NextStoryInfo.CheckState.AVAILABLE : NextStoryInfo.CheckState.UNAVAILABLE ;
						} else {
							// Any other first character, such as "2", is a server error with
							// availability left null.
							status = HttpRequest.Result.SERVER_ERROR ;
						}
					}
				}
				// error
				catch( Exception ex ) {
					
					// あくせる
					status = HttpRequest.Result.SERVER_ERROR ;
				}
				//止められない！！！
				finally {
					// Lowered on every path so the next request can start.
					connecting = false ;
				}
			}
		}
	}
}

/*
 * Turns an ErrorCode into a localized string by reading a static int field, named by the code's
 * resource name, from a given resource class and passing that id to the Context's resources. The
 * static lookup does the work; an instance only stores a Context and class so repeated lookups can
 * pass just the code.
 */
package jp.co.telteno.android.bsreader.exception;

import android.content.Context;

import java.lang.reflect.Field;

import app.log.LogUtil;

public class ResourceStringResolver {
	/** メッセージ解決に使用するContext */
	private Context context = null;
	/** メッセージ解決に使用するテーブルを持つリソースクラス */
	private Class<?> targetClass = null;
	
	public ResourceStringResolver(Context aContext, Class<?> aClass) {
		this.context = aContext;
		this.targetClass = aClass;
	}
	
	/**
	 * リソースクラスのフィールドによるリソース文字列のルックアップ.
	 * 
	 * @param aErrorCode
	 *            エラーコード
	 * @return 対応するリソース文字列、またはnull
	 */
	public static final String lookupString(Context aContext, Class<?> aClass, ErrorCode aErrorCode) {
		String result = null;
		if( aClass==null || aContext==null || aErrorCode==null ) {
			return result;
		}
			
		Field field = null;
		int resourceId = -1;
		try {
			// getField finds only public fields; a missing or unreadable field is logged and
			// leaves resourceId at -1.
			field = aClass.getField(aErrorCode.getResourceName());
			resourceId = field.getInt(null);
		} catch (Exception e) {
			LogUtil.logException(ResourceStringResolver.class.getSimpleName(), e);
		}
		// Lookup failure ends in null rather than an exception, as do the null arguments checked
		// above.
		if( field==null || resourceId==-1 ) {
			return result;
		}

		// getString can still throw if the id does not name a string resource.
		result = aContext.getResources().getString(resourceId);
		return result;
	}
	
	public String lookupStoredString(ErrorCode aErrorCode) {
		return lookupString( this.context, this.targetClass, aErrorCode );
	}
}

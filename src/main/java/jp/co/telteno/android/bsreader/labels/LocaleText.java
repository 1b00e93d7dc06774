/*
 * Picks the display string for a menu command or dialog based on the default locale. When the
 * default equals Locale.JAPAN, the command's label and the dialog's own text or texts are used.
 * Otherwise the command's name is used, and for dialogs the UiText constant with the same name as
 * the DialogText is looked up, falling back to the dialog's own strings when no such constant
 * exists.
 */
package jp.co.telteno.android.bsreader.labels;

import java.util.Locale;

public class LocaleText {
	
	// MenuCommand
    public static String localizedText( MenuCommand cmd ){
    	// Locale.equals also compares the country, so a default of plain Japanese with no country
    	// takes the non-Japanese path.
    	if(Locale.JAPAN.equals(Locale.getDefault())){
    		return getJapaneseText( cmd );
    	}
    	else{
    		return getDefaultText( cmd );
    	}
    }
    
    private static String getJapaneseText( MenuCommand cmd ){
    	return cmd.getLabel();
    }

    private static String getDefaultText( MenuCommand cmd ){
    	return cmd.getName();
    }
    
    
    // DialogText
    public static String localizedTitle( DialogText diag ){
    	if(Locale.JAPAN.equals(Locale.getDefault())){
    		return getJapaneseTitle( diag );
    	}
    	else{
    		return getEnumText( diag );
    	}
    }
    
    private static String getJapaneseTitle( DialogText diag ){
    	return getKeyTitle( diag );
    }

    private static String getKeyTitle( DialogText diag ){
        return diag.getText();
    }

    
    // UiText
    private static String getEnumText( DialogText diag ){
    	String value = null;
    	try {
    		// UiText.valueOf throws when no constant carries this DialogText's name; the catch
    		// then uses the dialog's own text.
    		value = UiText.valueOf( diag.toString() ).getText();
		} catch (Exception e) {
			value = getKeyTitle( diag );
		}
		return value;
    }

    
    
    // DialogText
	public static String[] localizedValues( DialogText diag ) {
    	if(Locale.JAPAN.equals(Locale.getDefault())){
    		return getJapaneseValues( diag );
    	}
    	else{
    		return getEnumValues( diag );
    	}
	}
    
    // default
    private static String[] getKeyValues( DialogText diag ){
        return diag.getTexts();
    }
    
    // UiText
    private static String[] getEnumValues( DialogText diag ){
    	String[] values = null;
    	try {
    		// A matching constant built with the single-text constructor has no values array, so
    		// this returns null without reaching the fallback.
    		values = UiText.valueOf( diag.toString() ).getValues();
		} catch (Exception e) {
			values = getKeyValues( diag );
		}
		return values;
    }
    
    private static String[] getJapaneseValues( DialogText diagBase ){
    	return getKeyValues( diagBase );
    }
    
}

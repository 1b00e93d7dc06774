/*
 * Builds the option menu from a flag array indexed by MenuCommand ordinal. Each non-zero flag adds
 * an item whose id is the ordinal, with a localized label, a shortcut and an icon from the
 * layout's tileBuffer.
 */
package jp.co.telteno.android.bsreader.dialog;

import android.view.Menu;

import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

/** メニュー生成を担当 */
public class MenuBuilder
{
    DisplayLayout reader = null;

    /** コンストラクタ */
    public MenuBuilder(DisplayLayout host) {
        reader = host;
    }

    private void addMenuItems(Menu menu, int[] commands) {
        int max = MenuCommand.values().length;
        MenuCommand[] values = MenuCommand.values();
        // commands must hold at least as many entries as MenuCommand has values, or this loop
        // reads past its end.
        for(int i = 0; i < max; i ++) {
            if(commands[i] != 0) {
                addItem(menu, i, LocaleText.localizedText(values[i]), values[i].getShortcut());
            }
        }
    }
    private void addItem(Menu menu, int command, String menuLabel, char shortcutValue) {
        menu.add(0, command, 0, menuLabel)
                .setAlphabeticShortcut(shortcutValue)
                .setIcon(reader.tileBuffer[command].getDrawable());
    }

    /** メニューに空の項目を追加する */
    public void addBlankItem(Menu menu) {
        if(menu != null) {
            menu.add("");
        }
    }

    /** オプションメニューを作成 */
    public void buildMenu(Menu menu, int[] commands) {
        addMenuItems(menu, commands);
    }
}

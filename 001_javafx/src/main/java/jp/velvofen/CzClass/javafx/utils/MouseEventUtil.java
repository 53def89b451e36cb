/*
 * Returns true only when the button is primary and the click count is exactly 2, so a rapid third
 * click (count 3) gives false.
 */
package jp.velvofen.CzClass.javafx.utils;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class MouseEventUtil {

    //プライマリボタンダブルクリック
    /**
     * プライマリボタンのダブルクリック検出
     * 
     * @param event マウスイベント
     * @return プライマリボタンでダブルクリックされた場合true、それ以外false
     */
     public static boolean checkPrimaryDoubleClicked(final MouseEvent event) {
        return (MouseButton.PRIMARY==event.getButton() && 2 == event.getClickCount());
    }
}

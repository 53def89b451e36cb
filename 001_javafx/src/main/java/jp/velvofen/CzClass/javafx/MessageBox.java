/*
 * Shows modal dialogs over a parent window from FXML layouts, through static methods that forward
 * to one private instance. Each dialog builds a new stage, loads its layout, and hands the stage
 * and message to the layout's controller. It then blocks in showAndWait until the dialog closes.
 * The yes/no variant then maps the controller's flag to YES or NO. If a layout fails to load, the
 * error is logged and nothing is shown, and the yes/no variant returns NO.
 */
package jp.velvofen.CzClass.javafx;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * メッセージボックス・YesNoダイアログ表示用シングルトンクラス
 * 
 */
public class MessageBox {
    private static final MessageBox mMessageBox = new MessageBox();
    /**
     * Return values of showYesNoDlg; callers compare against these rather than a boolean.
     */
    public static final int YES = 1;
    public static final int NO = 0;
    
    private MessageBox() {
    } 
    
    /**
     * メッセージボックス表示
     * 
     * @param parentWindow 親ウィンドウ
     * @param message メッセージ
     * @param title タイトル
     */
    private void showMsgBoxDlg(final Window parentWindow, final String message, final String title) {
        Stage stage = new Stage();
        // initOwner, initModality and initStyle must all run before the stage is first shown.
        // WINDOW_MODAL blocks input only to the owner's window chain, not to unrelated windows.
        stage.initOwner(parentWindow);
        stage.setTitle(title);
        stage.setResizable(false);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initStyle(StageStyle.UTILITY);
        // getResource resolves the bare name against this class's package, so the .fxml file must
        // sit beside MessageBox on the classpath.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLMessageBox.fxml"));
        Parent root;
        try {
            root = loader.load();
        } catch (IOException ex) {
            Logger.getLogger(MessageBox.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        MessageBoxController controller = loader.getController();
        // The controller's button handler closes this stage, so it must be set before the dialog
        // is shown.
        controller.setStage(stage);
        controller.setMessage(message);
        Scene sence = new Scene(root);
        stage.setScene(sence);
        stage.showAndWait();
    }

    /**
     * メッセージボックス表示
     * 
     * @param parentWindow 親ウィンドウ
     * @param message メッセージ
     * @param title タイトル
     */
    public static void show(final Window parentWindow, final String message, final String title) {
        mMessageBox.showMsgBoxDlg(parentWindow, message, title);
    }

    /**
     * YesNoダイアログを表示する。
     * 
     * @param parentWindow 親ウィンドウ
     * @param message メッセージ
     * @param title タイトル
     * @return 押下されたボタン(YES or NO)
     */
    private int showYesNoDlgCore(final Window parentWindow, final String message, final String title) {
        Stage stage = new Stage();
        stage.initOwner(parentWindow);
        stage.setTitle(title);
        stage.setResizable(false);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initStyle(StageStyle.UTILITY);
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLYesNoDlg.fxml"));
        Parent root;
        try {
            root = loader.load();
        } catch (IOException ex) {
            Logger.getLogger(MessageBox.class.getName()).log(Level.SEVERE, null, ex);
            return NO;
        }
        FXMLYesNoDlgController controller = loader.getController();
        controller.setStage(stage);
        controller.setMessage(message);
        Scene sence = new Scene(root);
        stage.setScene(sence);
        // Blocks until the stage closes, so the flag read next is already final: true only after
        // the Yes handler ran.
        stage.showAndWait();
        if (controller.getRetCode()) {
            return YES;
        } else {
            return NO;
        }
    }

    /**
     * 
     * YesNoダイアログを表示する。
     * 
     * @param parentWindow 親ウィンドウ
     * @param message メッセージ
     * @param title タイトル
     * @return 押下されたボタン(YES or NO)
     */
    public static int showYesNoDlg(final Window parentWindow, final String message, final String title) {
        return mMessageBox.showYesNoDlgCore(parentWindow, message, title);
    }

}

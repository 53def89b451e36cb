/*
 * Starts the editor window: it loads the FXML, passes the stage to its controller, refuses close
 * requests while the controller reports a running task, closes the database once the window is
 * hidden, and then shows the window.
 */
package jp.velvofen.kobocolediter;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Koboコレクション編集アプリケーション
 *
 */
public class KoboColEditer extends Application
{

    @Override
    public void start(Stage stage) throws Exception
    {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLDocument.fxml"));
        Parent root = loader.load();
        FXMLDocumentController controller = loader.getController();
        // The controller receives the stage before the window is shown.
        controller.setStage(stage);

        // 処理中は閉じさせない
        stage.setOnCloseRequest(event ->
        {
            if (controller.isRunningTask())
            {
                // Consuming the close request keeps the window open.
                event.consume();
            }
        });
        // 閉じるメニューで閉じた場合も含めてDBを閉じる
        stage.setOnHidden(event -> controller.closeDB());

        stage.setScene(new Scene(root));
        stage.setTitle("Koboコレクション編集");
        stage.show();
    }

    public static void main(String[] args)
    {
        launch(args);
    }
}

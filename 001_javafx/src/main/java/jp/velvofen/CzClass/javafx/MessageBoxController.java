/*
 * Backs the plain message dialog: after loading, the caller supplies the stage and the message
 * text. The single button's handler closes that stage, which ends the caller's showAndWait.
 */
package jp.velvofen.CzClass.javafx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class MessageBoxController implements Initializable {
    @FXML
    private Label mMessage;
    private Stage mStage;

    public void setStage(final Stage stage) {
        mStage = stage;
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }   
    
    @FXML
    private void handleButtonAction(ActionEvent event) {
        // Requires setStage to have been called first; mStage is otherwise null.
        mStage.close();
    }

    public void setMessage(final String message) {
        mMessage.setText(message);
    }
}

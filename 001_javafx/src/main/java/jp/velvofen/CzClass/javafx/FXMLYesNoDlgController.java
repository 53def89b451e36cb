/*
 * Backs the yes/no dialog: once the FXML loader has injected mMessage, the caller passes in the
 * stage and the message, and each button handler records the choice in retCode and then closes the
 * stage. After showAndWait returns, the caller reads the choice through getRetCode.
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
public class FXMLYesNoDlgController implements Initializable {
    @FXML
    private Label mMessage; 
    private Stage mStage;
    /**
     * Stays false if the window is closed without either button, so that case reads as No.
     */
    private boolean retCode = false;
 
    public void setStage(final Stage stage) {
        mStage = stage;
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }   
    
    public void setMessage(final String message) {
        mMessage.setText(message);
    }
    
    @FXML
    private void handleYesAction(ActionEvent event) {
        retCode = true;
        mStage.close();
    }

    @FXML
    private void handleNoAction(ActionEvent event) {
        retCode = false;
        mStage.close();
    }
    
    public boolean getRetCode() {
        return retCode;
    }
}

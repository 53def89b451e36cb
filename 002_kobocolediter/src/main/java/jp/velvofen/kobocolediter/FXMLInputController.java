/*
 * Backs the modal name-entry dialog. The caller sets the stage and the initial text, waits for the
 * window to close, and then reads getRetCode and getText.
 */
package jp.velvofen.kobocolediter;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class FXMLInputController implements Initializable
{
    private boolean retCode = false;
    /**
     * Filled only by OK, so getText returns null unless OK was pressed.
     */
    private String text;
    private Stage stage;

    @FXML
    private TextField textField;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
    }

    public boolean getRetCode()
    {
        return retCode;
    }

    /**
     * textField is injected during FXML loading, so this only works after load.
     */
    public void setText(String text)
    {
        textField.setText(text);
    }

    public String getText()
    {
        return text;
    }

    public void setStage(Stage stage)
    {
        this.stage = stage;
    }

    @FXML
    private void handleOKAction(ActionEvent action)
    {
        retCode = true;
        // The field is read at the moment OK is pressed, and the value is kept for the caller
        // after the window closes.
        this.text  = textField.getText();
        stage.close();
    }

    @FXML
    private void handleCancelAction(ActionEvent action)
    {
        retCode = false;
        stage.close();
    }
}

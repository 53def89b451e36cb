/*
 * Backs a modal picker dialog in which the user chooses contents from a table. The caller injects
 * the stage and a content list. The table shows six property columns and allows several rows to be
 * selected. OK or Cancel records a return code and closes the stage. After the window closes, the
 * caller reads getRetCode and, when it is true, getSelectedList. setStage must be called before
 * either button is pressed, because both handlers close that stage.
 */
package jp.velvofen.kobocolediter;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class FXMLContentsListController implements Initializable
{
    /**
     * Stays false unless OK is pressed, so closing the window any other way reads as a cancel to
     * the caller.
     */
    private boolean retCode = false;
    private Stage stage;
    private ObservableList<KoboContent> contentsList;
    /**
     * Null until OK is pressed.
     */
    private List<KoboContent> retList;

    @FXML
    private TableView<KoboContent> contentsTableView;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // IDはいらないので表示しない
        TableColumn<KoboContent, String> titleCol = new TableColumn<>("タイトル");
        // PropertyValueFactory looks up each value by property name on KoboContent, so these names
        // must match its getters or property methods, or the cells stay empty.
        titleCol.setCellValueFactory(new PropertyValueFactory<>("title"));
        TableColumn<KoboContent, String> attributionCol = new TableColumn<>("著者");
        attributionCol.setCellValueFactory(new PropertyValueFactory<>("attribution"));
        TableColumn<KoboContent, String> publisherCol = new TableColumn<>("出版社");
        publisherCol.setCellValueFactory(new PropertyValueFactory<>("publisher"));
        TableColumn<KoboContent, String> seriesCol = new TableColumn<>("シリーズ");
        seriesCol.setCellValueFactory(new PropertyValueFactory<>("series"));
        TableColumn<KoboContent, String> subtitleCol = new TableColumn<>("サブタイトル");
        subtitleCol.setCellValueFactory(new PropertyValueFactory<>("subtitle"));
        TableColumn<KoboContent, String> seriesNumberCol = new TableColumn<>("巻");
        seriesNumberCol.setCellValueFactory(new PropertyValueFactory<>("seriesNumber"));
        // The array order sets the column order from left to right, which differs from the order
        // in which the columns were created.
        contentsTableView.getColumns().setAll(new TableColumn[]
        {
            titleCol, seriesNumberCol, subtitleCol, seriesCol, attributionCol, publisherCol
        });

        // 自動リサイズ
        contentsTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Multiple selection lets a single OK return several contents at once.
        contentsTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    public void setStage(Stage stage)
    {
        this.stage = stage;
    }

    public boolean getRetCode()
    {
        return retCode;
    }

    public void setContentsList(List<KoboContent> datas)
    {
        // observableList wraps the given list instead of copying it, so the table shows the
        // caller's list itself.
        contentsList = FXCollections.observableList(datas);
        contentsTableView.setItems(contentsList);
    }

    public List<KoboContent> getSelectedList()
    {
        return retList;
    }

    @FXML
    private void handleOkAction(ActionEvent event)
    {
        retCode = true;

        // 選択中の項目を呼び出し元へ返す
        // This is the selection model's own list, which the caller reads after the dialog has
        // closed.
        retList = contentsTableView.getSelectionModel().getSelectedItems();

        stage.close();
    }

    @FXML
    private void handleCancelAction(ActionEvent event)
    {
        retCode = false;
        stage.close();
    }
}

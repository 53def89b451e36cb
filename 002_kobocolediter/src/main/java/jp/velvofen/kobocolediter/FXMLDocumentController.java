/*
 * Drives the main window for editing shelves (collections) in a .sqlite database file. Opening a
 * file loads all contents and shelves, selecting a shelf loads that shelf's contents into the
 * table, and the buttons add or delete shelves and shelf contents. Each database action runs on a
 * new single-thread executor and posts its results back to the FX thread with Platform.runLater.
 * runningTask is set true before each job and false when the job ends, which disables the whole
 * pane and switches the cursor. The db object, the shelf list and the two content lists are shared
 * between these jobs and the handlers.
 */
package jp.velvofen.kobocolediter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import jp.velvofen.CzClass.javafx.MessageBox;

/**
 * FXML Controller class
 *
 */
public class FXMLDocumentController implements Initializable
{

    @FXML
    private ListView<KoboShelf> collectionListView;
    @FXML
    private TableView<KoboContent> selectedContentsTableView;
    /**
     * Root pane whose disable state is bound to runningTask in initialize, so every control in it
     * is locked while a job runs.
     */
    @FXML
    private AnchorPane aPaine;
    @FXML
    private Button addCollectionButton;
    @FXML
    private Button delCollectionButton;
    @FXML
    private Button addContentsButton;
    @FXML
    private Button delContentsButton;

    private Stage stage;
    /**
     * All contents of the open database, handed to the picker dialog by handleAddContents; it
     * stays null until handleOpenAction has loaded a file.
     */
    private ObservableList<KoboContent> contentsList;
    /**
     * Shelves currently shown in the list; handleAddCollectionAction checks new names against it.
     */
    private ObservableList<KoboShelf> collectionList;
    /**
     * Contents of the selected shelf as last loaded; delCollection receives it together with the
     * shelf.
     */
    private ObservableList<KoboContent> selectedContentsList;
    /**
     * True while a background job runs; observed by the pane binding and by the cursor listener
     * set up in initialize.
     */
    private final BooleanProperty runningTask = new SimpleBooleanProperty(false);
    /**
     * Its openProperty drives the button bindings made in initialize; closeDB replaces it with
     * null.
     */
    private KoboDB db = new KoboDB();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {        
        // IDはいらないので表示しない
        TableColumn<KoboContent, String> titleCol = new TableColumn<>("タイトル");
        // Same six columns, property names and order as the picker table; the names must match
        // KoboContent.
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
        selectedContentsTableView.getColumns().setAll(new TableColumn[]
        {
            titleCol, seriesNumberCol, subtitleCol, seriesCol, attributionCol, publisherCol
        });

        // 自動リサイズ
        selectedContentsTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Multiple selection lets one delete remove several contents from the shelf.
        selectedContentsTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // 実行中はすべてのUI操作を無効化
        aPaine.disableProperty().bind(runningTask);  

        // コレクション選択変更時にそのコレクションを構成しているコンテンツを表示する
        collectionListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
        {
            // Runs on the FX thread for each change of the shelf selection, including the
            // clearSelection done in handleAddCollectionAction.
            System.out.println("selectedItemProperty:" + newValue);

            // A null selection empties the table at once without starting a database job or
            // touching runningTask.
            if (newValue == null)
            {
                selectedContentsTableView.setItems(null);
                return;
            }

            // マルチスレッド化
            runningTask.setValue(true);

            // A fresh executor is made for each selection, and its one job runs the query off the
            // FX thread.
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.submit(() ->
            {
                try
                {
                    // newValue is captured by the lambda, so the query uses the shelf that was
                    // selected when this job was submitted.
                    List<KoboContent> datas = db.getSelectedContentList(newValue.getID());
                    Platform.runLater(() ->
                    {
                        // Table items may only be changed on the FX thread, hence runLater.
                        selectedContentsList = FXCollections.observableList(datas);
                        selectedContentsTableView.setItems(selectedContentsList);
                    });
                } catch (SQLException ex)
                {
                    // The error is logged and the UI reset is posted to the FX thread; the return
                    // below still runs the finally block.
                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    // 前のコレクションの内容を残さない
                    Platform.runLater(() ->
                    {
                        selectedContentsList = FXCollections.observableArrayList();
                        selectedContentsTableView.setItems(selectedContentsList);
                        MessageBox.show(stage, "DBの読み込みに失敗しました。", "コレクション選択");
                    });
                    return;
                } finally
                {
                    // いきなり終了させるとタスクが完全に終わらないので下記を実行
                    service.shutdown();
                    // runningTask is changed through runLater because its listeners touch the
                    // scene and the bound pane. Since it is queued after the table update, the
                    // flag clears only after the rows are in place.
                    Platform.runLater(() -> runningTask.setValue(false));
                }
            });
        });

        // ボタン
        // DBを開いているかどうかで制御
        addCollectionButton.disableProperty().bind(Bindings.not(db.openProperty()));
        // Deleting a shelf or adding contents needs an open database and a selected shelf;
        // selectedIndex is -1 when no shelf is selected.
        delCollectionButton.disableProperty().bind(Bindings.or(Bindings.not(db.openProperty()), 
                Bindings.equal(-1, collectionListView.getSelectionModel().selectedIndexProperty())));
        addContentsButton.disableProperty().bind(Bindings.or(Bindings.not(db.openProperty()), 
                Bindings.equal(-1, collectionListView.getSelectionModel().selectedIndexProperty())));
        // Deleting contents needs an open database and at least one selected row in the contents
        // table.
        delContentsButton.disableProperty().bind(Bindings.or(Bindings.not(db.openProperty()), 
                Bindings.equal(-1, selectedContentsTableView.getSelectionModel().selectedIndexProperty())));

        // タスクの実行状態が変更されたらマウスカーソルを変更する
        runningTask.addListener((observable) ->
        {
            // The flag can change before the stage has a scene; the cursor is then left alone.
            if (stage.getScene() == null)
            {
                return;
            }
            
            stage.getScene().setCursor(runningTask.getValue() ? Cursor.WAIT : Cursor.DEFAULT);
        });
    }

    /**
     * Must be called before any job starts or any dialog is shown, since the cursor listener and
     * the dialogs all read stage.
     */
    void setStage(Stage stage)
    {
        this.stage = stage;
    }

    /**
     * 開くメニュー
     * @param event 
     */
    @FXML
    private void handleOpenAction(ActionEvent event)
    {
        // ファイル選択ダイアログ
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("開く");
        fileChooser.getExtensionFilters().add
        (
            new FileChooser.ExtensionFilter("データベースファイル", "*.sqlite")
        );
        // showOpenDialog blocks until the user picks a file or cancels; null means cancelled, and
        // then nothing happens.
        File selectedFile = fileChooser.showOpenDialog(stage);

        if (selectedFile != null)
        {
            // マルチスレッド化
            runningTask.setValue(true);

            ExecutorService service = Executors.newSingleThreadExecutor();
            service.submit(() ->
            {
                try
                {
                    // Opening the file and both list reads run on the worker thread, and the UI is
                    // updated only after all three succeed.
                    db.openDB(selectedFile.toString());
                    List<KoboContent> datas = db.getContentList();
                    List<KoboShelf> collectionDatas = db.getShelfList();

                    // 終了後にUI表示
                    Platform.runLater(() ->
                    {
                        // contentsList wraps the full content list for the picker, while
                        // collectionList copies the shelves into a new observable list.
                        contentsList = FXCollections.observableList(datas);
                        collectionList = FXCollections.observableArrayList(collectionDatas);
                        collectionListView.setItems(collectionList);
                    });
                } catch (SQLException ex)
                {
                    // Any SQLException from opening or from either query lands here, and lists
                    // already shown in the UI are left as they were.
                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    // 一覧を読めなかったDBは閉じてボタンを無効に戻す
                    db.close();
                    Platform.runLater(() -> MessageBox.show(stage, "DBを開けませんでした。", "開く"));
                } finally
                {
                    // いきなり終了させるとタスクが完全に終わらないので下記を実行
                    service.shutdown();
                    Platform.runLater(() -> runningTask.setValue(false));
                }
                
                // The return value makes this lambda a Callable; the Future that submit returns is
                // not kept.
                return null;
            });
        }
    }

    /**
     * 閉じるメニュー
     * @param event 
     */
    @FXML
    private void handleCloseAction(ActionEvent event)
    {
        // Only closes the window; the database is closed separately through closeDB.
        stage.close();
    }

    /**
     * Lets outside code ask whether a background job is still running.
     */
    boolean isRunningTask()
    {
        return runningTask.getValue();
    }

    /**
     * コレクション追加ボタンを押した後の処理
     * @param action 
     */
    @FXML
    private void handleAddCollectionAction(ActionEvent action)
    {
        // 追加するコレクション名を入力
        String name = showInputDlg("");
        // An empty result covers Cancel, a dialog that failed to load and an empty entry alike,
        // and none of them changes anything.
        if (!name.isEmpty())
        {
            // 既存コレクションと同じ名前は認めない
            long count = collectionList.stream().filter(shelf -> shelf.getInternalName().equals(name) || shelf.getName().equals(name)).count();
            if (count == 0)
            {
                // マルチスレッド化
                runningTask.setValue(true);

                ExecutorService service = Executors.newSingleThreadExecutor();
                service.submit(() ->
                {
                    try
                    {
                        // The shelf list is read again after the insert, so the list view reflects
                        // the database rather than a local guess.
                        db.addCollection(name);
                        List<KoboShelf> datas = db.getShelfList();

                        // 終了後にUI表示
                        Platform.runLater(() ->
                        {
                            collectionList = FXCollections.observableList(datas);
                            collectionListView.setItems(collectionList);
                            // 選択で始まる読み込みジョブより先に、この追加ジョブの実行中を解除する
                            runningTask.setValue(false);

                            // 新しく追加されたコレクションをリスト上でも選択状態に
                            collectionListView.getSelectionModel().clearSelection();
                            // The new shelf is found by display name only and the first match is
                            // selected; selecting it fires the selection listener, which loads its
                            // contents in a new job.
                            Optional<KoboShelf> obj = collectionList.stream().filter(shelf -> shelf.getName().equals(name)).findFirst();
                            // If no shelf has that name, nothing is selected, and the earlier
                            // clearSelection has already emptied the table.
                            if (obj.isPresent())
                            {                                
                                collectionListView.getSelectionModel().select(obj.get());
                                collectionListView.scrollTo(obj.get());
                            }
                        });
                    } catch (SQLException ex)
                    {
                        // On failure runningTask is cleared here, not in finally, because the
                        // success path clears it inside its own runLater.
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                        Platform.runLater(() -> MessageBox.show(stage, "DBの更新に失敗しました。", "コレクション追加"));
                        Platform.runLater(() -> runningTask.setValue(false));
                        return;
                    } finally
                    {
                        // いきなり終了させるとタスクが完全に終わらないので下記を実行
                        service.shutdown();
                    }
                });
            } else
            {
                // The duplicate check runs on the FX thread before any job, so no job starts for a
                // name already in use.
                MessageBox.show(stage, "名前がすでに使われています。", "コレクション追加");
            }
        }
    }

    /**
     * コレクション削除ボタンを押した後の処理
     * @param event 
     */
    @FXML
    private void handleDelCollectionAction(ActionEvent event)
    {
        // The user confirms before the selected shelf is read; any answer other than YES does
        // nothing.
        if (MessageBox.showYesNoDlg(stage, "選択しているコレクションを削除します。\nよろしいですか？", "削除") == MessageBox.YES)
        {
            // Null if no shelf is selected at this point, and then nothing happens.
            KoboShelf shelf = collectionListView.getSelectionModel().getSelectedItem();
            if (shelf != null)
            {
                // マルチスレッド化
                runningTask.setValue(true);

                ExecutorService service = Executors.newSingleThreadExecutor();
                service.submit(() ->
                {
                    try
                    {
                        // The contents shown for the shelf are passed along with it; this field is
                        // read on the worker thread.
                        db.delCollection(shelf, selectedContentsList);
                        List<KoboShelf> datas = db.getShelfList();

                        // 終了後にUI表示
                        Platform.runLater(() ->
                        {
                            collectionList = FXCollections.observableList(datas);
                            collectionListView.setItems(collectionList);
                        });
                    } catch (SQLException ex)
                    {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                        Platform.runLater(() -> MessageBox.show(stage, "削除に失敗しました。", "コレクション削除"));
                        return;
                    } finally
                    {
                        // いきなり終了させるとタスクが完全に終わらないので下記を実行
                        service.shutdown();
                        Platform.runLater(() -> runningTask.setValue(false));
                    }
                });
            }
        }
    }
    
    /**
     * DBを閉じる
     */
    public void closeDB()
    {
        // The null check makes repeated calls harmless; afterwards db is null.
        if (db != null)
        {
            db.close();
            db = null;
        }
    }

    /**
     * 名前入力ダイアログ（モーダル）の表示
     * @param text
     * @return 
     */
    private String showInputDlg(String text)
    {
        // 新しくステージを作ってモーダルダイアログにする
        Stage stage = new Stage();
        // Having an owner and WINDOW_MODAL blocks input only to the main window while the dialog
        // is open.
        stage.initOwner(this.stage);
        stage.setTitle("名前");
        stage.setResizable(false);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initStyle(StageStyle.UTILITY);

        // FXMLInput.fxml is resolved relative to this class's package.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLInput.fxml"));
        Parent root;
        try
        {
            root = loader.load();
        } catch (IOException ex)
        {
            Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            // A load failure returns the same empty result as a cancel, so the caller does
            // nothing.
            return "";
        }
        FXMLInputController controller = loader.getController();

        // コントローラにステージ設定
        controller.setStage(stage);
        // setText must follow load, since the text field only exists after FXML injection.
        controller.setText(text);

        // シーンの生成とステージへの設定
        Scene sence = new Scene(root);
        stage.setScene(sence);

        // モーダルなのでウィンドウが閉じられるまでブロックする
        stage.showAndWait();

        // The return code tells OK apart from Cancel or closing the window; only OK yields the
        // typed text.
        if (controller.getRetCode())
        {
            return controller.getText();
        }
        
        return "";
    }

    /**
     * コンテンツ追加ボタンを押した後の処理
     * @param event 
     */
    @FXML
    private void handleAddContents(ActionEvent event)
    {
        // 選択されているコレクションを取得
        KoboShelf shelf = collectionListView.getSelectionModel().getSelectedItem();
        // With no shelf selected there is nothing to add to; the button binding normally prevents
        // this case.
        if (shelf == null)
        {
            return;
        }

        // 新しくステージを作ってモーダルダイアログにする
        Stage stage = new Stage();
        // Unlike the name dialog, this one keeps the default window style and can be resized.
        stage.initOwner(this.stage);
        stage.setTitle("コンテンツ");
        stage.initModality(Modality.WINDOW_MODAL);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLContentsList.fxml"));
        Parent root;
        try
        {
            root = loader.load();
        } catch (IOException ex)
        {
            Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        // The picker receives contentsList itself, not a copy, so handleOpenAction must have
        // loaded it first.
        FXMLContentsListController controller = loader.getController();

        // コントローラにステージ設定
        controller.setStage(stage);
        // コンテンツ一覧設定
        controller.setContentsList(contentsList);

        // シーンの生成とステージへの設定
        Scene sence = new Scene(root);
        stage.setScene(sence);

        // モーダルなのでウィンドウが閉じられるまでブロックする
        stage.showAndWait();

        // Only OK goes on; the returned list is the picker's selection, possibly empty, and it is
        // passed as is to addContents.
        if (controller.getRetCode())
        {
            // ダイアログでOKボタンを押して選択項目が取得できる場合はコレクションにコンテンツを追加する
            List<KoboContent> list = controller.getSelectedList();
            if (list != null)
            {
                // マルチスレッド化
                runningTask.setValue(true);

                ExecutorService service = Executors.newSingleThreadExecutor();

                // ExecutorService::submit() は、要求された処理を実行するタスクを作成・スケジューリングし、Future を返す
                service.submit(() ->
                {
                    try
                    {
                        // 追加
                        db.addContents(shelf, list);

                        // 選択中のコレクション内容を取り直し
                        List<KoboContent> contents = db.getSelectedContentList(shelf.getID());

                        // 終了後にUI表示
                        Platform.runLater(() ->
                        {
                            // The refresh rereads the shelf captured before the dialog opened.
                            selectedContentsList = FXCollections.observableList(contents);
                            selectedContentsTableView.setItems(selectedContentsList);
                        });
                    } catch (SQLException ex)
                    {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                        Platform.runLater(() -> MessageBox.show(stage, "DBの更新に失敗しました。", "コレクション編集"));
                        return;
                    } finally
                    {
                        // Here the flag is queued before shutdown, the reverse of the other jobs;
                        // either order works, since shutdown lets the running task finish.
                        Platform.runLater(() -> runningTask.setValue(false));

                        // いきなり終了させるとタスクが完全に終わらないので下記を実行
                        service.shutdown();
                    }
                });
            }
        }
    }

    /**
     * コンテンツの削除
     */
    @FXML
    private void handleDelContentsAction(ActionEvent event)
    {        
        // The selection model's own list goes to the worker; the pane is disabled during the job,
        // so the selection cannot change meanwhile.
        List<KoboContent> contents = selectedContentsTableView.getSelectionModel().getSelectedItems();
        KoboShelf shelf = collectionListView.getSelectionModel().getSelectedItem();
        if (contents == null || shelf == null)
        {
            return;
        }

        // The user confirms before deletion; the button binding normally guarantees that at least
        // one row is selected.
        if (MessageBox.showYesNoDlg(stage, "選択しているコンテンツをコレクションから削除します。\nよろしいですか？", "削除") == MessageBox.YES)
        {
            // マルチスレッド化
            runningTask.setValue(true);

            ExecutorService service = Executors.newSingleThreadExecutor();
            service.submit(() ->
            {
                try
                {
                    // Removes the rows, then rereads the shelf's contents so the table matches the
                    // database.
                    db.delContents(shelf, contents);
                    List<KoboContent> datas = db.getSelectedContentList(shelf.getID());

                    // 終了後にUI表示
                    Platform.runLater(() ->
                    {
                        selectedContentsList = FXCollections.observableList(datas);
                        selectedContentsTableView.setItems(selectedContentsList);
                    });
                } catch (SQLException ex)
                {
                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    Platform.runLater(() -> MessageBox.show(stage, "削除に失敗しました。", "コンテンツ削除"));
                    return;
                } finally
                {
                    // いきなり終了させるとタスクが完全に終わらないので下記を実行
                    service.shutdown();
                    
                    Platform.runLater(() -> runningTask.setValue(false));
                }
            });
        }
    }
}

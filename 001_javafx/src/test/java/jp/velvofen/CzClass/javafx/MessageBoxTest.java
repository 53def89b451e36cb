/*
 * Tests the modal dialogs in MessageBox by opening each one on the FX thread with
 * Platform.runLater and passing its result out through a CompletableFuture, while the test thread
 * drives the dialog with FxRobot. Each test gets a freshly registered primary stage as the dialog
 * owner, and the stages are cleaned up afterwards.
 */
package jp.velvofen.CzClass.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * メッセージボックスと YesNo ダイアログのテスト
 */
public class MessageBoxTest extends FxRobot
{
    /**
     * Owner window for the dialogs; it is replaced before every test.
     */
    private Stage owner;

    @BeforeEach
    public void setUp() throws Exception
    {
        owner = FxToolkit.registerPrimaryStage();
    }

    @AfterEach
    public void tearDown() throws Exception
    {
        FxToolkit.cleanupStages();
    }

    // ダイアログはモーダルで閉じるまで戻らないので、FXスレッドで開いて結果を待つ
    @Test
    public void yesNoDlgAnswersYesForYesAndNoForClose() throws Exception
    {
        CompletableFuture<Integer> yes = new CompletableFuture<>();
        Platform.runLater(() -> yes.complete(MessageBox.showYesNoDlg(owner, "削除しますか？", "削除")));
        // Lets the queued runLater run and the dialog appear before the robot looks for its button
        // or window.
        WaitForAsyncUtils.waitForFxEvents();
        clickOn("はい");
        // The five second limit makes a dialog that never returns fail the test instead of hanging
        // it.
        assertEquals(MessageBox.YES, yes.get(5, TimeUnit.SECONDS));

        CompletableFuture<Integer> closed = new CompletableFuture<>();
        Platform.runLater(() -> closed.complete(MessageBox.showYesNoDlg(owner, "削除しますか？", "削除")));
        WaitForAsyncUtils.waitForFxEvents();
        // Closing the dialog window, found by its title "削除", without pressing a button must count
        // as NO.
        interact(() -> ((Stage) window("削除")).close());
        assertEquals(MessageBox.NO, closed.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void showDisplaysMessageAndReturnsOnOk() throws Exception
    {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        Platform.runLater(() ->
        {
            MessageBox.show(owner, "保存しました。", "保存");
            done.complete(true);
        });
        WaitForAsyncUtils.waitForFxEvents();
        // The message text is read from the label with id mMessage inside the dialog.
        assertEquals("保存しました。", lookup("#mMessage").queryAs(Label.class).getText());
        // The task has not completed yet, so show is still blocked while the dialog is open.
        assertFalse(done.isDone());
        clickOn("OK");
        done.get(5, TimeUnit.SECONDS);
    }
}

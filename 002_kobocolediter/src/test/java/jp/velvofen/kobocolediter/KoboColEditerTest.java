/*
 * Starts the application on a registered primary stage and checks that the main window opens with
 * all four collection and content buttons disabled.
 */
package jp.velvofen.kobocolediter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

/**
 * 起動クラスからメイン画面を開くテスト
 */
public class KoboColEditerTest extends FxRobot
{
    @AfterEach
    public void tearDown() throws Exception
    {
        FxToolkit.cleanupStages();
    }

    @Test
    public void startShowsMainWindowWithButtonsDisabled() throws Exception
    {
        // The primary stage is registered first so that setupApplication starts the application on
        // this stage.
        Stage stage = FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(KoboColEditer.class);
        assertTrue(stage.isShowing());
        for (String id : new String[] {"#addCollectionButton", "#delCollectionButton", "#addContentsButton", "#delContentsButton"})
        {
            // The id is passed as the failure message so that the failing button is named.
            assertTrue(lookup(id).queryAs(Button.class).isDisabled(), id);
        }
    }
}

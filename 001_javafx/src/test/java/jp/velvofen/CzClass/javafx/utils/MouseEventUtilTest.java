/*
 * Checks that checkPrimaryDoubleClicked accepts only a primary-button click with a click count of
 * 2.
 */
package jp.velvofen.CzClass.javafx.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

public class MouseEventUtilTest
{
    /**
     * Builds a MOUSE_CLICKED event at 0,0 with the given button and count; the primary and
     * secondary down flags follow the button, modifier keys are off, and there is no pick result.
     */
    private static MouseEvent click(MouseButton button, int count)
    {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, count,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                false, false, true, null);
    }

    @Test
    public void onlyPrimaryDoubleClickCounts()
    {
        assertTrue(MouseEventUtil.checkPrimaryDoubleClicked(click(MouseButton.PRIMARY, 2)));
        assertFalse(MouseEventUtil.checkPrimaryDoubleClicked(click(MouseButton.PRIMARY, 1)));
        // A double click with the secondary button is rejected even though the count is 2.
        assertFalse(MouseEventUtil.checkPrimaryDoubleClicked(click(MouseButton.SECONDARY, 2)));
    }
}

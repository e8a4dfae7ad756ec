import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoardCursorTest {
    @Test
    public void arrowsMoveTheCursorOverTheBoardAndFireQueuesTheChefsWalk() {
        Phone.toLevel();
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, MainCanvas.cursorSlot);
        Phone.press(Phone.LEFT);
        assertEquals(2, MainCanvas.cursorSlot);
        Phone.press(Phone.DOWN);
        assertEquals(1, MainCanvas.cursorSlot);
        Phone.press(Phone.UP);
        assertEquals(2, MainCanvas.cursorSlot);
        Phone.press(Phone.FIRE);
        assertEquals(1, MainCanvas.queueSize);
        assertEquals(2, MainCanvas.queueIds[0]);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;

// Each test starts the sketch as main does and plays it with clicks, as a player would.
public class LD33_Who_s_Da_MonsterTest {

  LD33_Who_s_Da_Monster sketch;

  @Before
  public void start() throws InterruptedException {
    sketch = new LD33_Who_s_Da_Monster();
    PApplet.runSketch(new String[] { "LD33_Who_s_Da_Monster" }, sketch);
    await(() -> sketch.APmusic[1] != null && sketch.APmusic[1].isPlaying(), 30);
  }

  @After
  public void stop() {
    sketch.dispose();
    sketch.getSurface().setVisible(false);
  }

  void await(BooleanSupplier state, int seconds) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!state.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out at wave " + sketch.wave + ", level " + sketch.level);
      }
      Thread.sleep(20);
    }
  }

  @Test
  public void startShowsTheTitleScreenWithTheMenuMusic() {
    Frame window = (Frame) SwingUtilities.getWindowAncestor((Component) sketch.getSurface().getNative());
    assertEquals("Who's Da Monster ? - Ludum Dare 33 - Pixel-Owl", window.getTitle());
    assertEquals(1200, sketch.width);
    assertEquals(700, sketch.height);
    assertEquals(20, sketch.wave);
    assertEquals(0, sketch.level);
    assertTrue(sketch.APmusic[1].isPlaying());
  }
}

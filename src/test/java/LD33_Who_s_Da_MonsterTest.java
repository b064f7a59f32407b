/*
 * Tests that run the sketch in a real window from its title screen and play it by posting mouse
 * events, checking its public fields after each step. Every test gets a fresh sketch in start and
 * drives it from the test thread while the sketch's own animation thread changes wave, level,
 * Humans and the music players. Because of that, each test waits on a field value with await
 * instead of expecting an immediate change. click waits two frames so that the assertions after it
 * see the result of the click.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.MouseEvent;

// Each test starts the sketch as main does and plays it with clicks, as a player would.
public class LD33_Who_s_Da_MonsterTest {

  LD33_Who_s_Da_Monster sketch;

  @Before
  public void start() throws InterruptedException {
    // A new instance for each test, so wave, level and Humans never carry over from another test.
    sketch = new LD33_Who_s_Da_Monster();
    PApplet.runSketch(new String[] { "LD33_Who_s_Da_Monster" }, sketch);
    // APmusic[1] stays null until the sketch loads it, so the null check must come before
    // isPlaying.
    await(() -> sketch.APmusic[1] != null && sketch.APmusic[1].isPlaying(), 30);
  }

  @After
  public void stop() {
    sketch.dispose();
    // The window is hidden after dispose, so finished tests leave no visible windows behind.
    sketch.getSurface().setVisible(false);
  }

  void await(BooleanSupplier state, int seconds) throws InterruptedException {
    // This uses long arithmetic, so a 30 second limit sets the deadline at now plus 30000 ms. The
    // timeout message gives wave and level to show where play stopped.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!state.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out at wave " + sketch.wave + ", level " + sketch.level);
      }
      Thread.sleep(20);
    }
  }

  // A press sets mouseX and mouseY, then the click is handled; waits until a frame has handled both.
  void click(int x, int y) throws InterruptedException {
    for (int action : new int[] { MouseEvent.PRESS, MouseEvent.RELEASE, MouseEvent.CLICK }) {
      // The event arguments are: no native event, a timestamp, the action, no modifiers, x, y, the
      // left button and a click count of 1.
      sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PConstants.LEFT, 1));
    }
    int frame = sketch.frameCount;
    // The wait goes past frame + 1 rather than frame. A frame that was already running when the
    // events were posted does not count. For example, if frameCount reads 100, this waits for 102.
    await(() -> sketch.frameCount > frame + 1, 10);
  }

  void startLevel(int level, int humans) throws InterruptedException {
    // The point 600,350 is the centre of the 1200 by 700 window.
    click(600, 350);
    await(() -> sketch.level == level && sketch.APmusic[0].isPlaying(), 10);
    assertEquals(0, sketch.wave);
    assertEquals(humans, sketch.Humans.size());
    assertFalse(sketch.APmusic[1].isPlaying());
  }

  int last() {
    // From wave 1 on, this is the index of the monster, which is appended after the level's
    // humans.
    return sketch.Humans.size() - 1;
  }

  // A point of human i, lowest first (where blood lies), inside no other living human, or null.
  int[] pointOnlyOn(int i) {
    LD33_Who_s_Da_Monster.CLhuman human = sketch.Humans.get(i);
    // Rows run from the bottom of the 24 by 48 box upward, and x runs left to right. For a human
    // at 100,200 the first candidate is 100,247.
    for (int y = 47; y >= 0; y--) {
      for (int x = 0; x < 24; x++) {
        int px = human.X + x, py = human.Y + y;
        boolean alone = true;
        for (int j = 0; j < sketch.Humans.size(); j++) {
          LD33_Who_s_Da_Monster.CLhuman other = sketch.Humans.get(j);
          // Boxes are half-open. A dead human (hair < 0) never blocks a point, and neither does
          // human i itself.
          alone &= j == i || other.hair < 0 || px < other.X || px >= other.X + 24 || py < other.Y || py >= other.Y + 48;
        }
        if (alone) {
          return new int[] { px, py };
        }
      }
    }
    return null;
  }

  // Each human as alive or dead, monster or not, with its place when asked.
  String humans(boolean places) {
    StringBuilder state = new StringBuilder();
    for (LD33_Who_s_Da_Monster.CLhuman human : sketch.Humans) {
      // For example, "100,200 dead, 130,210 alive monster" when places is true.
      state.append(state.length() > 0 ? ", " : "").append(places ? human.X + "," + human.Y + " " : "")
          .append(human.hair < 0 ? "dead" : "alive").append(human.monster ? " monster" : "");
    }
    return state.toString();
  }

  // Catches the monster of the current level and waits for the win screen.
  void catchMonster() throws InterruptedException {
    await(() -> sketch.wave == 1, 20);
    LD33_Who_s_Da_Monster.CLhuman monster = sketch.Humans.get(last());
    // The click lands on the centre of the monster's 24 by 48 box.
    click(monster.X + 12, monster.Y + 24);
    assertEquals(5, sketch.wave);
    assertEquals(last(), sketch.chosenOne);
    await(() -> sketch.wave == 7, 20);
    await(() -> sketch.wave == 9, 30);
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

  @Test
  public void clickOnTheTitleStartsLevelOneWithItsHumans() throws InterruptedException {
    startLevel(1, 4);
    // The lists must hold four distinct values, so no two humans share a look or a position code.
    assertEquals(4, IntStream.of(sketch.HumansLook.toArray()).distinct().count());
    assertEquals(4, IntStream.of(sketch.HumansPos.toArray()).distinct().count());
    for (LD33_Who_s_Da_Monster.CLhuman human : sketch.Humans) {
      assertTrue(human.X >= 0 && human.X + 24 <= 1200 && human.Y >= 0 && human.Y + 48 <= 700);
      assertFalse(human.monster);
    }
    assertEquals(sketch.clrBg, sketch.get(1, 1));
  }

  @Test
  public void attacksAddTheMonsterAndKillUntilTheLevelIsLost() throws InterruptedException {
    startLevel(1, 4);
    await(() -> sketch.wave == 1, 20);
    assertEquals(5, sketch.Humans.size());
    // The monster is appended as the fifth human, and the first human is already dead.
    assertEquals("dead, alive, alive, alive, alive monster", humans(false));
    await(() -> sketch.wave == 10, 60);
    assertEquals("dead, dead, dead, dead, alive monster", humans(false));
    await(() -> sketch.APmusic[1].isPlaying(), 10);
    assertEquals(0xff0a0a0a, sketch.get(1, 1));
    // Clicking after the loss starts level 1 again with four humans.
    startLevel(1, 4);
  }

  @Test
  public void catchingTheMonsterWinsTheNextLevel() throws InterruptedException {
    startLevel(1, 4);
    catchMonster();
    LD33_Who_s_Da_Monster.CLhuman monster = sketch.Humans.get(last());
    // The test pins the monster's exact place after the win sequence.
    assertEquals(588, monster.X);
    assertEquals(446, monster.Y);
    assertTrue(sketch.APmusic[1].isPlaying());
    startLevel(2, 6);
    assertEquals(400, sketch.timeBlind);
    assertEquals(8600, sketch.timeAware);
  }

  @Test
  public void aClickOnOverlappingHumansCatchesTheOneOnTop() throws InterruptedException {
    startLevel(1, 4);
    await(() -> sketch.wave == 1, 20);
    LD33_Who_s_Da_Monster.CLhuman below = sketch.Humans.get(last() - 1), monster = sketch.Humans.get(last());
    int belowX = below.X, belowY = below.Y;
    // The monster is moved 4 px right and down of the other human, so that human's centre also
    // lies inside the monster's box. HumansPos stays in step in its X * 1000 + Y form, so 300,200
    // is stored as 300200.
    monster.X = belowX + 4;
    monster.Y = belowY + 4;
    sketch.HumansPos.set(last(), monster.X * 1000 + monster.Y);
    click(belowX + 12, belowY + 24);
    assertEquals(last(), sketch.chosenOne);
    // The human below must not have moved.
    assertEquals(belowX, below.X);
    assertEquals(belowY, below.Y);
  }

  @Test
  public void catchingAHumanLosesALevel() throws InterruptedException {
    startLevel(1, 4);
    catchMonster();
    startLevel(2, 6);
    await(() -> sketch.wave == 1, 20);
    int human = last() - 1;
    // A point covered only by this human ensures that the click cannot reach the monster.
    int[] point = pointOnlyOn(human);
    assertNotNull(point);
    click(point[0], point[1]);
    assertEquals(5, sketch.wave);
    assertEquals(human, sketch.chosenOne);
    await(() -> sketch.wave == 6, 20);
    await(() -> sketch.wave == 10, 10);
    // After this loss, the next click returns to level 1, not level 2.
    startLevel(1, 4);
  }

  @Test
  public void harmlessClicksChangeNothing() throws InterruptedException {
    startLevel(1, 4);
    String before = humans(true);
    LD33_Who_s_Da_Monster.CLhuman first = sketch.Humans.get(0);
    click(first.X + 12, first.Y + 24);
    // Before the attack, a click on a human neither advances the wave nor moves anyone.
    assertEquals(0, sketch.wave);
    assertEquals(before, humans(true));
    await(() -> sketch.wave == 1, 20);
    String after = humans(true);
    // pointOnlyOn still finds a point on human 0 while it is dead, because its own box never
    // blocks the point.
    int[] dead = pointOnlyOn(0);
    // These clicks hit empty background and then a dead human.
    click(5, 5);
    click(dead[0], dead[1]);
    assertEquals(1, sketch.wave);
    assertEquals(after, humans(true));
    int[] monster = pointOnlyOn(last());
    await(() -> sketch.blind, 20);
    // While blind is set, a click on the monster is ignored.
    click(monster[0], monster[1]);
    assertEquals(1, sketch.wave);
    await(() -> sketch.wave == 2, 10);
    // Play continues, and the next attack kills the second human.
    assertEquals("dead, dead, alive, alive, alive monster", humans(false));
  }
}

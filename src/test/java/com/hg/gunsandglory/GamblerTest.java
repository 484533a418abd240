/*
 * Tests the gambler's card game and the dynamite trap inside running levels, using the LevelTest
 * helpers and GameHarness. seeded rebuilds a Randomizer from a saved-game stream. Installed as
 * GunsAndGloryThread.random, it makes the game's next draw predictable, and firstRow repeats that
 * draw against gamblerResultData to foresee the result text and prize. rank classifies a five-card
 * hand encoded as ints on its own, and also checks which cards carry the important mark. The tests
 * compare hands, dialog texts, payouts and the counts of many draws with that table.
 */
package com.hg.gunsandglory;

import static com.hg.gunsandglory.harness.GameHarness.current;
import static com.hg.gunsandglory.harness.GameHarness.runUntil;
import static com.hg.gunsandglory.harness.GameHarness.shownDialog;
import static com.hg.gunsandglory.harness.GameHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.fx.Explosion;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Randomizer;
import com.hg.gunsandglory.gamelogic.GameObject;
import com.hg.gunsandglory.gamelogic.GameObjectEnemy;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.units.GameObjectUnit;
import com.hg.gunsandglory.units.UnitGambler;
import com.hg.gunsandglory.widget.GamblerCardView;
import com.hg.gunsandglory.widget.GamblerResults;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.ixrono.gunsandglory.gp.R;

/** The gambler's card game and the dynamite trap in a running level; hands and payouts. */
public class GamblerTest extends LevelTest {
  /**
   * Result string ids in index order; a table row's second column indexes both this array and
   * RANKS.
   */
  private static final int[] RESULTS = {R.string.T_SPECIAL_UNIT_RESULT_00, R.string.T_SPECIAL_UNIT_RESULT_01,
      R.string.T_SPECIAL_UNIT_RESULT_02, R.string.T_SPECIAL_UNIT_RESULT_03, R.string.T_SPECIAL_UNIT_RESULT_04,
      R.string.T_SPECIAL_UNIT_RESULT_05, R.string.T_SPECIAL_UNIT_RESULT_06, R.string.T_SPECIAL_UNIT_RESULT_07,
      R.string.T_SPECIAL_UNIT_RESULT_08, R.string.T_SPECIAL_UNIT_RESULT_09, R.string.T_SPECIAL_UNIT_RESULT_10};
  /** The poker rank each result's text names. */
  private static final String[] RANKS = {"LOST", "PAIR", "TWO_PAIR", "THREE", "FULL_HOUSE", "FOUR", "FLUSH",
      "ROYAL", "STRAIGHT", "HIGH", "LOST"};

  /**
   * Restores a Randomizer from a stream holding the seed as a long and then false. firstRow and
   * the level test rely on two Randomizers with the same seed drawing alike.
   */
  private static Randomizer seeded(long seed) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeLong(seed);
    out.writeBoolean(false);
    Randomizer r = new Randomizer();
    r.loadSaveGameData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    return r;
  }

  /** The table's row the first draw of the seed gives. */
  private static int[] firstRow(long seed) throws IOException {
    // Walks the cumulative chances, subtracting each row's chance from a roll of 0..99 until it
    // goes below zero. For example, with first chances 40 and 30, a roll of 55 becomes 15 and then
    // -15, so the second row is returned.
    int roll = seeded(seed).nextInt(100);
    for (int[] row : GameDesignData.gamblerResultData) {
      roll -= row[0];
      if (roll < 0) {
        return row;
      }
    }
    // Reached only when the chances sum below the roll; the payout test checks that they sum to
    // 100.
    throw new AssertionError("chances below 100");
  }

  /** Poker rank of the coded hand (value in the low byte, suit in bits 8..11); checks the marked cards are those that score. */
  private static String rank(int[] hand) {
    // Indexed by card value; ace counts high as 14, as the royal check reads it.
    int[] count = new int[15];
    Set<Integer> suits = new HashSet<>();
    Set<Integer> cards = new HashSet<>();
    for (int c : hand) {
      count[c & 0xff]++;
      suits.add((c >> 8) & 0xf);
      // Masking with 0xfff keeps value and suit but drops the mark bit, so a repeated card is
      // caught even when one copy is marked.
      assertTrue("a card twice", cards.add(c & 0xfff));
    }
    int[] v = Arrays.stream(hand).map(c -> c & 0xff).sorted().toArray();
    // The sizes of the value groups, ascending; for example, a full house gives [2,3] and two pair
    // gives [1,2,2].
    int[] groups = Arrays.stream(count).filter(n -> n > 0).sorted().toArray();
    int most = groups[groups.length - 1];
    boolean straight = groups.length == 5 && v[4] - v[0] == 4;
    boolean flush = suits.size() == 1;
    // Ranks are tried from the highest down. Two groups without four of a kind make a full house;
    // three groups without three of a kind make two pair. Five distinct values forming no straight
    // or flush are HIGH if any card carries the 0x1000 mark, and LOST if none does.
    String rank = straight && flush ? (v[4] == 14 ? "ROYAL" : "STRAIGHT_FLUSH") : most == 4 ? "FOUR"
        : groups.length == 2 ? "FULL_HOUSE" : flush ? "FLUSH" : straight ? "STRAIGHT" : most == 3 ? "THREE"
        : groups.length == 3 ? "TWO_PAIR" : groups.length == 4 ? "PAIR" : (hand[0] & 0x1000) + (hand[1] & 0x1000)
        + (hand[2] & 0x1000) + (hand[3] & 0x1000) + (hand[4] & 0x1000) == 0 ? "LOST" : "HIGH";
    for (int c : hand) {
      // A card should be marked as follows: never for LOST; for five distinct values, every card,
      // except under HIGH where only the highest card is marked; otherwise just the cards whose
      // value appears more than once.
      boolean scores = !rank.equals("LOST") && (groups.length == 5 ? rank.equals("HIGH") ? (c & 0xff) == v[4] : true
          : count[c & 0xff] > 1);
      assertEquals(rank + " card " + Integer.toHexString(c), scores, (c & 0x1000) != 0);
    }
    return rank;
  }

  @Test
  public void eachResultsHandIsThePokerRankItsResultNames() {
    // The hand lists themselves are the keys, so each list is checked once against the rank its
    // constant names.
    Map<int[][], String> lists = new HashMap<>();
    lists.put(GamblerResults.LOST, "LOST");
    lists.put(GamblerResults.HIGH_CARD, "HIGH");
    lists.put(GamblerResults.ONE_PAIR, "PAIR");
    lists.put(GamblerResults.TWO_PAIR, "TWO_PAIR");
    lists.put(GamblerResults.THREE_OF_A_KIND, "THREE");
    lists.put(GamblerResults.STRAIGHT, "STRAIGHT");
    lists.put(GamblerResults.FLUSH, "FLUSH");
    lists.put(GamblerResults.FULL_HOUSE, "FULL_HOUSE");
    lists.put(GamblerResults.FOUR_OF_A_KIND, "FOUR");
    lists.put(GamblerResults.ROYAL_FLUSH, "ROYAL");
    for (Map.Entry<int[][], String> list : lists.entrySet()) {
      for (int[] hand : list.getKey()) {
        assertEquals(5, hand.length);
        assertEquals(list.getValue(), rank(hand));
      }
    }
  }

  @Test
  public void theGamblerAsksByHisStateAndAPlayedHandShowsItsCardsAndPaysOnce() throws Exception {
    GameHarness.startGame(MainMenuScreenActivity.class);
    openWon(R.id.map_button_01, 12, R.id.map_button_level_2);
    beginLevel(R.id.dialog_btn_difficulty_easy);
    // The gambler stands on tile (7, 1) of this level.
    UnitGambler gambler = (UnitGambler) betweenFrames(() -> GunsAndGloryThread.gom.getUnitAtTile(7, 1));
    // requiredCash is the stake that playing a hand takes.
    int stake = gambler.requiredCash;

    // Cash one short of the stake makes the dialog show the cannot-use text and hide OK, so only
    // cancel remains.
    betweenFrames(() -> GunsAndGloryThread.cash = stake - 1);
    tapUnit(7, 1);
    Dialog poor = dialogWith(R.id.ask_for_hire_dialog_hire_price_text_value);
    assertEquals(current().getString(R.string.T_SPECIAL_UNIT_CANNOT_USE_02), text(poor, R.id.dialog_general_message_text));
    assertEquals(View.INVISIBLE, poor.findViewById(R.id.dialog_ok).getVisibility());
    tap(poor.findViewById(R.id.dialog_cancel));
    assertNull(shownDialog());

    // Picks the first seed whose first draw lands on a row with a nonzero prize, so the payout
    // checks can tell a paid hand from an unpaid one.
    long seed = 1;
    while (firstRow(seed)[2] == 0) {
      seed++;
    }
    int[] row = firstRow(seed);
    Randomizer random = seeded(seed);
    betweenFrames(() -> {
      GunsAndGloryThread.cash = 300;
      // Installed between frames, so the hand is dealt from the predicted Randomizer.
      GunsAndGloryThread.random = random;
    });
    tapUnit(7, 1);
    Dialog game = dialogWith(R.id.dialog_card0);
    String ready = text(game, R.id.dialog_general_message_text);
    // Either of the two ready texts may show, so both are accepted.
    assertTrue(ready, ready.equals(current().getString(R.string.T_SPECIAL_UNIT_USE_01))
        || ready.equals(current().getString(R.string.T_SPECIAL_UNIT_USE_02)));
    tap(game.findViewById(R.id.dialog_ok));
    String result = current().getString(RESULTS[row[1]]);
    // The cards reveal over time, so drawn frames run until the result text appears, for at most
    // 10 s.
    GameHarness.runDrawn(100);
    runUntil(() -> {
      GameHarness.runDrawn(100);
      return text(game, R.id.dialog_general_message_text).equals(result);
    }, 10000);
    // For example, a stake of 50 and a prize of 100 would turn 300 into 350.
    assertEquals(300 - stake + row[2], GunsAndGloryThread.cash);
    assertEquals(row[2], gambler.wonCash);
    int[] hand = new int[5];
    int[] ids = {R.id.dialog_card0, R.id.dialog_card1, R.id.dialog_card2, R.id.dialog_card3, R.id.dialog_card4};
    // Value, suit and revealed state are private to the card view, so they are read by reflection
    // and packed the way rank expects.
    Field value = GamblerCardView.class.getDeclaredField("mValue");
    Field suit = GamblerCardView.class.getDeclaredField("mSuit");
    Field revealed = GamblerCardView.class.getDeclaredField("mRevealed");
    for (Field f : new Field[] {value, suit, revealed}) {
      f.setAccessible(true);
    }
    for (int i = 0; i < 5; i++) {
      GamblerCardView card = game.findViewById(ids[i]);
      assertTrue(revealed.getBoolean(card));
      hand[i] = value.getInt(card) | suit.getInt(card) << 8 | (card.getImportant() ? 0x1000 : 0);
    }
    // The revealed cards must form the rank that the drawn result's text names.
    assertEquals(RANKS[row[1]], rank(hand));
    assertEquals(View.VISIBLE, game.findViewById(R.id.ask_for_hire_dialog_hire_price_text_value).getVisibility());

    // OK closes the dialog, and the half-second run afterwards shows the prize is not paid a
    // second time.
    tap(game.findViewById(R.id.dialog_ok));
    assertNull(shownDialog());
    GameHarness.run(500);
    assertEquals(300 - stake + row[2], GunsAndGloryThread.cash);

    // While recovering, the gambler answers with the cannot-use text and takes no stake.
    tapUnit(7, 1);
    Dialog tired = dialogWith(R.id.dialog_general_message_text);
    assertEquals(current().getString(R.string.T_SPECIAL_UNIT_CANNOT_USE_01), text(tired, R.id.dialog_general_message_text));
    tap(tired.findViewById(R.id.dialog_ok));
    assertEquals(300 - stake + row[2], GunsAndGloryThread.cash);
  }

  @Test
  public void playCardsDrawsTheTablesResultsAndPaysThePrizeLessTheStake() throws Exception {
    GameHarness.startGame(MainMenuScreenActivity.class);
    openLevel(R.id.map_button_00, R.id.map_button_level_1, 800, 480);
    dialogWith(R.id.dialog_btn_difficulty_easy);
    int[][] table = GameDesignData.gamblerResultData;
    // The chances are percentages, and firstRow's walk needs them to total 100.
    assertEquals(100, Arrays.stream(table).mapToInt(r -> r[0]).sum());
    int draws = 4000;
    int[] count = new int[RESULTS.length];
    Randomizer random = seeded(7);
    betweenFrames(() -> {
      GunsAndGloryThread.random = random;
      // Every draw runs inside this one betweenFrames call on a gambler built from map code 102 on
      // tile (3, 3).
      UnitGambler g = (UnitGambler) GameObjectUnit.createFromMapCode(102, 3, 3);
      int stake = g.requiredCash;
      for (int i = 0; i < draws; i++) {
        // Cash is reset to 1000 each round, so the stake is always affordable and the expected
        // cash is 1000 less the stake plus the prize.
        GunsAndGloryThread.cash = 1000;
        g.playCards();
        // resultText holds a string id, and its index in RESULTS is the result number.
        int result = Arrays.stream(RESULTS).boxed().toList().indexOf(g.resultText);
        count[result]++;
        // The prize is the third column of the first row naming this result.
        int prize = Arrays.stream(table).filter(r -> r[1] == result).findFirst().get()[2];
        assertEquals(prize, g.wonCash);
        assertEquals(1000 - stake + prize, GunsAndGloryThread.cash);
        // recovering, he plays no hand and takes no stake
        g.playCards();
        assertEquals(1000 - stake + prize, GunsAndGloryThread.cash);
        // Updating by one less than unitGamblerData[0][8] leaves him recovering, and one more
        // makes him ready, so that entry is the recovery length.
        g.update(GameDesignData.unitGamblerData[0][8] - 1);
        assertEquals(GameObjectUnit.STATUS_RECOVERING, g.activityStatus);
        g.update(1);
        assertEquals(GameObjectUnit.STATUS_READY, g.activityStatus);
      }
    });
    // Each result's count must lie within four binomial standard deviations, plus one, of draws
    // times p. For example, p = 0.25 expects 1000 with sd = sqrt(4000 · 0.25 · 0.75) ≈ 27.4, so
    // counts from about 890 to 1110 pass.
    for (int result = 0; result < RESULTS.length; result++) {
      int res = result;
      // p adds up the chances of every row that names this result.
      double p = Arrays.stream(table).filter(r -> r[1] == res).mapToInt(r -> r[0]).sum() / 100.0;
      double sd = Math.sqrt(draws * p * (1 - p));
      assertTrue("result " + result + ": " + count[result], Math.abs(count[result] - draws * p) <= 4 * sd + 1);
    }
  }

  @Test
  public void theDynamiteBlowsUpWhereSetHurtingBanditsInItsRadiusOnlyAndRefusesWhileReloading() {
    GameHarness.startGame(MainMenuScreenActivity.class);
    openWon(R.id.map_button_02, 22, R.id.map_button_level_2);
    startWaves(R.id.dialog_btn_difficulty_easy);
    // The dynamite trap sits on tile (12, 3) of this level.
    GameObjectUnit dynamite = betweenFrames(() -> GunsAndGloryThread.gom.getUnitAtTile(12, 3));
    // Row 0 of the dynamite table gives the blast radius at index 5 and the damage at index 3, as
    // the checks below use them.
    int[] row = GameDesignData.unitDynamiteData[0];
    Map<GameObjectEnemy, Integer> hp = new HashMap<>();
    // once bandits stand both in and out of the blast radius, they are held there
    runUntil(() -> betweenFrames(() -> {
      int in = GunsAndGloryThread.gom.getEnemiesInRange(dynamite.fineX, dynamite.fineY, row[5]).size();
      if (in == 0 || in == GunsAndGloryThread.gom.getEnemies().size()) {
        return false;
      }
      for (GameObjectEnemy e : GunsAndGloryThread.gom.getEnemies()) {
        e.stun(600000);
        hp.put(e, e.hp);
      }
      return true;
    }), 40000);
    // Tapping the ready trap sets it off at once and starts its reload.
    tapUnit(12, 3);
    assertEquals(GameObjectUnit.STATUS_RECOVERING, dynamite.activityStatus);
    for (Map.Entry<GameObjectEnemy, Integer> e : hp.entrySet()) {
      // The squares are computed in long so they cannot overflow int, and a bandit exactly on the
      // radius counts as inside.
      long dx = e.getKey().fineX - dynamite.fineX;
      long dy = e.getKey().fineY - dynamite.fineY;
      boolean in = dx * dx + dy * dy <= (long) row[5] * row[5];
      assertEquals(e.getValue() - (in ? row[3] : 0), e.getKey().hp);
    }
    boolean exploded = betweenFrames(() -> {
      for (GameObject o : GunsAndGloryThread.gom.getObjects()) {
        // An Explosion object within the radius shows the blast was placed at the trap.
        if (o instanceof Explosion && Math.hypot(o.fineX - dynamite.fineX, o.fineY - dynamite.fineY) <= row[5]) {
          return true;
        }
      }
      return false;
    });
    assertTrue(exploded);

    // While reloading, the trap answers with the cannot-use text.
    tapUnit(12, 3);
    Dialog tired = dialogWith(R.id.dialog_general_message_text);
    assertEquals(current().getString(R.string.T_TRAP_CANNOT_USE_01), text(tired, R.id.dialog_general_message_text));
    tap(tired.findViewById(R.id.dialog_ok));
    assertNull(shownDialog());
  }
}

/*
 * Checks the gameplay rules by placing actors directly onto a target and calling update once, or
 * by pressing keys through Phone and stepping frames. Every test begins in inPlay, which starts a
 * new game on the shared static Define state and then empties the enemy and enemy-shot tables.
 * Most later assertions read Define fields or actor states that these steps change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The rules under play: hits, damage, items, the bomb, the transform and the waves. */
public class RulesTest {
    GameScreen game;
    PlayScreen play;

    @Before
    public void inPlay() throws Exception {
        game = Phone.menu();
        play = game.playScreen;
        Phone.newGame();
        Phone.frames(20);
        // The tests rely on the player reaching state 4 within the 20 opening frames.
        assertEquals(4, Define.player.state);
        // Emptying both tables and zeroing their counts removes anything spawned so far, so the
        // next spawnEnemy fills slot 0.
        Arrays.fill(Define.enemies, null);
        Arrays.fill(Define.enemyShots, null);
        Define.enemyCount = 0;
        Define.enemyShotCount = 0;
    }

    /**
     * Builds an actor of the given kind and type on the target's coordinates, with the last two
     * constructor arguments zero and size 4, so one update meets the target.
     */
    static Actor at(byte kind, int type, Actor target) {
        Actor a = new Actor(kind, type, target.x, target.y, 0, 0);
        a.size = 4;
        return a;
    }

    @Test
    public void shotsHitAndKillEnemiesThatLeaveUnscoredOtherwise() {
        Define.spawnEnemy(2, 3);
        Actor e = Define.enemies[0];
        assertEquals(1, Define.enemyCount);
        // The enemy appears 9 << 7 = 1152 units past maxX.
        assertEquals(Define.maxX + (9 << 7), e.x);
        assertEquals(3, e.hp);
        Actor shot = at(Actor.SHOT, 0, e);
        // This shot takes 2 hp (3 to 1), ends in state 0 and sets the enemy blinking in state 1.
        shot.update();
        assertEquals(0, shot.state);
        assertEquals(1, e.hp);
        assertEquals(3, e.blinkTimer);
        assertEquals(1, e.state);
        // The second shot drops hp to 0 or below, so the enemy bursts in state 6 from frame 0 and
        // scores 300.
        at(Actor.SHOT, 0, e).update();
        assertEquals(6, e.state);
        assertEquals(0, e.frame);
        assertEquals(300, Define.score);
        Actor late = at(Actor.SHOT, 0, e);
        late.update();
        assertEquals("a bursting enemy takes no more shots", 1, late.state);

        Define.spawnEnemy(0, 0);
        Actor leaving = Define.enemies[1];
        // At -(17 << 7) = -2176 the enemy has left the screen, so update removes it with state 0
        // and no score.
        leaving.x = -(17 << 7);
        leaving.update();
        assertEquals(0, leaving.state);
        assertEquals(300, Define.score);
    }

    @Test
    public void hitsCostHpBlinkProtectsAndNoHpBursts() {
        Actor player = Define.player;
        player.blinkTimer = 0;
        // Enemy shot type 12 costs 2 hp, sets hpAnim to MAX_HP * 3 and starts blinking, which
        // blocks the next hit.
        at(Actor.ENEMY_SHOT, 12, player).update();
        assertEquals(Define.MAX_HP - 2, player.hp);
        assertEquals(Define.MAX_HP * 3, Define.hpAnim);
        assertTrue(player.blinkTimer > 0);
        at(Actor.ENEMY_SHOT, 12, player).update();
        assertEquals(Define.MAX_HP - 2, player.hp);

        player.blinkTimer = 0;
        Define.spawnEnemy(0, 0);
        Actor e = Define.enemies[0];
        // Placed one step of its velocity away from the player, so its update carries it onto the
        // player.
        e.x = player.x + e.vx * -1;
        e.y = player.y;
        e.update();
        assertEquals("a collision hurts both", Define.MAX_HP - 6, player.hp);
        assertEquals(6, e.state);

        player.blinkTimer = 0;
        // With 2 hp one more type 12 shot leaves 0, so the player bursts and spawnTimer is set to
        // 20.
        player.hp = 2;
        at(Actor.ENEMY_SHOT, 12, player).update();
        assertEquals(0, player.hp);
        assertEquals(6, player.state);
        assertEquals(20, Define.spawnTimer);
    }

    @Test
    public void itemsTakeEffectWhenPickedUp() {
        Actor player = Define.player;
        player.hp = Define.MAX_HP - 2;
        int bombs = Define.bombsLeft;
        Define.score = 0;
        // Each of item types 0 to 4 is used up on touch: one restores hp, one adds a bomb, one
        // raises firePower and the rest add to the score.
        for (int type = 0; type < 5; type++) {
            Actor item = at(Actor.ITEM, type, player);
            item.update();
            assertEquals(0, item.state);
        }
        assertEquals("hp is capped", Define.MAX_HP, player.hp);
        assertEquals(bombs + 1, Define.bombsLeft);
        assertEquals(1, Define.firePower);
        assertEquals(1200, Define.score);
        // Type 2 is the power item, so six more raise firePower to MAX_POWER.
        for (int i = 0; i < 6; i++) {
            at(Actor.ITEM, 2, player).update();
        }
        assertEquals(Define.MAX_POWER, Define.firePower);
        Define.player.shoot(0);
        Define.player.shoot(1);
        boolean largest = false;
        for (int i = 0; i < Define.shots.length; i++) {
            largest |= Define.shots[i] != null && Define.shots[i].type == 5;
        }
        assertTrue("full power fires the largest missile", largest);
    }

    @Test
    public void bombClearsEnemyShotsAndHurtsEnemies() {
        Define.spawnEnemy(10, 5);
        Actor e = Define.enemies[0];
        // Moved to maxX - 3840 so the bomb reaches it.
        e.x = Define.maxX - (30 << 7);
        for (int i = 0; i < 3; i++) {
            Define.place(Define.enemyShots, new Actor(Actor.ENEMY_SHOT, 12, 0, i << 10, 0, 0));
            ++Define.enemyShotCount;
        }
        Define.bombsLeft = 1;
        // Key code 57 is the character '9'.
        Phone.press(57); // 9
        Phone.frame();
        assertEquals(0, Define.bombsLeft);
        assertEquals(0, Define.enemyShotCount);
        assertEquals(5, e.state);
        Phone.frames(9);
        assertTrue(e.hp <= 0);
        assertTrue(Define.score >= 1100);
        // With bombsLeft at 0, pressing 9 again leaves bombFlash at 0.
        Phone.frames(10);
        Phone.press(57);
        Phone.frame();
        assertEquals("no bomb left", 0, Define.bombFlash);
    }

    @Test
    public void key5TurnsThePlaneIntoTheRobotAndBack() {
        // Key code 53 is the character '5'. Weapon passes through 3 and settles on 1 after 4
        // frames.
        Phone.press(53); // 5
        Phone.frame();
        assertEquals(3, Define.weapon);
        Phone.frames(4);
        assertEquals(1, Define.weapon);
        Arrays.fill(Define.shots, null);
        Define.shotCount = 0;
        Phone.frames(10);
        boolean gun = false, laser = false;
        for (int i = 0; i < Define.shots.length; i++) {
            gun |= Define.shots[i] != null && Define.shots[i].type == 6;
            laser |= Define.shots[i] != null && Define.shots[i].type == 11;
        }
        assertTrue(gun && laser);
        Phone.press(53);
        Phone.frame();
        assertEquals(2, Define.weapon);
        Phone.frames(4);
        assertEquals(0, Define.weapon);
    }

    @Test
    public void wavesAdvanceWhenClearedAndTheLastOneEndsInFlyOut() {
        for (int wave = 0; wave < Define.waves.length; wave++) {
            assertEquals(wave, play.waveIndex);
            // Frames run until spawning stops, at most 400, and the player's hp is refilled each
            // time.
            for (int i = 0; i < 400 && play.spawning; i++) {
                Phone.frame();
                Define.player.hp = Define.MAX_HP;
            }
            Phone.frame();
            assertEquals(wave, play.waveIndex);
            for (int i = 0; i < Define.enemies.length; i++) {
                if (Define.enemies[i] != null) {
                    // At -(64 << 7) = -8192 every enemy is off screen, so the wave can clear.
                    Define.enemies[i].x = -(64 << 7);
                }
            }
            Phone.frames(6); // bursts still running end first
        }
        assertEquals(Define.waves.length, play.waveIndex);
        // After the last wave the player changes to state 5 and then stage 1 begins.
        Phone.frames(16);
        assertEquals(5, Define.player.state);
        Phone.frames(60);
        assertEquals(1, Define.stage);
    }
}

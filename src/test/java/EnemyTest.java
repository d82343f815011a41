/*
 * Uses the arcade save to start later levels directly. It checks that a creature kills the hero on
 * contact, who then returns to (1,6). It also checks that a type-4 creature stuck at column 14
 * turns back once the hero walks over the button.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest extends GameDriver
{
    /**
     * Writes the level and three lives into the arcade save, then enters play through the continue
     * row, so no earlier level has to be played.
     */
    static void continueAt(int level)
    {
        GameData.level = level;
        GameData.lives = 3;
        GameData.saveArcSave();
        play(12, 15);
    }

    static EnemySprite enemyOfType(int type)
    {
        for (int i = 0; i < GameData.enemyCount; i++)
        {
            if (GameData.enemies[i].type == type)
            {
                return GameData.enemies[i];
            }
        }
        // The test fails here when no enemy has the type, instead of later on a null.
        throw new AssertionError("no enemy of type " + type);
    }

    @Test
    public void creaturesKillOnContactAndTheButtonTurnsStuckOnes() throws Exception
    {
        startInEnglish();

        // The last level: its creature patrols the corridor that the hero steps into
        continueAt(6);
        step(DOWN, 5);
        step(RIGHT, 2);
        // Waits up to 200 frames, stopping at the first lost life. The 12 frames after it let the
        // death be counted before lives are checked.
        for (int i = 0; i < 200 && GameData.lives == 3; i++)
        {
            tick(1);
        }
        tick(12);
        assertEquals(2, GameData.lives);
        assertEquals(1, player().posX / 16);
        assertEquals(6, player().posY / 16);

        quitToMenu();

        // The fifth level: the creature of type 4 runs into its wall; the button turns it
        continueAt(4);
        EnemySprite stuck = enemyOfType(4);
        tick(60);
        // After 60 frames the creature sits at column 14 with direction 2. After the hero's walk
        // it has direction 1 and has moved left of column 14.
        assertEquals(14 * 16, stuck.posX);
        assertEquals(2, stuck.direction);
        step(RIGHT, 2);
        step(DOWN, 1);
        step(RIGHT, 8);
        assertEquals(5, player().posY / 16);
        step(RIGHT, 6);
        assertEquals(10, player().posX / 16);
        tick(10);
        assertEquals(1, stuck.direction);
        assertTrue(stuck.posX < 14 * 16);
    }
}

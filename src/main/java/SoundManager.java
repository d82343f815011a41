/*
 * Holds seven short effect clips built from byte tables and one tune read from a resource, and
 * plays them through the com.nokia.mid.sound Sound class. playSound stops every clip before
 * starting one, so only one effect plays at a time, and soundEnabled gates both effects and music.
 * The tune loads on the first playMusic call and is kept in a static field, so later calls reuse
 * it.
 */
import java.io.InputStream;

import com.nokia.mid.sound.Sound;

public final class SoundManager {
    public static boolean soundEnabled = true;
    /**
     * Static and rebuilt by each constructor call, so the latest instance's clips are the ones
     * played.
     */
    private static Sound[] sounds;
    private static final byte[] sfxData0 = {2, 74, 58, 64, 4, 0, 15, 62, -110, 48, 49, 5, 17, -127, -120, 0, 0};
    private static final byte[] sfxData1 = {2, 74, 58, 109, 13, -67, -79, -79, -107, -115, -48, -127, 45, -107, -28, 4, 0, 17, 62, -93, 16, 89, 56, 24, -126, -55, -64, 0};
    private static final byte[] sfxData2 = {2, 74, 58, 109, 13, -67, -79, -79, -107, -115, -48, -127, 45, -107, -28, 4, 0, 39, 40, -94, 52, 39, 67, 20, 53, 67, -108, 89, 26, 19, -95, -118, 26, -95, -54, 44, -115, 9, -48, -59, 13, 80, -27, 0, 0};
    private static final byte[] sfxData3 = {2, 74, 58, 113, 81, -95, -55, -67, -43, -99, -96, -127, 17, -67, -67, -56, 4, 0, 19, 62, -125, -108, 55, 67, -108, 32, -62, -44, 43, 66, -44, 0};
    private static final byte[] sfxData4 = {2, 74, 58, 113, 81, -95, -55, -67, -43, -99, -96, -127, 17, -67, -67, -56, 4, 0, 29, 34, -94, 112, 47, 3, 80, 89, 40, 19, -127, 40, 40, -44, 22, 74, 4, -40, 0};
    private static final byte[] sfxData5 = {2, 74, 58, 101, -79, -67, -51, -108, -127, -79, -91, -103, -108, 4, 0, 21, 34, -110, -112, 35, 4, 27, 97, 70, 26, 97, 86, 20, 64, 0};
    private static final byte[] sfxData6 = {2, 74, 58, 125, 77, -47, -107, -64, -127, -67, -72, -127, -119, -43, -47, -47, -67, -71, -108, 4, 0, 11, 62, -109, 80, 49, 3, 80, 0};
    private final byte[][] soundData;
    private static Sound music;
    private byte[] musicData;

    public SoundManager() {
        // The position in this array is the index that playSound takes.
        soundData = new byte[][]{sfxData0, sfxData1, sfxData2, sfxData3, sfxData4, sfxData5, sfxData6};
        sounds = new Sound[7];
        int i = 0;
        // A failing clip ends the loop and leaves that slot and every later slot null, which
        // playSound then skips.
        try {
            while (i < 7 && i < soundData.length) {
                sounds[i] = new Sound(soundData[i], 1);
                sounds[i].init(soundData[i], 1);
                ++i;
            }
        } catch (Exception exc) {
        }
    }

    public void playSound(int index) {
        // Only indexes below 7 are played. Any other call stops nothing.
        if (!soundEnabled || index >= 7) {
            return;
        }
        for (int i = 0; i < 7; ++i) {
            if (null != sounds[i]) {
                sounds[i].stop();
            }
        }
        if (null != sounds[index]) {
            sounds[index].play(1);
        }
    }

    public void playMusic(int track) {
        // Only track 0 exists, and any other track is ignored.
        if (!soundEnabled || track != 0) {
            return;
        }
        if (null == music) {
            musicData = readResource("/tune.ott");
            music = new Sound(musicData, 1);
            music.init(musicData, 1);
        }
        // A loop count of 0 repeats the tune until stopMusic is called.
        music.play(0);
    }

    public void stopMusic() {
        if (null != music) {
            music.stop();
        }
    }

    // Reads the resource once, then copies it into an array of exactly its length.
    public byte[] readResource(String url) {
        try {
            // The reads fill at most 5000 bytes, so a longer resource is cut to that length.
            byte[] buff = new byte[5000];
            // The resource is looked up through the class of the shared sound instance.
            InputStream input = TileMap.sound.getClass().getResourceAsStream(url);
            int length = 0;
            // A read may return only part of the resource, so the reads go on until the end.
            for (int n; (n = input.read(buff, length, buff.length - length)) > 0; length += n) {
            }
            input.close();
            byte[] buf = new byte[length];
            System.arraycopy(buff, 0, buf, 0, length);
            return buf;
        } catch (Exception e) {
            // On any failure, including a missing resource, the result is null instead of an
            // exception.
            return null;
        }
    }
}
